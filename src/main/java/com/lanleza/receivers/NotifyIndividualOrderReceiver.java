/*
 * Opens IndividualOrderModal in a new task, passing on the Order parcelable received under the
 * "order" extra.
 */
package com.lanleza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytebex.datalayer.entity.Order;
import com.lanleza.dialog.IndividualOrderModal;

public class NotifyIndividualOrderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        Order cancelOrder = intent.getExtras().getParcelable("order");

        Intent notifyIntent = new Intent(context, IndividualOrderModal.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("order", cancelOrder);
        context.startActivity(notifyIntent);
    }

}
