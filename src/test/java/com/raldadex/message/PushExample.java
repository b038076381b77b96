package com.raldadex.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Runs the library in its host, Robolectric: delivers -Dmessage as Google Play services would, or
 * with -Dlocal=SECONDS registers it as a local push and fires the alarm when it is due, then prints
 * each posted notification. Not a test: its name keeps it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample
{
    @Test
    public void run() throws Exception
    {
        Context context = PushHost.app();
        String message = System.getProperty("message", "{\"tag\":\"t\",\"title\":\"Hi\",\"body\":\"There\"}");
        String local = System.getProperty("local");

        if (local == null)
        {
            PushHost.deliver("message", message);
        }
        else
        {
            MessageLocalNotification.registerNotification(context, 1, Long.parseLong(local), message);
            ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            while (System.currentTimeMillis() < alarm.triggerAtTime)
                Thread.sleep(100);
            alarm.operation.send();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PushHost.await(() -> manager.getActiveNotifications().length > 0);
        for (StatusBarNotification posted : manager.getActiveNotifications())
        {
            Notification notification = posted.getNotification();
            System.out.println("tag=" + posted.getTag()
                    + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " body=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " bigPicture=" + (notification.bigContentView != null));
        }
    }
}
