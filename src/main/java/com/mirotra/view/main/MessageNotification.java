/*
 * Builds a notification for a server message whose tap opens UrlVisitActivity with the link in the
 * extra that IntentUrlReader reads. The caller posts it. The channel is created first where the
 * platform has channels.
 */
package com.mirotra.view.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mirotra.model.prefs.FeatureFlags;
import com.mirotra.view.UrlVisitActivity;
import com.notic.R;

/**
 * A notification for a message from the message server; a tap opens its link.
 */
public class MessageNotification {
    private static final String CHANNEL_ID = "messages";

    public static Notification create(Context context, String title, String message, String link) {
        // Creating a channel that already exists does not add a second one, so this can run on
        // every call.
        if (FeatureFlags.hasNotificationChannels()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, UrlVisitActivity.class).putExtra(IntentUrlReader.EXTRA_URL, link);
        // FLAG_UPDATE_CURRENT matters because request code 0 is reused for every message: a newer
        // link replaces the extras of an existing PendingIntent instead of the old link staying.
        // FLAG_IMMUTABLE exists only from API 23 on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setAutoCancel(true)
                .build();
    }
}
