/*
 * Polls the "parse-offers" action for one order and keeps a local offer list in step with the
 * responses. New offers are appended, changed ones replace stored offers with the same id and
 * deactivated ids are removed, and each batch is reported to an OnListenerParseOffers on the UI
 * thread. preInitRequestParams sends the stored ids with a parallel array of delivery-data flags.
 * Once new offers arrive, a runnable on handlerUIThread checks every 2 s for offers still lacking
 * delivery data 4 s after their accept_timestamp. For those it fetches the driver-to-pickup
 * distance and duration from GoogleMatrixDistance. close stops that loop along with the base
 * polling.
 */
package com.cytebex.datalayer.longtask.client;

import android.content.Context;
import android.util.Log;

import com.cytebex.datalayer.entity.DetailOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.entity.ParseOffers;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.http.AsyncHttpClientProtocol;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.client.listeners.OnListenerParseOffers;
import com.cytebex.google.api.google.sync.GoogleMatrixDistance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ParseOffersLongTask extends LongTaskAbstract {
    /**
     * Guarded by synchronizing on the list itself; preInitRequestParams, the monitor and the
     * response handler all lock it.
     */
    private final ArrayList<Offer> storage = new ArrayList<Offer>();

    boolean inProcess;

    /**
     * Its where_from place is the destination of every distance lookup.
     */
    private DetailOrder detailOrder; // local detail order
    private static final String STORAGE_KEY = "id_offers";
    /**
     * Minimum age of an offer, counted from accept_timestamp, before it is queued for a delivery
     * lookup.
     */
    public static final int WAIT_DELIVERY_DATA_TIMEOUT_MS = 4 * 1000;
    private boolean isMonitoring = false;
    /**
     * Reposts itself 2 s later while isMonitoring is true. Offers that still lack delivery data
     * are selected again on each pass.
     */
    private Runnable monitoringRunnable = new Runnable() {
        @Override
        public void run() {
            List<Offer> offersForFetchingDeliveryData = getOffersWhereNeedFetchDeliveryData(WAIT_DELIVERY_DATA_TIMEOUT_MS);
            if (offersForFetchingDeliveryData.size() > 0) {
                calculateDeliveryFromDriverToClient(offersForFetchingDeliveryData, detailOrder.where_from);
            }

            if (isMonitoring) { // проверяем и продолжаем
                handlerUIThread.postDelayed(this, 2000);
            }
        }
    };

    public ParseOffersLongTask(Context context, DetailOrder detailOrder) {
        super(context);
        this.detailOrder = detailOrder;
    }

    @Override
    protected String getAction() {
        return "parse-offers";
    }

    @Override
    protected void preInitRequestParams() {
        synchronized (storage) {
            if (getStorage() != null && getStorage().size() > 0) {
                JSONArray idOffers = new JSONArray();
                JSONArray deliveryMap = new JSONArray();
                // Null entries are skipped in both arrays together, so index i of delivery_data
                // always describes index i of id_offers.
                for (Offer obj : getStorage()) {
                    if (obj != null) {
                        idOffers.put(obj.id);
                        deliveryMap.put(obj.isHasDeliveryData());
                    }
                }
                // Sent under the key "id_offers", which is the key the empty branch removes.
                addDataParam(STORAGE_KEY, idOffers);
                addDataParam("delivery_data", deliveryMap);
                Log.d("OFFER_TEST", "start: " + idOffers.toString());
                Log.d("OFFER_TEST", "start: " + deliveryMap.toString());
            } else {
                // remove storage
                removeParam(STORAGE_KEY);
            }
        }
    }

    @Override
    public void start(String url, String method, int typeOfHeaders, AsyncHttpClientProtocol asyncHttpClientProtocol) {
        inProcess = true;
        super.start(url, method, typeOfHeaders, asyncHttpClientProtocol);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return ParseOffers.class;
    }

    public void startTask(int orderId, ArrayList<Offer> initOffers, OnListenerParseOffers onListener) {
        addDataParam("order_id", orderId);
        // Replaces the stored offers with initOffers before the base startTask runs
        // preInitRequestParams, so the first request already lists them. These offers alone do not
        // start monitoring; that waits for a response with new offers.
        getStorage().clear();
        getStorage().addAll(initOffers);
        super.startTask(onListener);
    }

    private double[][] getOriginMatrixFrom(List<Offer> _offerList) {
        // One row per offer, holding the [latitude, longitude] of its data_drive, in list order;
        // the result handler depends on that order to map rows back.
        double[][] _originMatrix = new double[_offerList.size()][];

        for (int _index = 0; _index < _offerList.size(); _index++) {
            Offer orderItem = _offerList.get(_index);
            _originMatrix[_index] = new double[]{orderItem.data_drive.latitude, orderItem.data_drive.longitude};
        }

        return _originMatrix;
    }

    private void calculateDeliveryFromDriverToClient(final List<Offer> offerList, final Place whereFromHowDestinationPlace) {
        double[][] _originMatrix = getOriginMatrixFrom(offerList);
        final GoogleMatrixDistance googleMatrixDistance = new GoogleMatrixDistance(context);
        googleMatrixDistance.getDistanceAndDurationAsyncWithWrapperCallingIfClientError(
                _originMatrix,
                whereFromHowDestinationPlace.latitude,
                whereFromHowDestinationPlace.longitude,
                new GoogleMatrixDistance.ResponseListener() {
                    @Override
                    public void success(double[][] result) {
                        final ArrayList<Offer> notifyList = new ArrayList<Offer>();

                        // Row i of the result is matched to offerList.get(i): column 0 becomes
                        // delivery_distance and column 1 becomes delivery_duration.
                        for (int i = 0; i < result.length; i++) {
                            Offer offer = offerList.get(i);
                            offer.delivery_distance = result[i][0];
                            offer.delivery_duration = result[i][1];
                            offer.saveWithAutoDatabase();
                            notifyList.add(offer);
                        }

                        // This notification is made from the lookup callback directly, not posted
                        // through runCodeInUIThread.
                        synchronized (listenerLock) {
                            if (getOnListenerParser() != null) {
                                getOnListenerParser().notifyChangeOffers(ParseOffersLongTask.this, notifyList);
                            }
                        }
                    }

                    @Override
                    public void success(double _distance, double _duration) {
                        // nothing
                    }

                    // A failure writes nothing, so the same offers still lack delivery data and
                    // come up again on the next monitoring pass.
                    @Override
                    public void error(Exception exception) {
                        // nothing
                    }
                }
        );
    }

    private List<Offer> getOffersWhereNeedFetchDeliveryData(int timeoutMs) {
        List<Offer> returnList = new ArrayList<Offer>();

        synchronized (storage) {
            for (Offer offer : getStorage()) {
                if (!offer.isHasDeliveryData()) {
                    // Example: an offer accepted at 10 000 ms has waited 3 000 ms at 13 000 ms and
                    // is skipped; at 14 000 ms it is included. Passes run 2 s apart, so an offer
                    // is first picked up between 4 and 6 s after acceptance.
                    long passed = System.currentTimeMillis() - offer.accept_timestamp;
                    // наступил тайм аут - добавляем в список
                    if (passed >= timeoutMs) {
                        returnList.add(offer);
                    }
                }
            }

            return returnList;
        }
    }

    private void startMonitoring() {
        // Calling again while monitoring is a no-op, so repeated responses with new offers do not
        // stack runnables.
        if (!isMonitoring) {
            isMonitoring = true;
            handlerUIThread.postDelayed(monitoringRunnable, 2000);
        }
    }

    public void stopMonitoring() {
        isMonitoring = false;
        handlerUIThread.removeCallbacks(monitoringRunnable);
        // This also drops every other callback and message pending on handlerUIThread, not only
        // the monitoring runnable.
        handlerUIThread.removeCallbacksAndMessages(null);
    }

    @Override
    protected void successReceivingData(EntityObject entity) {
        Log.d("OFFER_TEST", "success: " + entity.toJson());
        final ParseOffers parseOffers = (ParseOffers) entity;

        if (parseOffers.offers != null && parseOffers.offers.size() > 0) {
            // запоминаем дату получения
            for (Offer offer : parseOffers.offers) {
                // An offer without a timestamp gets the current time, which starts its 4 s wait; a
                // positive value already on the offer is kept.
                if (offer.accept_timestamp <= 0) {
                    offer.accept_timestamp = System.currentTimeMillis();
                    offer.saveWithAutoDatabase();
                }
            }

            synchronized (storage) {
                // Appended as received; ids already in storage are not checked.
                getStorage().addAll(parseOffers.offers);
            }
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyNewOffers(ParseOffersLongTask.this, parseOffers.offers);
                        }
                    }
                }
            });

            startMonitoring();
        }

        if (parseOffers.changed != null && parseOffers.changed.size() > 0) {
            // заменяем объекты в списке
            for (Offer newOffer : parseOffers.changed) {
                synchronized (storage) {
                    for (Offer offer : getStorage()) {
                        // Matched by getId and replaced in place with set, which does not change
                        // the list's size, so the enhanced for loop can carry on. A changed offer
                        // with no stored match appears only in the notification.
                        if (offer.getId() == newOffer.getId()) {
                            getStorage().set(getStorage().indexOf(offer), newOffer);
                            newOffer.saveWithAutoDatabase();
                        }
                    }
                }
            }

            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyChangeOffers(ParseOffersLongTask.this, parseOffers.changed);
                        }
                    }
                }
            });
        }

        if (parseOffers.deactive_id != null && parseOffers.deactive_id.length > 0) {
            for (int i = 0; i < parseOffers.deactive_id.length; i++) {
                synchronized (storage) {
                    // get returns an Offer, so this is remove(Object), not remove(int index). For
                    // an unknown id, get returns null and remove(null) drops only a null element.
                    getStorage().remove(get(parseOffers.deactive_id[i]));
                }
            }
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyDeActivateOffers(ParseOffersLongTask.this, parseOffers.deactive_id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Linear search for the first offer whose id field equals the argument, or null. It takes no
     * lock itself; successReceivingData calls it while holding the storage lock.
     */
    public Offer get(int orderId) {
        for (Offer offer : getStorage()) {
            if (offer != null && offer.id == orderId) {
                return offer;
            }
        }

        return null;
    }

    public ArrayList<Offer> getStorage() {
        return storage;
    }

    @Override
    protected OnListenerParseOffers getOnListenerParser() {
        // Narrows the listener to OnListenerParseOffers and yields null for any other type, so the
        // offer notifications are skipped.
        return super.getOnListenerParser() instanceof OnListenerParseOffers ?
                (OnListenerParseOffers)super.getOnListenerParser() : null;
    }

    @Override
    public boolean close() {
        // Stopping monitoring here means pauseTask and stopTask, which call close, also end the
        // delivery lookups.
        stopMonitoring();
        return super.close();
    }
}
