/*
 * Turns a Firebase RemoteMessage into a notification with a custom layout. The constructor takes
 * the message's Bundle, wraps it in a MessageContainer and adds google.c.a.* analytics keys when
 * send_id is present. show clears an earlier notification with the same tag, prepares a
 * Notification.Builder (a channel on O and later, defaults, click and dismiss intents, flags) and
 * hands it to NotifyView. NotifyView runs setNotifyView off the main thread, where Glide downloads
 * images synchronously into RemoteViews, then posts the result under the tag with id 0. Clicks and
 * dismissals go out as broadcasts that wrap FCM open and dismiss intents, sent to a Firebase
 * receiver class found by reflection.
 */
package com.raldadex.message;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.RemoteMessage;
import com.raldadex.message.model.MessageContainer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class MessageNotification
{
    private static final String CHANNEL_ID = "nps_notify";

    private static final String ACTION_REMOTE_MESSAGE_DISMISS = "com.google.firebase.messaging.NOTIFICATION_DISMISS";
    private static final String ACTION_REMOTE_MESSAGE_OPEN = "com.google.firebase.messaging.NOTIFICATION_OPEN";
    public static final String ACTION_REMOTE_MESSAGE_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Seeded from uptime in ms and bumped for each PendingIntent. Because getClickPendingIntent
     * runs inside setContentIntent, a seed N gives the click activity N, the open broadcast N+2
     * and the dismiss broadcast N+3.
     */
    private final AtomicInteger requestCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private final Context mContext;
    private final Bundle mBundle;
    private final MessageContainer mMessageContainer;

    MessageNotification(Context context, RemoteMessage remoteMessage) throws JSONException
    {
        mContext = context;
        mBundle = MessageUtil.getMessageBundle(remoteMessage);
        mMessageContainer = new MessageContainer(context, mBundle);

        // Runs after the container is built. The google.c.a. keys it writes are what
        // setContentIntent and setDeleteIntent forward.
        MessageUtil.setFcmDefaultParam(mBundle);
    }

    void show()
    {
        // Service 에서 Receive Notification 처리
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message with the same container tag maps to the same tag and id 0, so a new one
        // replaces the old. The cancel below removes the old one before the new one is built in
        // the background.
        String tag = mContext.getPackageName() + ":" + mMessageContainer.getTag();
        if(notificationManager == null) {
            return;
        }

        notificationManager.cancel(tag, 0);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On O and later the channel must exist before a builder bound to CHANNEL_ID posts
            // anything.
            setChannel(notificationManager, CHANNEL_ID);
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(mContext);
        }

        // onMessageReceived 에서만 처리되는 기본값 직접 지정
        setNotifyDefaults(builder);     // Sound, Vibrate
        setContentIntent(builder);      // 클릭 시 BroadcastManager로 받는 Intent
        setDeleteIntent(builder);       // 삭제 시 BroadcastManager로 받는 Intent

        // 추가로 지정할수 있는 메시지 설정
        setNotifyConfigure(builder);

        NotifyView notifyView = new NotifyView(this, notificationManager, builder, tag);
        notifyView.execute();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setChannel(NotificationManager notificationManager, String channelId)
    {
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

        if (channel != null) {
            return;
        }
        // Priority runs from -2 to 2 and importance from 1 to 5, so adding 3 maps PRIORITY_DEFAULT
        // 0 to IMPORTANCE_DEFAULT 3 and PRIORITY_HIGH 1 to IMPORTANCE_HIGH 4. An existing channel
        // returns early above, so a later message's priority does not change it.
        channel = new NotificationChannel(channelId, "Game", mMessageContainer.getPriority() + 3);

        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);
    }

    private void setNotifyDefaults(Notification.Builder builder)
    {
        builder.setDefaults(mMessageContainer.getDefaults());

        // defaults 에 포함된 경우 Sound, Vibrate 를 직접 지정
        if ((mMessageContainer.getDefaults() | Notification.DEFAULT_SOUND) == mMessageContainer.getDefaults())
        {
            builder.setSound(mMessageContainer.getSound());
        }
        if ((mMessageContainer.getDefaults() | Notification.DEFAULT_VIBRATE) == mMessageContainer.getDefaults())
        {
            builder.setVibrate(mMessageContainer.getVibrates());
        }
    }

    private void setContentIntent(Notification.Builder builder)
    {
        Intent openIntent = new Intent(ACTION_REMOTE_MESSAGE_OPEN);

        // Bundle 내놔
        for (String key : mBundle.keySet()) {
            // Only analytics keys and "from" travel with the open event; getString returns null
            // for values that are not strings.
            if (key.startsWith("google.c.a.") || key.equals("from")) {
                openIntent.putExtra(key, mBundle.getString(key));
            }
        }

        // The activity to launch rides inside the open intent and is null when getClickIntent
        // finds nothing.
        openIntent.putExtra("pending_intent", getClickPendingIntent());

        Class<?> receiverClass = getReceiverClass();
        // With neither receiver class present, no content intent is set, so tapping does nothing.
        if(receiverClass == null) {
            return;
        }
        Intent intent = new Intent(mContext, receiverClass);
        intent.setAction("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("wrapped_intent", openIntent);

        // FLAG_ONE_SHOT makes the broadcast usable once; the distinct request code keeps it from
        // matching the dismiss intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
    }

    private void setDeleteIntent(Notification.Builder builder)
    {
        Intent dismissIntent = new Intent(ACTION_REMOTE_MESSAGE_DISMISS);

        // Bundle 내놔
        for (String key : mBundle.keySet()) {
            if (key.startsWith("google.c.a.") || key.equals("from")) {
                dismissIntent.putExtra(key, mBundle.getString(key));
            }
        }

        Class<?> receiverClass = getReceiverClass();
        if(receiverClass == null) {
            return;
        }
        Intent intent = new Intent(mContext, receiverClass);
        intent.setAction("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("wrapped_intent", dismissIntent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, requestCode.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setDeleteIntent(pendingIntent);
    }

    private PendingIntent getClickPendingIntent()
    {
        Intent intent = getClickIntent();
        if (intent == null)
        {
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The copy is filtered while iterating the original, so mBundle stays intact and no
        // concurrent modification happens. google.c.a.c_id and gcm.n.* keys are dropped, while
        // keys such as google.sent_time or "from" reach the activity.
        Bundle messageBundle = new Bundle(mBundle);
        for (String key : mBundle.keySet())
        {
            if (key.startsWith("google.c.") || key.startsWith("gcm.n.") || key.startsWith("gcm.notification."))
            {
                messageBundle.remove(key);
            }
        }

        intent.putExtras(messageBundle);

        return PendingIntent.getActivity(mContext, requestCode.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Chooses in order: an explicit click action limited to this package and started with
     * NEW_TASK; otherwise a VIEW intent on the link inside this package; otherwise the launcher
     * intent, which may be null.
     */
    private Intent getClickIntent()
    {
        String action = mMessageContainer.getClickAction();
        if (TextUtils.isEmpty(action) == false)
        {
            Intent intent = new Intent(action);
            intent.setPackage(mContext.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        if(mMessageContainer.getLink() != null)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(mContext.getPackageName());
            intent.setData(mMessageContainer.getLink());
            return intent;
        }

        return mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
    }

    private void setNotifyConfigure(Notification.Builder builder)
    {
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(mMessageContainer.isOnGoing());
        builder.setAutoCancel(mMessageContainer.isAutoCancel());
        builder.setOnlyAlertOnce(mMessageContainer.isOnlyAlertOnce());

        // setPriority exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(mMessageContainer.getPriority());
        }
    }

    /**
     * Runs on the background thread, since every Glide get() blocks. An exception reaches
     * NotifyView, which then builds from the builder as it stands.
     */
    private Notification setNotifyView(Notification.Builder builder) throws ExecutionException, InterruptedException
    {
        if (!TextUtils.isEmpty(mMessageContainer.getTitle())) {
            builder.setTicker(mMessageContainer.getTitle());
            builder.setContentTitle(mMessageContainer.getTitle());
        }
        if (!TextUtils.isEmpty(mMessageContainer.getBody())) {
            builder.setContentText(mMessageContainer.getBody());
        }

        builder.setSmallIcon(mMessageContainer.getSmallIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mMessageContainer.getLargeIcon()));

        // Update AndroidSecurityProvider
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            if (TextUtils.isEmpty(mMessageContainer.getImage()) == false ||
                mMessageContainer.getNotifyBg().startsWith("http") || (TextUtils.isEmpty(mMessageContainer.getIcon()) == false && mMessageContainer.getIcon().startsWith("http"))) {
                updateAndroidSecurityProvider();
            }
        }

        // The collapsed view is always the custom layout. For a big picture a second RemoteViews
        // is built, which downloads the background and icon again. It is attached with
        // setCustomBigContentView on N and later, or assigned to bigContentView after build on 16
        // to 23; below 16 only the collapsed view is used.
        builder.setContent(getRemoteView());

        // 확장 된 화면에서 보이는 BigPicture 지정
        if(TextUtils.isEmpty(mMessageContainer.getImage()) == false)
        {
            RemoteViews remoteBigViews = getRemoteView();
            Bitmap bigPicture = Glide.with(mContext)
                    .asBitmap()
                    .load(mMessageContainer.getImage())
                    .submit()
                    .get();
            remoteBigViews.setImageViewBitmap(R.id.pe_iv_picture, bigPicture);
            remoteBigViews.setViewVisibility(R.id.pe_iv_picture, View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomBigContentView(remoteBigViews);
                return build(builder);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                Notification notification = build(builder);
                notification.bigContentView = remoteBigViews;

                return notification;
            }
        }

        return build(builder);
    }

    /**
     * The background is either an http URL that is downloaded, or a name looked up among this
     * package's drawables. When that lookup returns 0, a one-pixel bitmap of the background color
     * is used, which is null when the color is 0.
     */
    private RemoteViews getRemoteView() throws ExecutionException, InterruptedException
    {
        RemoteViews notifyView = new RemoteViews(mContext.getPackageName(), R.layout.pe_notification);

        // Start : Background
        // Background URL
        if(mMessageContainer.getNotifyBg().startsWith("http"))
        {
            // Blocks until the download finishes. A failure throws, and NotifyView then shows
            // the notification without the custom view.
            Bitmap notifyBg = Glide.with(mContext)
                    .asBitmap()
                    .load(mMessageContainer.getNotifyBg())
                    .submit()
                    .get();

            notifyView.setImageViewBitmap(R.id.pe_iv_background, notifyBg);
        }
        else // Background Resource / Color
        {
            Resources resources = mContext.getResources();
            int resourceId = resources.getIdentifier(mMessageContainer.getNotifyBg(), "drawable", mContext.getPackageName());

            if (resourceId != 0)
            {
                notifyView.setImageViewResource(R.id.pe_iv_background, resourceId);
            }
            else
            {
                notifyView.setImageViewBitmap(R.id.pe_iv_background, MessageUtil.convertColorToBitmap(mMessageContainer.getNotifyBgColor()));
            }
        }
        // Background End

        // Start : Icon
        int iconSize = MessageUtil.convertDpToPixel(mContext, 64);
        // The literal text "null" hides the icon; an empty or non-http value falls back to the
        // large icon resource.
        if("null".equals(mMessageContainer.getIcon()))
        {
            notifyView.setViewVisibility(R.id.pe_iv_icon, View.GONE);
        }
        else if(TextUtils.isEmpty(mMessageContainer.getIcon()) == false && mMessageContainer.getIcon().startsWith("http"))
        {
            Bitmap icon = Glide.with(mContext)
                    .asBitmap()
                    .load(mMessageContainer.getIcon())
                    .submit(iconSize, iconSize)
                    .get();

            notifyView.setImageViewBitmap(R.id.pe_iv_icon, icon);
        }
        else
        {
            notifyView.setImageViewResource(R.id.pe_iv_icon, mMessageContainer.getLargeIcon());
        }
        // Icon End

        // Start : Title
        if (TextUtils.isEmpty(mMessageContainer.getTitle()))
        {
            // An empty title is made INVISIBLE and keeps its space, while an empty body is set to
            // GONE and collapses.
            notifyView.setViewVisibility(R.id.pe_tv_title, View.INVISIBLE);
        }
        else
        {
            notifyView.setTextViewText(R.id.pe_tv_title, mMessageContainer.getTitle());
            notifyView.setTextColor(R.id.pe_tv_title, mMessageContainer.getTitleColor());
        }
        if (TextUtils.isEmpty(mMessageContainer.getBody()))
        {
            notifyView.setViewVisibility(R.id.pe_tv_content, View.GONE);
        }
        else
        {
            notifyView.setTextViewText(R.id.pe_tv_content, mMessageContainer.getBody());
            notifyView.setTextColor(R.id.pe_tv_content, mMessageContainer.getBodyColor());
        }
        // Calls the view's setTime(long) with the current time.
        notifyView.setLong(R.id.pe_tv_date, "setTime", System.currentTimeMillis());
        notifyView.setTextColor(R.id.pe_tv_date, mMessageContainer.getBodyColor());
        // Title End

        return notifyView;
    }

    private Notification build(Notification.Builder builder)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }

        // getNotification is the pre-API-16 equivalent of build().
        return builder.getNotification();
    }

    /**
     * Tries the internal receiver class first and then the public one; null means neither is
     * present.
     */
    private Class<?> getReceiverClass() {
        try {
            return Class.forName("com.google.firebase.iid.FirebaseInstanceIdInternalReceiver");
        }catch(ClassNotFoundException e)
        {
            // Google 쪽 코드 수정이 있을 수 있으므로 방어 처리
            try {
                return Class.forName("com.google.firebase.iid.FirebaseInstanceIdReceiver");
            }catch(ClassNotFoundException ee) {
                return null;
            }
        }
    }

    private void updateAndroidSecurityProvider()
    {
        try {
            ProviderInstaller.installIfNeeded(mContext);
        }
        catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the notification in the background because the Glide loads block. If that fails, for
     * example on an image that can't be fetched, the notification is built from what the builder
     * holds so far, so the message is still shown.
     */
    static class NotifyView extends AsyncTask<Void, Void, Notification>
    {
        private final MessageNotification messageNotification;
        private final NotificationManager notificationManager;
        private final Notification.Builder builder;
        private final String notifyTag;

        NotifyView(MessageNotification messageNotification, NotificationManager notificationManager, Notification.Builder builder, String notifyTag)
        {
            this.messageNotification = messageNotification;
            this.notificationManager = notificationManager;
            this.builder = builder;
            this.notifyTag = notifyTag;
        }

        @Override
        protected Notification doInBackground(Void... params)
        {
            Notification notification = null;

            try {
                notification = messageNotification.setNotifyView(this.builder);
            } catch (Exception e) {
                e.printStackTrace();
                // Falls back to the builder's state without the custom views, so the message is
                // still posted.
                notification = messageNotification.build(this.builder);
            }

            return notification;
        }

        @Override
        protected void onPostExecute(Notification notification)
        {
            if (notification == null)
                return;

            // Posted on the main thread with the same tag and id 0 that show cancelled.
            this.notificationManager.notify(this.notifyTag, 0, notification);
        }
    }
}
