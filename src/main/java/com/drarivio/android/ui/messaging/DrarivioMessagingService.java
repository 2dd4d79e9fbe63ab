/*
 * Turns each start intent that carries a message id into an inbox message, shows it as a
 * notification and stores it through DeviceService; once storing succeeds, InboxObserver recounts
 * the unread messages. Starts without that extra are dropped. After each start the service stops
 * itself and is not restarted by the system. A preference that defaults to on records whether
 * pushes are enabled; setEnabled writes it and registers the device again.
 */
package com.drarivio.android.ui.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.sdk.entities.InboxMessage;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;

/**
 * Receives push messages: each one delivered to it (an intent with the extras below) is posted as
 * a notification that opens the main screen with the same extras, and is added to the inbox.
 */
public class DrarivioMessagingService extends Service {

    public static final String EXTRA_TITLE = "com.drarivio.intent.EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_BODY = "com.drarivio.intent.EXTRA_NOTIFICATION_BODY";
    public static final String EXTRA_DEAL_ID = "com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID";
    public static final String EXTRA_MESSAGE_ID = "com.drarivio.private.intent.EXTRA_MESSAGE_ID";

    private static final String CHANNEL_ID = "messages";

    /** Whether pushes are on; they are until the user turns them off. */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("drarivio_messaging", Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    /** Stores the choice and registers the device for pushes. */
    public static void setEnabled(Context context, boolean enabled) {
        // apply updates the in-memory preferences immediately and writes to disk later, so
        // isEnabled sees the new value at once.
        context.getSharedPreferences("drarivio_messaging", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        DeviceService.registerDevice(context, null);
    }

    @Override
    public int onStartCommand(Intent push, int flags, int startId) {
        if (push != null && push.hasExtra(EXTRA_MESSAGE_ID)) {
            InboxMessage message = new InboxMessage();
            message.id = push.getLongExtra(EXTRA_MESSAGE_ID, 0);
            message.title = push.getStringExtra(EXTRA_TITLE);
            message.body = push.getStringExtra(EXTRA_BODY);
            // dealId stays null, not 0, when the push has no deal id.
            message.dealId = push.hasExtra(EXTRA_DEAL_ID) ? push.getLongExtra(EXTRA_DEAL_ID, 0) : null;
            // The notification is posted before the inbox call, so it appears even if storing the
            // message fails.
            notify(message, push);
            DeviceService.addInboxMessage(message, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    InboxObserver.setNeedsUpdatedCount(DrarivioMessagingService.this);
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }
        // stopSelf with this start id stops the service only if no newer start has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void notify(InboxMessage message, Intent push) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = DrarivioApplication.getMainActivityIntent(this);
        // Every extra of the push is copied, so the main screen receives the title, body, message
        // id and any deal id.
        open.putExtras(push);
        // The message id as request code keeps one tap intent per message; a repeat of the same id
        // replaces both the intent's extras and the notification.
        PendingIntent tap = PendingIntent.getActivity(this, (int) message.id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify((int) message.id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
