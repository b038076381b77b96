package com.raldadex.message.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registered local push, as MessageLocalNotification stores it in SharedPreferences: its id,
 * the absolute wall-clock time it fires at, and the message JSON.
 */
public class MessageLocalData {
    private final int mAlarmId;
    private final long mAliveTime;
    private final String mJsonMessage;

    public MessageLocalData(int alarmId, long aliveTime, String jsonMessage) {
        mAlarmId = alarmId;
        mAliveTime = aliveTime;
        mJsonMessage = jsonMessage;
    }

    public int getAlarmId() {
        return mAlarmId;
    }

    public long getAliveTime() {
        return mAliveTime;
    }

    public String getJsonMessage() {
        return mJsonMessage;
    }

    // The empty string when it cannot be made.
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("alarmId", mAlarmId);
            json.put("aliveTime", mAliveTime);
            json.put("jsonMessage", mJsonMessage);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    // null when it cannot be parsed.
    public static MessageLocalData fromJson(String json) {
        try {
            JSONObject data = new JSONObject(json);
            return new MessageLocalData(data.getInt("alarmId"), data.getLong("aliveTime"), data.getString("jsonMessage"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
