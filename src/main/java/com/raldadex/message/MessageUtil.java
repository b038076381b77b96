/*
 * Static, stateless helpers for the notification code. They pull the data Bundle out of a
 * RemoteMessage, add FCM analytics keys, and read a notification key under either of its prefixes.
 * They also turn a color into a one-pixel bitmap, convert dp to pixels, and check whether this
 * app's own process is in the foreground.
 */
package com.raldadex.message;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;

public class MessageUtil
{
    /**
     * Returns the first declared Bundle field of RemoteMessage, the live object rather than a
     * copy, so later writes such as setFcmDefaultParam change the message itself. If that field
     * holds null, null is returned. Only when reflection throws or finds no Bundle field is the
     * string data map copied into a new Bundle.
     */
    static Bundle getMessageBundle(RemoteMessage remoteMessage)
    {
        // RemoteMessage 내부의 Bundle 필드를 직접 사용
        try {
            for (Field field : RemoteMessage.class.getDeclaredFields()) {
                if (field.getType() == Bundle.class) {
                    field.setAccessible(true);
                    return (Bundle) field.get(remoteMessage);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        for (String s : remoteMessage.getData().keySet()) {
            bundle.putString(s, remoteMessage.getData().get(s));
        }

        return bundle;
    }

    /**
     * Acts only when send_id is present and returns whether it did. A google.sent_time that is
     * missing or not stored as a long falls back to now, and millis become seconds, so 1234567
     * becomes "1234".
     */
    public static boolean setFcmDefaultParam(Bundle bundle)
    {
        if (bundle != null && bundle.containsKey("send_id"))
        {
            bundle.putString("google.c.a.e", "1");
            bundle.putString("google.c.a.tc", "1");

            long sent_time = bundle.getLong("google.sent_time", System.currentTimeMillis());
            bundle.putString("google.c.a.ts", Long.toString(sent_time / 1000L));
            bundle.putString("google.c.a.c_id", bundle.getString("send_id"));

            return true;
        }

        return false;
    }

    /**
     * A gcm.n. key falls back to its long form, so "gcm.n.title" retries as
     * "gcm.notification.title". A key without that prefix is simply looked up twice.
     */
    public static String getGcmNotification(Bundle bundle, String key)
    {
      String value = bundle.getString(key);
      if (value == null)
        value = bundle.getString(key.replace("gcm.n.", "gcm.notification."));
      return value;
    }

    /**
     * Alpha is discarded, so any non-zero color gives an opaque pixel. Only 0 (transparent black)
     * returns null; opaque black 0xFF000000 still gives a black pixel.
     */
    static Bitmap convertColorToBitmap(int color)
    {
        if(color == 0)
            return null;

        // Color -> Bitmap
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int pixelColor = Color.rgb(r, g, b);

        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        pixel.setPixel(0, 0, pixelColor);

        return pixel;
    }

    static int convertDpToPixel(Context context, int dp)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates, so 64 dp at density 2.0 gives 128 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Returns false when the keyguard is restricting input, when this process is missing from the
     * list, or on any exception. It returns true only when this process's own entry has
     * IMPORTANCE_FOREGROUND.
     */
    public static boolean isAppRunning(Context context)
    {
        boolean isRunning = false;

        try
        {
            // Locked
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                SystemClock.sleep(10);
            }

            // AppInfo
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            if (list != null)
            {
                for (ActivityManager.RunningAppProcessInfo appInfo : list)
                {
                    if (appInfo.pid == Process.myPid())
                    {
                        if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            isRunning = true;
                        }

                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isRunning;
    }
}
