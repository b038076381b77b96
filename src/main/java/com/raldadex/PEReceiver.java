package com.raldadex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldadex.message.MessageLocalNotification;

/**
 * Receives the local push alarms that MessageLocalNotification schedules, and schedules the stored
 * ones again after a reboot, since alarms are lost then.
 */
public class PEReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (MessageLocalNotification.ACTION_LOCAL_MESSAGE.equals(intent.getAction()))
        {
            MessageLocalNotification.showNotification(context, intent.getIntExtra("alarm_id", 0), intent.getStringExtra("message"));
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            MessageLocalNotification.reRegister(context);
        }
    }
}
