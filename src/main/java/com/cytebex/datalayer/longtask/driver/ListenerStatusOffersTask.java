/*
 * Long-running task that watches several offers at once. Ids collected through addOfferId are sent
 * as a JSON array under "offers" when the request parameters are built. A response that carries
 * both a client and an offer counts as an acceptance. It is delivered whole to an
 * OnListenerStatusOffers on the UI thread, after which the task stops.
 */
package com.cytebex.datalayer.longtask.driver;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.StatusOffers;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerStatusOffers;

import java.util.ArrayList;

import org.json.JSONArray;

public class ListenerStatusOffersTask extends LongTaskAbstract {

    public static final String ACTION = "listen-status-offers";

    @Override
    protected String getAction() {
        return ACTION;
    }

    /**
     * Ids accumulate in the order they are added, duplicates are kept, and nothing in this class
     * removes them.
     */
    private ArrayList<Integer> offerIds = new ArrayList<Integer>();

    public void addOfferId(int offer_id) {
        offerIds.add(offer_id);
    }

    @Override
    protected void preInitRequestParams() {
        // The array is rebuilt from offerIds on each call; for example, ids 5 then 9 give [5,9].
        JSONArray offers = new JSONArray();
        for (int offer_id : offerIds) {
            offers.put(offer_id);
        }
        addDataParam("offers", offers);
    }

    public ListenerStatusOffersTask(Context context) {
        super(context);
    }

    @Override
    public OnListenerStatusOffers getOnListenerParser() {
        return super.getOnListenerParser() instanceof OnListenerStatusOffers ? (OnListenerStatusOffers) super.getOnListenerParser() : null;
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return StatusOffers.class;
    }


    public void startTask(OnListenerStatusOffers onListenerParser) {
        super.startTask(onListenerParser);
    }

    @Override
    protected void successReceivingData(EntityObject object) {
        final StatusOffers statusOffer = (StatusOffers) object;
        // Both fields must be non-null; a response missing either one is ignored, and listening
        // continues.
        if (statusOffer.client != null && statusOffer.offer != null) {
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyAcceptedOffer(ListenerStatusOffersTask.this, statusOffer);
                        }
                    }
                    stopTask();
                }
            });
        }
    }
}
