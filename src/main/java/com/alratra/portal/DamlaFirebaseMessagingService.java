/*
 * Receives Firebase Cloud Messaging token updates and data messages. Token changes go to
 * NativePushManager, and each message it allows becomes a fixed-text alert that opens the app's
 * notifications screen. Only recipient_id and notification_id are read from the payload.
 */
package com.alratra.portal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows a generic phone alert for the signed-in recipient; the details are loaded in the app's
 * notification inbox after it opens.
 */
public final class DamlaFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        NativePushManager.refreshed(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String expectedRecipientId = message.getData().get("recipient_id");
        // When NativePushManager refuses this recipient, nothing is shown.
        if (!NativePushManager.canDisplay(this, expectedRecipientId)) return;
        // The channel is created before posting because the builder below targets that channel id.
        NativePushManager.createChannel(this);

        String notificationId = message.getData().get("notification_id");
        // The hash serves as both the PendingIntent request code and the notification id, so a
        // repeat of the same id replaces its earlier alert. Messages without an id all share slot
        // 1.
        int notificationSlot = notificationId == null ? 1 : notificationId.hashCode();
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("screen", "notifications")
                .putExtra("recipient_id", expectedRecipientId);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code carry the
        // new extras.
        PendingIntent content = PendingIntent.getActivity(this, notificationSlot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "damla_school_updates")
                .setSmallIcon(R.drawable.ic_stat_damla)
                .setColor(getColor(R.color.damla_navy))
                .setContentTitle("Brightfield School Portal")
                .setContentText("You have a new school update. Open the app to review it.")
                .setContentIntent(content).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(notificationSlot, notification);
    }
}
