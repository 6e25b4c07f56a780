/*
 * Handles a sleep-order alert delivered by the alarm receiver or a push message: onHandleIntent
 * finds the order in the local database, skips it if that notify state was already recorded,
 * otherwise saves the new state, opens the order dialog, reports the state to the server and
 * starts sound and vibration. Completion is gated by finishSync, which is reached from two paths:
 * the server reply callbacks and the STOP_PLAY_NOTIFY_MP3 broadcast registered in onCreate. On
 * destruction the sound and vibration are stopped and the wakeful intent held in the intent field
 * is completed.
 */
package com.lanleza.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cytebex.datalayer.commands.drivers.IQSetNotifyState;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.lanleza.dialog.SleepOrderInfoModal;
import com.lanleza.taxi.IQRingtoneCenter;
import com.lanleza.taxi.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SleepOrderNotifyService extends Service {

    /**
     * Cap on network retries: errorCount is post-incremented in the comparison, so values 0, 1 and
     * 2 pass and a fourth error ends the retries.
     */
    private static final short MAX_ERROR_COUNT = 3;
    public static final String STOP_PLAY_NOTIFY_MP3 = "STOP_PLAY_NOTIFY_MP3";

    /**
     * Static, so handling is serialized across every instance of this service, not just this one.
     */
    static final Object object = new Object();
    final Binder binder = new Binder();

    /**
     * Intent currently being served; its wakeful hold is released either when it is replaced or in
     * onDestroy.
     */
    Intent intent;
    MediaPlayer mp3;
    String message_id;
    boolean isGCM = false;
    long orderId;
    String notifyState;
    Vibrator vibrator;
    short errorCount = 0;
    /**
     * Counts finish requests: the first call only flips it to true, the second one stops the
     * service.
     */
    AtomicBoolean isFinishRequest = new AtomicBoolean(false);
    private BroadcastReceiver broadcastReceiver;

    /**
     * Receives the result of the notify-state report; both branches eventually call finishSync
     * unless a retry is scheduled.
     */
    IQWebServiceProtocol protocol = new IQWebServiceProtocol() {
        @Override
        public void successResult(IQWebService sender, EntityObject o) {
            finishSync();
            Log.d("SLEEP_ORDER_ALARM", "set notify_state successResult");
        }

        @Override
        public void errorResult(IQWebService sender, int status, String e) {
            Log.d("SLEEP_ORDER_ALARM", "set notify_state error " + e);
            // Status -1 triggers a retry of the same request after a 2500 ms delay set on the
            // sender; any other status, or exhausting the retries, finishes.
            if (status == -1 && MAX_ERROR_COUNT > errorCount++) {
                sender.setSleep(2500);
                ((IQSetNotifyState) sender).setNotifyState(orderId, notifyState, message_id, protocol);
            } else {
                if (status == 63) {
                    Log.d("ERROR", "Change notifyState finish with error");
                }
                finishSync();
            }
        }
    };
    /**
     * Off 0 ms, vibrate 200 ms, pause 250 ms, vibrate 300 ms.
     */
    long[] vibratePattern = new long[]{0, 200, 250, 300};

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a bare Binder with no methods of its own; the service is driven through start
        // intents and the broadcast.
        return binder;
    }

    public void finishSync() {
        // getAndSet returns the old value, so stopService runs only once a second request arrives,
        // for example the server reply plus the stop broadcast.
        if (isFinishRequest.getAndSet(true)) {
            Log.d("SLEEP_ORDER_ALARM", "finishSync stopSelf:" + orderId);
            stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(STOP_PLAY_NOTIFY_MP3);
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finishSync();
            }
        };
        // Lets other components end the alert by sending the STOP_PLAY_NOTIFY_MP3 action.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        stopSound();
        stopVibrator();
        // Releases the wake hold of the last intent served, since successful handling never
        // completes it.
        SleepOrderAlarmReceiver.completeWakefulIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        onHandleIntent(intent);
        // The service is not restarted with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    protected void onHandleIntent(Intent intent) {
        synchronized (object) {
            // Kept so its wake hold can be released after this intent is accepted, or restored if
            // this intent is skipped.
            Intent previous = this.intent;
            this.intent = intent;
            message_id = intent.getExtras().getString("i");
            // A non-empty "i" extra marks a push message, whose orderId arrives as a string rather
            // than a long; absent in the alarm case, the id defaults to -1.
            isGCM = !TextUtils.isEmpty(message_id);
            if (isGCM) {
                orderId = Long.parseLong(intent.getStringExtra("orderId"));
            } else {
                orderId = intent.getLongExtra("orderId", -1);
            }

            notifyState = intent.getStringExtra("notifyState");

            Log.d("SLEEP_ORDER_ALARM", "start notify sleep service. message_id: " + message_id + " order#" + orderId + " notifyState: " + notifyState);

            // обработали один раз - больше не обрабатываем
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            // Orders are looked up by their id converted to a string.
            final Order orderDAO = Order.find(Order.class, database, String.valueOf(orderId));

            if (orderDAO == null) {
                Log.d("SLEEP_ORDER_ALARM", "OrderId: " + orderId + " no founded in sql storage");
                DatabaseManager.getInstance().closeDatabase();
                skipIntent(intent, previous);
                return;
            }

            // Case-insensitive match with the stored state means this stage was already handled,
            // so repeats from alarm and push are dropped.
            if (notifyState.equalsIgnoreCase(orderDAO.notify_state)) {
                Log.d("SLEEP_ORDER_ALARM", "notifyState: " + notifyState + " is already notify for order_id: " + orderId);
                DatabaseManager.getInstance().closeDatabase();
                skipIntent(intent, previous);
                return;
            }

            // уведомили - но не обработали. удаляем из памяти
            if (isGCM) {
                // For a push message, also cancels any alarm scheduled locally for the same order
                // so it does not fire again.
                new SleepOrderAlarmReceiver().unsetAlarm(getApplicationContext(), orderId);
            }
            // помечаем заказ что он уже обрабатывался
            orderDAO.setDatabase(database);
            orderDAO.notify_state = notifyState;
            // Persisting the state before alerting makes the duplicate check above reject later
            // intents for the same stage.
            orderDAO.save();

            DatabaseManager.getInstance().closeDatabase();
            orderDAO.setDatabase(null);
            // The new intent now owns the wake hold, so the previous one can be released.
            if (previous != null) {
                SleepOrderAlarmReceiver.completeWakefulIntent(previous);
            }
            Intent modalIntent = new Intent(getBaseContext(), SleepOrderInfoModal.class);

            modalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            modalIntent.putExtra("order", orderDAO);
            modalIntent.putExtra("isNewTask", true);
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
            // above.
            getApplication().startActivity(modalIntent);

            // отчитались серверу о прочтении
            IQSetNotifyState setNotifyState = new IQSetNotifyState(getApplicationContext());
            // Passes message_id, which is null or empty for alarm-triggered intents.
            setNotifyState.setNotifyState(orderId, notifyState, message_id, protocol);
            notifyAlarm();
        }
    }

    /**
     * Releases the skipped intent; if nothing was being served the service stops, otherwise the
     * previous intent remains current so onDestroy still completes it.
     */
    private void skipIntent(Intent skipped, Intent previous) {
        SleepOrderAlarmReceiver.completeWakefulIntent(skipped);
        if (previous == null) {
            stopSelf();
        } else {
            this.intent = previous;
        }
    }

    protected boolean isNeedActivateSleepOrder() {
        // Only the "fifteen_minutes" stage loops sound and vibration until stopped; other stages
        // play once.
        return notifyState.equalsIgnoreCase("fifteen_minutes");
    }

    public void notifyAlarm() {
        playSound();
        startVibrator();
    }

    public void playSound() {
        // Releases any earlier player so only one plays at a time.
        stopSound();
        try {
            Uri alert = IQRingtoneCenter.getUrlFromRawResource(R.raw.notify_individual_order);
            if (alert != null) {
                mp3 = new MediaPlayer();
                mp3.setDataSource(getBaseContext(), alert);
                mp3.setAudioStreamType(AudioManager.STREAM_ALARM);
                if (isNeedActivateSleepOrder()) {
                    mp3.setLooping(true);
                }
                mp3.setVolume(1.f, 1.f);
                mp3.prepare();
                mp3.start();
            }
        } catch (IOException e) {
            // A failed data source or prepare shows a message instead of crashing; vibration still
            // starts afterwards.
            Toast.makeText(getBaseContext(), "Произошла ошибка при воспроизведении мелодии", Toast.LENGTH_SHORT).show();
        }
    }

    public void stopSound() {
        if (mp3 != null) {
            if (mp3.isPlaying()) mp3.stop();
            mp3.release();
            mp3 = null;
        }
    }

    public void startVibrator() {
        stopVibrator();
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (isNeedActivateSleepOrder()) {
                // Repeat index 0 restarts the pattern indefinitely; -1 below plays it once.
                vibrator.vibrate(vibratePattern, 0);
            } else {
                vibrator.vibrate(vibratePattern, -1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopVibrator() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
