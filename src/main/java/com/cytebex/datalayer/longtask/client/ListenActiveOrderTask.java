/*
 * Polls the "listen-active-order" action for one order and driver and turns each ListenOrder
 * response into calls on an OnListenerActiveOrder. Fields keep the last seen status, driver
 * position, tariff flag, invoice id and status, and taximeter session. preInitRequestParams sends
 * these back with each request. successReceivingData compares each response against them on the UI
 * thread and reports only what differs, except tariff and taximeter session, which are reported
 * whenever present. startTask seeds the fields from the caller before the base loop begins.
 */
package com.cytebex.datalayer.longtask.client;

import android.content.Context;
import android.text.TextUtils;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Invoice;
import com.cytebex.datalayer.entity.ListenOrder;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.client.listeners.OnListenerActiveOrder;

public class ListenActiveOrderTask extends LongTaskAbstract {
    /**
     * Starts as "", so the first non-empty status always counts as a change.
     */
    private String prevStatus;
    /**
     * Last reported driver latitude; it stays 0 until startTask seeds it.
     */
    private double preLat;
    private double preLng;
    /**
     * Holds the last non-empty finished_date; empty values in later responses do not overwrite it.
     */
    private String finished_date;
    private boolean isReceiveTariff;
    private long invoice_id;
    private String invoice_status;

    private Session currentSession;

    public ListenActiveOrderTask(Context context) {
        super(context);
        prevStatus = "";
        preLat = 0;
        preLng = 0;
        isReceiveTariff = false;
        invoice_id = 0;
        invoice_status = null;
        currentSession = null;
    }

    @Override
    protected void successReceivingData(EntityObject entity) {
        // All field reads and writes happen inside the posted runnable, so comparisons and updates
        // run on the UI thread after this method has already returned to _success.
        final ListenOrder listenOrder = (ListenOrder) entity;

        /**
         * Выполняем в ui потоке
         */
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(listenOrder.finished_date)) {
                    finished_date = listenOrder.finished_date;
                }

                // Example: stored id 7 with status "new". A response with id 7 and "new" is
                // ignored; id 7 with "paid", or id 8 with any status, is stored and reported.
                if (listenOrder.invoice != null) {
                    // Counts as changed when the id differs or no status is stored. For the same
                    // id, it counts as changed when the stored status does not equal the new one.
                    boolean isInvoiceChange = invoice_id == listenOrder.invoice.id && invoice_status != null ?
                            !invoice_status.equals(listenOrder.invoice.status) :
                            true;
                    if (isInvoiceChange) {
                        invoice_id = listenOrder.invoice.id;
                        invoice_status = listenOrder.invoice.status;

                        synchronized (listenerLock) {
                            if (getOnListenerParser() != null) {
                                getOnListenerParser().notifyChangeInvoice(ListenActiveOrderTask.this, listenOrder.invoice);
                            }
                        }
                    }
                }

                // There is no change check here: every response that carries a tariff is reported,
                // and isReceiveTariff makes later requests send 1.
                if (listenOrder.tariff != null) {
                    isReceiveTariff = true;

                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyTariff(ListenActiveOrderTask.this, listenOrder.tariff);
                        }
                    }
                }

                // Also reported on every response that has a session; the stored session feeds the
                // session params of the next request.
                if (listenOrder.taximeter != null && listenOrder.taximeter.session != null) {
                    currentSession = listenOrder.taximeter.session;

                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyTaximeterSession(ListenActiveOrderTask.this, listenOrder.taximeter);
                        }
                    }
                }

                // A move of more than 1e-8 in either coordinate counts, and then both are stored.
                // Example: preLat 55.0 and a response latitude of 55.00000002 trigger
                // notifyChangeDriverLocation.
                if (Math.abs(listenOrder.latitude - preLat) > 0.00000001d ||
                        Math.abs(listenOrder.longitude - preLng) > 0.00000001d) {

                    preLat = listenOrder.latitude;
                    preLng = listenOrder.longitude;

                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyChangeDriverLocation(ListenActiveOrderTask.this, listenOrder);
                        }
                    }
                }

                // The comparison ignores case, so "Accepted" after "accepted" is not reported.
                if (!listenOrder.status.equalsIgnoreCase(prevStatus)) {
                    prevStatus = listenOrder.status;

                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyChangeStatus(ListenActiveOrderTask.this, listenOrder);
                        }
                    }
                }
            }
        });
    }

    /**
     * The Double and Boolean arguments are unboxed into the fields. Fields and params are written
     * before super.startTask, which ignores the call on a running task, so they still replace the
     * stored values then. Seeding preInvoice keeps a first response with the same invoice id and
     * status from being reported.
     */
    public void startTask(int order_id, int driver_id, Double preLat, Double preLng, Boolean isTariff, Invoice preInvoice, OnListenerActiveOrder onListenerActiveOrder) {
        addDataParam("order_id", order_id);
        addDataParam("driver_id", driver_id);

        this.preLat = preLat;
        this.preLng = preLng;
        if (preInvoice != null) {
            this.invoice_id = preInvoice.id;
            this.invoice_status = preInvoice.status;
        }

        this.isReceiveTariff = isTariff;

        super.startTask(onListenerActiveOrder);
    }

    @Override
    protected String getAction() {
        return "listen-active-order";
    }

    @Override
    protected void preInitRequestParams() {
        // Status, position and tariff flag are always sent. The invoice pair goes only when the id
        // is above 0 and the status is non-empty; a zero id or empty status omits both.
        addDataParam("status", prevStatus);
        addDataParam("latitude", preLat);
        addDataParam("longitude", preLng);
        addDataParam("isReceiveTariff", isReceiveTariff ? 1 : 0);

        if (invoice_id > 0 && !TextUtils.isEmpty(invoice_status)) {
            addDataParam("invoice_id", invoice_id);
            addDataParam("invoice_status", invoice_status);
        }

        // Session values are added only after some response has carried a taximeter session.
        if (currentSession != null) {
            addDataParam("session_state", currentSession.state);
            addDataParam("total_price", currentSession.total_price);
            addDataParam("total_distance", currentSession.getTotalDistance());
            addDataParam("duration_stand", currentSession.duration_stand);
        }

        // Sent as true on every request.
        addDataParam("listen_session", true);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return ListenOrder.class;
    }

    @Override
    protected OnListenerActiveOrder getOnListenerParser() {
        // Returns null when the listener is not an OnListenerActiveOrder. All notifications in
        // this class are then skipped, while the base class error callbacks still reach the
        // listener.
        return super.getOnListenerParser() instanceof OnListenerActiveOrder ?
                (OnListenerActiveOrder)super.getOnListenerParser() : null;
    }

    /**
     * null until a response carries a non-empty finished_date.
     */
    public String getFinishedDate() {
        return finished_date;
    }
}
