/*
 * Reacts to a cancelled-order broadcast. It opens SleepOrderCancelNotify with the order,
 * broadcasts FORCE_CLOSE_PREV_MODAL_ACTION with the order id, then vibrates and plays a
 * notification sound on two separate background threads. The mp3 field holds the current player.
 * playSound stops any previous player first, and the completion listener releases a finished
 * player, clearing the field only if that player is still the current one.
 */
package com.lanleza.receivers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import com.cytebex.datalayer.entity.Order;
import com.lanleza.dialog.SleepOrderCancelNotify;
import com.lanleza.taxi.IQRingtoneCenter;
import com.lanleza.taxi.R;

import java.io.IOException;

public class NotifyCancelOrdersReceiver extends WakefulBroadcastReceiver {
    public final static String NOTIFY_CANCEL_ORDERS_ACTION = "NOTIFY_CANCEL_ORDERS_ACTION";
    MediaPlayer mp3;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The intent must carry an Order parcelable under "order"; its id is used for the close
        // broadcast below.
        Order cancelOrder = intent.getExtras().getParcelable("order");

        Intent notifyIntent = new Intent(context, SleepOrderCancelNotify.class);
        // NEW_TASK is needed to start an activity from a receiver context. REORDER_TO_FRONT brings
        // an existing instance forward instead of stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notifyIntent.putExtra("order", cancelOrder);
        context.startActivity(notifyIntent);

        Intent clearPrevModalIntent = new Intent("FORCE_CLOSE_PREV_MODAL_ACTION");
        clearPrevModalIntent.putExtra("order_id", Long.valueOf(cancelOrder.id));
        context.sendBroadcast(clearPrevModalIntent);

        // Vibration and playback run off the main thread, so the synchronous prepare() call does
        // not block onReceive.
        Thread vibratorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startVibrator(context);
            }
        });
        vibratorThread.start();

        Thread playSoundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playSound(context);
            }
        }
        );
        playSoundThread.start();
    }

    public void playSound(final Context context){
        stopSound();
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            // When the notification stream is muted, no player is created at all.
            if (currentVolume == 0) {
                return;
            }

            Uri alert = IQRingtoneCenter.getUrlFromRawResource(R.raw.notify_sleep_order);

            mp3 = new MediaPlayer();
            mp3.setDataSource(context, alert);
            mp3.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp3.setOnCompletionListener(onCompleteListener);
            // 1 is full volume relative to the notification stream's own volume.
            mp3.setVolume(1, 1);
            mp3.prepare();
            mp3.start();
        } catch(IOException e){
            if (mp3 != null) {
                mp3.release();
                mp3 = null;
            }
            // Toasts need a looper thread, so the error message is posted to the main looper from
            // this background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Произошла ошибка при воспроизведении мелодии", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void stopSound(){
        if(mp3 != null){
            if(mp3.isPlaying()) mp3.stop();
            mp3.release();
            mp3 = null;
        }
    }

    private MediaPlayer.OnCompletionListener onCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp3) {
            mp3.release();
            // The identity check keeps the field pointing at a newer player if one has already
            // replaced this one.
            if (NotifyCancelOrdersReceiver.this.mp3 == mp3) NotifyCancelOrdersReceiver.this.mp3 = null;
        }
    };

    Vibrator vibrator;
    public void startVibrator(Context context) {
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms, vibrates 200 ms, pauses 250 ms, then vibrates 300 ms. A
            // repeat index of -1 plays it once.
            vibrator.vibrate(new long[]{0, 200, 250, 300}, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
