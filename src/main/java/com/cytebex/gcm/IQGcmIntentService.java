/*
 * Processes the intents forwarded by IQGcmBroadcastReceiver on the IntentService worker thread.
 * Send-error, deleted and regular messages all go to sendNotification. It saves the text as a
 * Notification row, posts a system notification that opens the configured start activity, reports
 * receipt to the server and broadcasts the entity inside the app. The wake lock is released after
 * each intent, whatever its type. Failed receipt reports are retried from the main thread with
 * growing delays, and a success sets is_notify_reading on the stored row.
 */
package com.cytebex.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.commands.general.IQNotifyReceiveMessage;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Notification;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;

public class IQGcmIntentService extends IntentService {

    public static final String BROADCAST_ACTION_RECEIVE_PUSH_NOTIFICATION = "com.cytebex.gcm.BROADCAST_ACTION_RECEIVE_PUSH_NOTIFICATION";

    private static final String GCM_TAG = "GCM_TAG";

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    /**
     * Counts failed receipt reports across every notification this service instance sends; it is
     * only incremented, and a retry is scheduled while it is at most 5.
     */
    private short probAfterErrorCounter = 0;

    public IQGcmIntentService() {
        // Names the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(extras);

            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {

                sendNotification(extras);

                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                sendNotification(extras);

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        IQGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns without saving or notifying when the "message" extra is missing or empty.
     */
    private void sendNotification(Bundle extras) {

        String message = extras.getString(GCMAvailable.EXTRA_MESSAGE);

        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Stays -1 when "i" is missing or not a number, because parseInt throws
        // NumberFormatException for both. "42" gives 42; every message without a usable id shares
        // -1.
        int MESSAGE_REMOTE_ID = -1;
        try {
            MESSAGE_REMOTE_ID = Integer.parseInt(extras.getString("i"));
        } catch (NumberFormatException e) {
            // missed remote_id
        }

        Notification notificationEntity = new Notification();
        notificationEntity.message = message;
        notificationEntity.external_id = MESSAGE_REMOTE_ID;
        notificationEntity.timestamp = System.currentTimeMillis();

        // The database is attached only for the save and detached right after it.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        notificationEntity.setDatabase(database);
        notificationEntity.save();
        notificationEntity.setDatabase(null);

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cast requires the application class to extend AbstractApplication.
        AbstractApplication app = (AbstractApplication) getApplication();
        AbstractApplication.GcmNotificationConfig notificationConfig = app.getNotificationConfigurable();

        // The request code is the notification id and FLAG_UPDATE_CURRENT puts this message's extras
        // in, so each notification opens with its own message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, MESSAGE_REMOTE_ID,
                new Intent(this, notificationConfig.getStartActivityClass()).putExtra(GCMAvailable.EXTRA_MESSAGE, message), PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        String tiker = message;
        builder.setTicker(tiker);
        builder.setContentText(message);
        builder.setContentTitle(notificationConfig.getNotificationTitle());
        builder.setWhen(when);
        // Dismissing the notification broadcasts to NotificationDeleteReceiver.
        builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext(), NotificationDeleteReceiver.class), 0));
        // Alternating off and on durations in milliseconds: wait 0, vibrate 200, pause 250,
        // vibrate 300.
        builder.setVibrate(new long[]{0, 200, 250, 300});
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // ARGB color, with the light on for 500 ms and off for 1000 ms.
        builder.setLights(0xffff3d0d, 500, 1000);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(notificationConfig.getSmallIconResource());
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), notificationConfig.getIconResource()));

        // setPriority is applied only on API level 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The id is the remote id, so a later message with the same id replaces this notification.
        mNotificationManager.notify(MESSAGE_REMOTE_ID, builder.build());

        // Asynchronous; the notification and broadcast do not wait for the server.
        notifyReceive(notificationEntity);

        Intent intent = new Intent(BROADCAST_ACTION_RECEIVE_PUSH_NOTIFICATION);
        // Receivers registered for this action get the saved entity under "notification".
        intent.putExtra("notification", notificationEntity);

        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Reports the remote id to the server and calls itself again after each failure while the
     * shared counter allows it.
     */
    private void notifyReceive(final Notification notification) {

        IQNotifyReceiveMessage command = new IQNotifyReceiveMessage(getApplicationContext());
        command.start(String.valueOf(notification.external_id), new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entityObject) {

                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

                ContentValues cv = new ContentValues();
                cv.put("is_notify_reading", 1);

                // Matches rows by external_id, so every row saved with -1 is updated together.
                database.update("notification", cv, "external_id = ?", new String[]{String.valueOf(notification.external_id)});
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String message) {
                // The delay grows with the counter: 1000 ms after the first failure, 2000 ms after
                // the second, up to 5000 ms after the fifth; a sixth failure schedules nothing.
                ++probAfterErrorCounter;
                if (probAfterErrorCounter <= 5) {
                    // Bound to the main Looper, so the delayed retry runs on the main thread
                    // rather than on the service's worker thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyReceive(notification);
                        }
                    }, probAfterErrorCounter * 1000);
                }
            }
        });
    }
}
