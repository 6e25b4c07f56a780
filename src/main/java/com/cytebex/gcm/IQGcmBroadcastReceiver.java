/*
 * Receives GCM broadcasts, and when the extras hold no "cmd" value, forwards the intent to
 * IQGcmIntentService as a wakeful service start, so the device stays awake until the service
 * releases the wake lock.
 */
package com.cytebex.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

public class IQGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        notificationMessage(context, intent);

    }

    /**
     * Returns true only when the intent was forwarded; an intent with a non-empty "cmd" is left
     * untouched and returns false.
     */
    public boolean notificationMessage(Context context, Intent intent){

        boolean isNotificationResult = false;
        String cmd = intent.getExtras().getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    IQGcmIntentService.class.getName());

            // Start the service, keeping the device awake while it is launching.

            startWakefulService(context, (intent.setComponent(comp)));
            // Marks the ordered broadcast as handled.
            setResultCode(Activity.RESULT_OK);

            isNotificationResult = true;
        }

        return isNotificationResult;
    }
}
