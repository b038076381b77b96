/*
 * Schedules, persists and fires local notifications by dressing them up as incoming remote
 * messages. registerNotification sets an RTC_WAKEUP alarm whose PendingIntent targets PEReceiver
 * with ACTION_LOCAL_MESSAGE, the push id and the JSON message. It also records the absolute fire
 * time and JSON in a private SharedPreferences file keyed by that id. showNotification broadcasts
 * an intent shaped like an FCM receive intent, so the JSON is handled like a pushed message.
 * reRegister and cancelAllNotication work only from the saved entries, so the store must stay in
 * step with the alarms: register writes an entry and cancel removes it.
 */
package com.raldadex.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.raldadex.PEReceiver;
import com.raldadex.message.model.MessageLocalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageLocalNotification
{
    /**
     * cancelNotification rebuilds an intent with this same action and PEReceiver target, because a
     * PendingIntent only matches when action and component agree; extras are not compared.
     */
    public static final String ACTION_LOCAL_MESSAGE = "com.raldadex.message.local";

    /**
     * Name of the SharedPreferences file; each key is the push id as a decimal string and each
     * value is a MessageLocalData JSON string.
     */
    private static final String KEY_LOCAL_MESSAGE = "pe_local_message";

    static public void showNotification(Context context, int pushId, String jsonMessage)
    {
        Intent intent = new Intent(context, FirebaseInstanceIdReceiver.class);
        intent.setAction(MessageNotification.ACTION_REMOTE_MESSAGE_RECEIVE);
        intent.putExtra("from", "local_" + pushId);
        intent.putExtra("collapse_key", context.getPackageName());
        intent.putExtra("message", jsonMessage);
        // The message id joins the push id and the current millis, so showing id 7 at time 1000
        // yields "7_1000" and repeated shows of one id still get distinct ids.
        intent.putExtra("google.message_id", String.format("%d_%d", pushId, System.currentTimeMillis()));

        context.sendBroadcast(intent);
    }

    static public void registerNotification(Context context, int pushId, long intervalTime, String jsonMessage)
    {
        Intent localIntent = new Intent(context, PEReceiver.class);
        localIntent.setAction(ACTION_LOCAL_MESSAGE);
        localIntent.putExtra("alarm_id", pushId);
        localIntent.putExtra("message", jsonMessage);
        // The push id is the request code, so each id owns one PendingIntent; FLAG_CANCEL_CURRENT
        // cancels an earlier one for the same id, so only the newest schedule for that id can
        // fire.
        PendingIntent localPendingIntent = PendingIntent.getBroadcast(context, pushId, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // intervalTime is in seconds: 60 gives now + 60000 ms. The absolute wall-clock time is
        // what gets stored, so reRegister can work out what remains.
        long aliveTime = System.currentTimeMillis() + intervalTime * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, aliveTime, localPendingIntent);

        Log.i("PE", String.format("registerPush, pushId : %d, intervalTime : %d, jsonMessage : %s", pushId, intervalTime, jsonMessage));

        // 등록된 알림 정보 저장
        save(context, pushId, aliveTime, jsonMessage);
    }

    static public void cancelNotification(Context context, int pushId)
    {
        Intent localIntent = new Intent(context, PEReceiver.class);
        localIntent.setAction(ACTION_LOCAL_MESSAGE);
        // 기존 PendingIntent 를 취소하여 등록된 알람이 동작하지 않도록 함
        PendingIntent.getBroadcast(context, pushId, localIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_NO_CREATE);

        Log.i("PE", String.format("Local push cancel, pushId : %d", pushId));

        // Dropping the saved entry keeps reRegister and cancelAllNotication from acting on this id
        // again.
        remove(context, pushId);
    }

    /**
     * For each saved entry the remaining time is recomputed from its stored fire time. Entries
     * already past are cancelled, which also deletes them; the rest are registered again, which
     * rewrites their entry. Integer division truncates, so 90500 ms left becomes 90 s.
     */
    static public void reRegister(Context context)
    {
        for(MessageLocalData message : getSaveList(context))
        {
            long intervalTime = message.getAliveTime() - System.currentTimeMillis();

            if(intervalTime < 0)
                cancelNotification(context, message.getAlarmId());
            else
                registerNotification(context, message.getAlarmId(), intervalTime / 1000, message.getJsonMessage());
        }
    }

    static public void cancelAllNotication(Context context)
    {
        for(MessageLocalData message : getSaveList(context))
        {
            cancelNotification(context, message.getAlarmId());
        }
    }

    /**
     * A repeated push id overwrites its entry. The entry is written only when toJson gives a
     * non-empty string, and apply() commits asynchronously.
     */
    static private void save(Context context, int pushId, long aliveTime, String jsonMessage)
    {
        SharedPreferences saveData = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveData.edit();
        MessageLocalData newPush = new MessageLocalData(pushId, aliveTime, jsonMessage);
        String newPushJson = newPush.toJson();

        if(TextUtils.isEmpty(newPushJson) == false)
        {
            editor.putString(Integer.toString(pushId), newPushJson);
        }
        editor.apply();
    }

    static private void remove(Context context, int pushId)
    {
        SharedPreferences saveData = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveData.edit();
        editor.remove(Integer.toString(pushId));
        editor.apply();
    }

    /**
     * Every stored value is cast to String; entries that fromJson cannot turn into an object come
     * back as null and are skipped. getAll() gives no defined order.
     */
    static private List<MessageLocalData> getSaveList(Context context)
    {
        List<MessageLocalData> messages = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences(KEY_LOCAL_MESSAGE, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = pref.getAll();

        for (String key: allEntries.keySet())
        {
            MessageLocalData message = MessageLocalData.fromJson((String)allEntries.get(key));

            if(message == null)
                continue;

            messages.add(message);
        }

        return messages;
    }
}
