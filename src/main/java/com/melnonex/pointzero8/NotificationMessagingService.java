/*
 * Turns each incoming Firebase data message into a visible notification, and passes refreshed
 * Firebase tokens to NotificationPush. For a message, it first wakes the screen and gives a short
 * vibration. It then makes sure the notification channel exists and builds a tap action that opens
 * MainActivity. The notification is posted only when the notification permission is granted.
 */
package com.melnonex.pointzero8;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationMessagingService extends FirebaseMessagingService {
    private static final String TAG = "NotificationMessagingService";
    // Counts across messages, as Firebase may create the service anew for each one.
    private static int notificationCount = 1;
    private NotificationManagerCompat notificationManager;
    final String CHANNEL_ID = "ClientNotificationChannel";
    final String CHANNEL_NAME = "Client Notification Channel";
    final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // NotificationPush stores the token and sends it to the server again only if a
        // registration has already succeeded.
        NotificationPush.tokenReceived(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit briefly after release. The release follows at once, so the 60000 ms timeout
        // is only an upper bound.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE,
                "PointZero8::WakeLock");
        wakeLock.acquire(60000L);
        wakeLock.release();

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        VibrationEffect vibe = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(vibe);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // On Android, creating a channel whose id already exists leaves its importance, sound and
        // vibration unchanged. Edits to these settings therefore reach only installs where the
        // channel is new.
        channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
        channel.setVibrationPattern(new long[]{0, 100});

        notificationManager.createNotificationChannel(channel);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // On Android 12 (API 31) and later, FLAG_ACTIVITY_NEW_TASK is added next to SINGLE_TOP;
        // earlier versions use SINGLE_TOP alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 0 with an equal intent means every message gets back the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // The text comes from the data payload keys "title" and "body"; a missing key gives null
        // text rather than an error. The body is also set as big text so that long messages
        // expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_notification)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Without this permission, the message ends after the wake and vibration, and the counter
        // does not advance.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Each message gets its own id, so it adds a notification instead of replacing one.
            notificationManager.notify(notificationCount++, builder.build());
        }
    }

    @Override
    public void onCreate() {
    }
}
