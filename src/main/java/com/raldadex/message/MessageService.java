package com.raldadex.message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;

/**
 * Receives remote (and local) messages from Firebase and shows each as a custom notification.
 */
public class MessageService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try {
            new MessageNotification(this, remoteMessage).show();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
