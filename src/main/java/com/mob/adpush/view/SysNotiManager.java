/*
 * Builds and posts one system notification per ad, then reports it shown. The ad id's hash serves
 * both as the notification id and as the request code of the ad's two PendingIntents, so the parts
 * of one ad line up with each other.
 */
package com.mob.adpush.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mob.MobSDK;
import com.mob.adpush.model.AdModel;
import com.mob.adpush.util.AdResources;
import com.mob.adpush.util.AdScheduler;

/**
 * Posts system notification ads. A tap or a swipe broadcasts the ad to AdClickBroadcastReceiver.
 */
public class SysNotiManager {
    public static final String ACTION_OPENED = "com.mob.adpush.intent.NOTIFICATION_OPENED";
    public static final String ACTION_DISMISS = "com.mob.adpush.intent.NOTIFICATION_DISMISS";
    static final String EXTRA_AD = "ad";
    private static final String CHANNEL_ID = "adpush";
    private static final SysNotiManager instance = new SysNotiManager();

    public static SysNotiManager getInstance() {
        return instance;
    }

    public void showNotification(AdModel adModel) {
        Context context = MobSDK.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call is allowed: a channel that already exists with this
        // id is kept as it is. NotificationChannel itself needs API 26 or later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(adModel.title)
                .setContentText(adModel.content)
                .setSmallIcon(AdResources.getInstance().getDefaultIconRes())
                .setAutoCancel(true)
                .setContentIntent(broadcast(context, ACTION_OPENED, adModel))
                .setDeleteIntent(broadcast(context, ACTION_DISMISS, adModel))
                .build();
        // The same ad posted again replaces its earlier notification. Two ids with equal hashes
        // would also replace each other.
        manager.notify(adModel.id.hashCode(), notification);
        // The show is queued for the server only after notify has posted the notification.
        AdScheduler.getInstance().recordShow(adModel.id, adModel);
    }

    private static PendingIntent broadcast(Context context, String action, AdModel adModel) {
        // The package is set, so the broadcast goes only to a receiver in this app.
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_AD, adModel);
        // Both intents of an ad share its hash as request code but differ in action, so the tap
        // and the swipe stay separate PendingIntents. FLAG_UPDATE_CURRENT puts the newest AdModel
        // extra into an existing one, and FLAG_IMMUTABLE stops anyone else who sends it from
        // changing the intent.
        return PendingIntent.getBroadcast(context, adModel.id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
