/*
 * Exercises MessageLocalNotification under Robolectric: pushes are registered, then checked in the
 * shadow AlarmManager and in the "pe_local_message" SharedPreferences, fired by sending the
 * alarm's PendingIntent, and found as posted notifications through PushHost. The helpers list the
 * scheduled alarms, pick one by the "alarm_id" extra saved in its PendingIntent, and open the
 * store, where each entry is keyed by the push id as a string and holds MessageLocalData JSON.
 * Notifications are posted off the test thread, so checks on them go through PushHost.await.
 */
package com.raldadex.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.raldadex.message.model.MessageLocalData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MessageLocalNotificationTest
{
    private final Application app = PushHost.app();

    /**
     * Builds the smallest message JSON; the tag becomes the notification tag that PushHost.posted
     * looks up, so each test uses its own tags to tell its notifications apart.
     */
    private static String json(String tag)
    {
        return "{\"tag\":\"" + tag + "\",\"title\":\"Local\",\"body\":\"B\"}";
    }

    private List<ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Returns the first scheduled alarm whose saved intent carries this id in "alarm_id", or null;
     * the default of -1 keeps an alarm without the extra from matching id 0.
     */
    private ScheduledAlarm alarm(int pushId)
    {
        for (ScheduledAlarm alarm : alarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_id", -1) == pushId)
                return alarm;
        return null;
    }

    private SharedPreferences stored()
    {
        return app.getSharedPreferences("pe_local_message", Context.MODE_PRIVATE);
    }

    @Test
    public void registeredPushFiresAtItsTimeAndIsShown() throws Exception
    {
        long now = System.currentTimeMillis();
        // The delay is in seconds: 90 should give a trigger 90000 ms after now, and registering id
        // 8 afterwards must not replace the alarm for id 7.
        MessageLocalNotification.registerNotification(app, 7, 90, json("seven"));
        MessageLocalNotification.registerNotification(app, 8, 600, json("eight"));

        ScheduledAlarm alarm = alarm(7);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The 5000 ms tolerance absorbs the time between reading now and registering.
        assertEquals(now + 90000, alarm.triggerAtTime, 5000);
        assertEquals(7, MessageLocalData.fromJson(stored().getString("7", null)).getAlarmId());
        assertNotNull(alarm(8));

        // Sending the operation delivers the broadcast the alarm would; PEReceiver then calls
        // showNotification with the stored message, which posts under the tag "seven".
        alarm.operation.send();
        assertTrue(PushHost.await(() -> PushHost.posted("seven") != null));
        assertEquals("Local", PushHost.title(PushHost.posted("seven")));
    }

    @Test
    public void shownPushIsPostedAtOnce()
    {
        // showNotification posts without any alarm, yet the test still waits with await for the
        // post to appear.
        MessageLocalNotification.showNotification(app, 3, json("now"));
        assertTrue(PushHost.await(() -> PushHost.posted("now") != null));
    }

    @Test
    public void cancelDropsOnlyItsEntryAndCancelAllDropsEvery()
    {
        MessageLocalNotification.registerNotification(app, 7, 90, json("seven"));
        MessageLocalNotification.registerNotification(app, 8, 90, json("eight"));
        MessageLocalNotification.registerNotification(app, 9, 90, json("nine"));

        // Cancelling id 7 must remove only key "7"; ids 8 and 9 stay until cancelAllNotication
        // clears the whole store.
        MessageLocalNotification.cancelNotification(app, 7);
        assertFalse(stored().contains("7"));
        assertTrue(stored().contains("8"));

        MessageLocalNotification.cancelAllNotication(app);
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void bootSchedulesStoredPushesAgainAndDropsPassedOnes()
    {
        long now = System.currentTimeMillis();
        // Writes entries directly, as a reboot would find them: one a minute ahead and one a
        // minute past, each under its id. commit writes them before the broadcast is sent.
        stored().edit()
                .putString("1", new MessageLocalData(1, now + 60000, json("ahead")).toJson())
                .putString("2", new MessageLocalData(2, now - 60000, json("passed")).toJson())
                .commit();

        // The boot broadcast reaches PEReceiver, which calls reRegister; idling the main looper
        // runs that delivery before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the entry still ahead is scheduled, at its stored absolute time, and the passed one
        // is expected to leave the store rather than fire.
        assertEquals(1, alarms().size());
        assertEquals(now + 60000, alarm(1).triggerAtTime, 5000);
        assertTrue(stored().contains("1"));
        assertFalse(stored().contains("2"));
    }

    @Test
    public void appRunsOnlyInFrontAndUnlocked()
    {
        // isAppRunning is true for the Robolectric application by default and turns false once the
        // keyguard reports restricted input mode.
        assertTrue(MessageUtil.isAppRunning(app));

        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        assertFalse(MessageUtil.isAppRunning(app));
    }
}
