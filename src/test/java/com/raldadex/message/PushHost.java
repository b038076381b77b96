package com.raldadex.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part that a device and Google Play services do: delivers a push to Firebase's
 * receiver, runs the service that Firebase starts, and lets the main looper and the clock move
 * while the work crosses threads.
 */
final class PushHost
{
    private static int messageId;

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a push as Google Play services does, data given as key, value, key, value... */
    static void deliver(String... data)
    {
        Intent intent = new Intent(app(), FirebaseInstanceIdReceiver.class);
        intent.setAction(MessageNotification.ACTION_REMOTE_MESSAGE_RECEIVE);
        intent.putExtra("from", "1234567890");
        intent.putExtra("google.message_id", "0:" + (++messageId) + "_" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        app().sendBroadcast(intent);
    }

    /** Drives the host until done is true, or about ten seconds have passed. */
    static boolean await(BooleanSupplier done)
    {
        for (int i = 0; i < 500; i++)
        {
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null)
            {
                // Firebase also starts one in com.google.android.gms, which is absent here.
                if (started.getComponent() != null && app().getPackageName().equals(started.getComponent().getPackageName()))
                    Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (done.getAsBoolean())
                return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** The notification posted under the message's tag, or null. */
    static Notification posted(String tag)
    {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(app().getPackageName() + ":" + tag, 0);
    }

    /** Delivers a push and waits for a new notification under tag; null when none comes. */
    static Notification push(String tag, String... data)
    {
        Notification before = posted(tag);
        deliver(data);
        await(() -> posted(tag) != null && posted(tag) != before);
        return posted(tag) != before ? posted(tag) : null;
    }

    static View view(RemoteViews remoteViews)
    {
        return remoteViews.apply(app(), null);
    }

    static TextView text(View view, int id)
    {
        return view.findViewById(id);
    }

    /** The title that the notification's custom view shows. */
    static String title(Notification notification)
    {
        return text(view(notification.contentView), R.id.pe_tv_title).getText().toString();
    }
}
