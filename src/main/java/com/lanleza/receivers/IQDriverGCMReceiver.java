/*
 * Handles incoming GCM push intents. It logs the message and stops early when notificationMessage
 * returns true. Otherwise it reads the "cmd" extra, forwards alarm_sleep_order to
 * SleepOrderNotifyService under a wake lock, and marks the broadcast result OK.
 */
package com.lanleza.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cytebex.gcm.IQGcmBroadcastReceiver;
import com.lanleza.alarm.SleepOrderNotifyService;

public class IQDriverGCMReceiver extends IQGcmBroadcastReceiver {
    protected static final String CMD_ALARM_SLEEP_ORDER = "alarm_sleep_order";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("GSM", "Receive Message: "+ intent.getExtras().getString("message"));

        // A true result means the intent was already handled, so command parsing is skipped.
        if (notificationMessage(context, intent)) {
            return;
        }

        String cmd = intent.getExtras().getString("cmd");
        Log.d("GSM", "Receive Command: "+cmd);

        // Calling equalsIgnoreCase on the constant tolerates a null or differently cased cmd.
        if (CMD_ALARM_SLEEP_ORDER.equalsIgnoreCase(cmd)) {
            intent.putExtra("type", "gcm");
            ComponentName comp = new ComponentName(context.getPackageName(), SleepOrderNotifyService.class.getName());
            // Запускаем сервис
            this.startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
