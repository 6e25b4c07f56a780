/*
 * Long-running task that listens for one offer's status, sending its id as the "offer_id" data
 * parameter. When a response's status is "accept", it passes that response's client to an
 * OnListenerStatusOffer on the UI thread, under listenerLock, and then stops itself. Any other
 * status is ignored, and the task keeps listening.
 */
package com.cytebex.datalayer.longtask.driver;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.StatusOffer;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerStatusOffer;

public class ListenerStatusOfferTask extends LongTaskAbstract {
    public static final String ACTION = "listen-status-offer";

    @Override
    protected String getAction() {
        return ACTION;
    }

    @Override
    protected void preInitRequestParams() {
    }

    public ListenerStatusOfferTask(Context context) {
        super(context);
    }

    @Override
    public OnListenerStatusOffer getOnListenerParser() {
        // Returns null when the registered listener is not an OnListenerStatusOffer, so every
        // caller has to null-check, as successReceivingData does.
        return super.getOnListenerParser() instanceof OnListenerStatusOffer ? (OnListenerStatusOffer) super.getOnListenerParser() : null;
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return StatusOffer.class;
    }

    public void startTask(int offerId, OnListenerStatusOffer onListenerParser) {
        // Set before super.startTask, so the parameter already exists when the task starts.
        addDataParam("offer_id", offerId);
        super.startTask(onListenerParser);
    }

    @Override
    protected void successReceivingData(EntityObject object) {
        final StatusOffer statusOffer = (StatusOffer) object;
        // Only "accept", in any letter case, leads to a callback; for example "ACCEPT" matches,
        // while "pending" does nothing.
        if (statusOffer.status.equalsIgnoreCase("accept")) {
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyAcceptedOffer(ListenerStatusOfferTask.this, statusOffer.client);
                        }
                    }
                    // Runs outside the lock and even when no listener is attached, so an
                    // acceptance ends listening in every case.
                    stopTask();
                }
            });
        }
    }
}
