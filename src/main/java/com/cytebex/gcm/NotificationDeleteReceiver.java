/*
 * Target of the delete intent set on every notification that IQGcmIntentService posts; its
 * onReceive does nothing with the broadcast.
 */
package com.cytebex.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
