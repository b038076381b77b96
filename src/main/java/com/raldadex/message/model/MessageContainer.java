/*
 * Turns a push message's Bundle extras into the settings for one notification. The constructor
 * reads a JSON payload either whole from "message" or split across "message-1", "message-2" and so
 * on, and parseMessage fills the fields from it. For many keys parseMessage falls back to gcm.n.*
 * extras read through MessageUtil.getGcmNotification. The getters then turn the stored strings
 * into usable values against the app's resources: markup becomes styled text, icon and sound names
 * become resource ids or URIs, and AARRGGBB strings become color ints. Those lookups use the
 * Context kept at construction.
 */
package com.raldadex.message.model;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.raldadex.message.MessageUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageContainer {
    private Context mContext;
    private Uri mLink;
    private String mClickAction;
    private String mTag;
    private String mTitle;
    private String mBody;
    private String mIcon;
    private String mImage;
    private String mNotifyBg;
    private String mTitleColor;
    private String mBodyColor;
    /**
     * Bit flags made from Notification.DEFAULT_SOUND and DEFAULT_VIBRATE; it stays 0 when no
     * payload was parsed.
     */
    private int mDefaults;
    private String mSound;
    /**
     * Kept as the pattern unless parsing finds a "vibrates" array while "vibrate" is not false.
     */
    private long[] mVibrates = new long[]{500, 500};
    private int mBadge;
    private int mPriority;
    private boolean mOnGoing;
    private boolean mAutoCancel;
    private boolean mOnlyAlertOnce;

    public MessageContainer(Context context, Bundle extras) throws JSONException {
        mContext = context;

        // If the extras have neither "message" nor "message-1", nothing is parsed. The strings
        // stay null, the ints stay 0 (so priority is 0, not PRIORITY_MAX), and the booleans stay
        // false.
        if (extras.containsKey("message")) {
            // Short
            JSONObject json = new JSONObject(extras.getString("message"));
            parseMessage(extras, json);
        } else if (extras.containsKey("message-1")) {
            // Long
            StringBuilder sb = new StringBuilder();
            String key;
            final int count = 9;
            // Reads "message-1" to "message-9" in order and stops at the first missing key, so if
            // "message-3" is absent, "message-4" onward is dropped. The joined pieces must form
            // one JSON text.
            for (int i = 1; i < count + 1; i++) {
                key = "message-" + i;
                if (!extras.containsKey(key)) {
                    break;
                }
                sb.append(extras.getString(key));
            }
            // Malformed or cut-off JSON throws JSONException here, and that exception reaches the
            // caller of the constructor.
            JSONObject json = new JSONObject(sb.toString());
            parseMessage(extras, json);
        }
    }

    private void parseMessage(Bundle extras, JSONObject message) {
        mTag = message.optString("tag", MessageUtil.getGcmNotification(extras, "gcm.n.tag"));

        Locale locale = Locale.getDefault();
        // With an English default locale the language is "en". Title and body then try "title.en"
        // or "body.en" first, then the plain key, then the gcm.n value.
        String language = locale.getLanguage().toLowerCase();
        mTitle = message.optString("title." + language, message.optString("title", MessageUtil.getGcmNotification(extras, "gcm.n.title")));
        mBody = message.optString("body." + language, message.optString("body", MessageUtil.getGcmNotification(extras, "gcm.n.body")));

        mIcon = message.optString("icon", MessageUtil.getGcmNotification(extras, "gcm.n.icon"));
        mImage = message.optString("image");
        mNotifyBg = message.optString("notifyBg", "FFFFFFFF");
        mTitleColor = message.optString("titleColor", "FF000000");
        mBodyColor = message.optString("bodyColor", "FFAAAAAA");

        mSound = message.optString("sound");
        if (TextUtils.isEmpty(mSound)) {
            // Sound is taken from the first of these that is non-empty: JSON "sound", then
            // "gcm.n.sound2", then "gcm.n.sound".
            mSound = MessageUtil.getGcmNotification(extras, "gcm.n.sound2");
            if (TextUtils.isEmpty(mSound)) {
                mSound = MessageUtil.getGcmNotification(extras, "gcm.n.sound");
            }
        }
        if (!TextUtils.isEmpty(mSound)) {
            mDefaults |= Notification.DEFAULT_SOUND;
        }
        // Vibration is on unless the payload sets "vibrate" to false. When it is off, mVibrates
        // keeps its initial pattern, but the DEFAULT_VIBRATE flag is not set.
        if (message.optBoolean("vibrate", true)) {
            mDefaults |= Notification.DEFAULT_VIBRATE;
            JSONArray json = message.optJSONArray("vibrates");
            if (json != null) {
                // An empty array gives a zero-length pattern, and elements that are not numbers
                // read as 0 through optLong.
                mVibrates = new long[json.length()];
                int size = mVibrates.length;
                for (int i = 0; i < size; i++) {
                    mVibrates[i] = json.optLong(i);
                }
            }
        }

        mBadge = message.optInt("badge");

        String link = message.optString("link");
        if (TextUtils.isEmpty(link)) {
            // Link is taken from the first of these that is non-empty: JSON "link", then
            // "gcm.n.link_android", then "gcm.n.link". With none, mLink is null.
            link = MessageUtil.getGcmNotification(extras, "gcm.n.link_android");
            if (TextUtils.isEmpty(link)) {
                link = MessageUtil.getGcmNotification(extras, "gcm.n.link");
            }
        }
        mLink = !TextUtils.isEmpty(link) ? (Uri.parse(link)) : null;

        mClickAction = message.optString("clickAction", MessageUtil.getGcmNotification(extras, "gcm.n.click_action"));

        // Defaults to Notification.PRIORITY_MAX when the payload has no "priority".
        mPriority = message.optInt("priority", Notification.PRIORITY_MAX);
        mOnGoing = message.optBoolean("onGoing", false);
        mAutoCancel = message.optBoolean("autoCancel", true);
        mOnlyAlertOnce = message.optBoolean("onlyAlertOnce", true);
    }

    public String getTag() {
        return mTag;
    }

    public CharSequence getTitle() {
        // Markup is parsed only when both "<" and "</" appear, so plain text such as "a < b" is
        // returned as is. A message with no title anywhere gives null.
        if (mTitle != null && mTitle.contains("<") && mTitle.contains("</")) {
            return fromHtml(mTitle);
        } else {
            return mTitle;
        }
    }

    public CharSequence getBody() {
        if (mBody != null && mBody.contains("<") && mBody.contains("</")) {
            return fromHtml(mBody);
        } else {
            return mBody;
        }
    }

    /**
     * Uses the one-argument Html.fromHtml below API N and FROM_HTML_MODE_LEGACY on newer versions.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(source);
        } else {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    public String getIcon() {
        return mIcon;
    }

    /**
     * Returns the first non-zero id from this chain: a drawable named "notification_icon" in the
     * app package, then the app's own icon, then the platform's default app icon. getIdentifier
     * returns 0 when no such resource exists.
     */
    public int getSmallIcon() {
        @SuppressLint("DiscouragedApi") int resId = mContext.getResources().getIdentifier("notification_icon", "drawable", mContext.getPackageName());
        if (resId != 0) {
            return resId;
        }
        resId = mContext.getApplicationInfo().icon;
        if (resId != 0) {
            return resId;
        }
        return android.R.drawable.sym_def_app_icon;
    }

    /**
     * Treats mIcon as a drawable name and then as a mipmap name. Next it reads the manifest
     * meta-data "com.google.firebase.messaging.default_notification_icon", where a missing key
     * reads as 0. Then it tries the app icon, and last the platform default. NameNotFoundException
     * is ignored, so the chain simply goes on.
     */
    public int getLargeIcon() {
        int resId;
        if (!TextUtils.isEmpty(mIcon)) {
            @SuppressLint("DiscouragedApi") int drawable = mContext.getResources().getIdentifier(mIcon, "drawable", mContext.getPackageName());
            if (drawable != 0) {
                return drawable;
            }
            @SuppressLint("DiscouragedApi") int mipmap = mContext.getResources().getIdentifier(mIcon, "mipmap", mContext.getPackageName());
            if (mipmap != 0) {
                return mipmap;
            }
        }
        try {
            ApplicationInfo app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                resId = app.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
                if (resId != 0) {
                    return resId;
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        resId = mContext.getApplicationInfo().icon;
        if (resId != 0) {
            return resId;
        }
        return android.R.drawable.sym_def_app_icon;
    }

    public String getImage() {
        return mImage;
    }

    public String getNotifyBg() {
        return mNotifyBg;
    }

    /**
     * getNotifyBg returns the raw hex string, while this method returns it as a color int.
     */
    public int getNotifyBgColor() {
        return argb(mNotifyBg);
    }

    public int getTitleColor() {
        return argb(mTitleColor);
    }

    public int getBodyColor() {
        return argb(mBodyColor);
    }

    public int getDefaults() {
        return mDefaults;
    }

    public Uri getSound() {
        if (TextUtils.isEmpty(mSound)) {
            return null;
        } else if ("default".equals(mSound)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            @SuppressLint("DiscouragedApi") int resId = mContext.getResources().getIdentifier(mSound, "raw", mContext.getPackageName());
            if (resId != 0) {
                return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + mSound);
            } else {
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
    }

    /**
     * Returns the field's own array, so changing it changes what later calls see.
     */
    public long[] getVibrates() {
        return mVibrates;
    }

    public Uri getLink() {
        return mLink;
    }

    public String getClickAction() {
        return mClickAction;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isOnGoing() {
        return mOnGoing;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    public boolean isOnlyAlertOnce() {
        return mOnlyAlertOnce;
    }

    // Parses an AARRGGBB hex string into a color int.
    private int argb(String color) {
        int value;
        // An empty string gives 0, which is fully transparent black.
        if (TextUtils.isEmpty(color)) {
            value = 0;
        } else {
            // Each two-character pair is parsed as hex and shifted into place. For example,
            // "FFAAAAAA" gives 0xFF<<24 | 0xAA<<16 | 0xAA<<8 | 0xAA = 0xFFAAAAAA. A string shorter
            // than eight characters throws StringIndexOutOfBoundsException, and non-hex characters
            // throw NumberFormatException.
            value = ((Integer.parseInt(color.substring(0, 2), 16) & 0xFF) << 24)
                    | ((Integer.parseInt(color.substring(2, 4), 16) & 0xFF) << 16)
                    | ((Integer.parseInt(color.substring(4, 6), 16) & 0xFF) << 8)
                    | (Integer.parseInt(color.substring(6, 8), 16) & 0xFF);
        }
        return value;
    }
}
