/*
 * Long-running task that follows one order. It starts from the order's current status and
 * update_timestamp and sends both as request parameters. When a response has a non-empty status
 * that differs, ignoring case, from prevStatus, prevStatus is updated and notifyChangeStatus runs
 * on the UI thread. A changed update_timestamp triggers notifyChangeOrder when change_order is
 * present.
 */
package com.cytebex.datalayer.longtask.driver;

import android.content.Context;
import android.text.TextUtils;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.StatusOrder;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerStatusOrder;

public class ListenerStatusOrderTask extends LongTaskAbstract {

    public static final String ACTION = "listen-status-order";
    @Override
    protected String getAction() {
        return ACTION;
    }

    /**
     * The empty default means any non-empty first status counts as a change unless startTask seeds
     * it.
     */
    private String prevStatus = "";
    public String getPrevStatus() {
        return prevStatus;
    }
    public void setPrevStatus(String prevStatus) {
        this.prevStatus = prevStatus;
    }
    private long update_timestamp = 0;

    @Override
    protected OnListenerStatusOrder getOnListenerParser() {
        return super.getOnListenerParser() instanceof OnListenerStatusOrder ? (OnListenerStatusOrder) super.getOnListenerParser() : null;
    }

    public ListenerStatusOrderTask(Context context) {
        super(context);
    }


    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return StatusOrder.class;
    }

    @Override
    protected void preInitRequestParams() {
        // Both values come from fields that startTask seeds and successReceivingData updates.
        addDataParam("status", prevStatus);
        addDataParam("update_timestamp", update_timestamp);
    }

    public void startTask(Order order, OnListenerStatusOrder onListenerParser) {
        // Seeding from the order means the status it already has is not reported again as a
        // change.
        prevStatus = order.status;
        update_timestamp = order.update_timestamp;
        addDataParam("order_id", Long.valueOf(order.id));
        super.startTask(onListenerParser);
    }

    @Override
    protected void successReceivingData(EntityObject object) {
        final StatusOrder statusOrder = (StatusOrder) object;
        if (!TextUtils.isEmpty(statusOrder.status) && !prevStatus.equalsIgnoreCase(statusOrder.status)) {
            // Updated on the receiving thread before the UI callback runs, so the same status in
            // the next response is ignored.
            prevStatus = statusOrder.status;
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyChangeStatus(ListenerStatusOrderTask.this, statusOrder);
                        }
                        // Cancel is terminal: listening stops once the received status is
                        // "cancel", compared case-insensitively.
                        if(statusOrder.status.equalsIgnoreCase("cancel")){
                            stopTask();
                        }
                    }
                }
            });
        }

        // Any difference counts, not only a later time; for example, stored 100 and received 90
        // still triggers the callback.
        if (update_timestamp != statusOrder.update_timestamp) {
            update_timestamp = statusOrder.update_timestamp;
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is already recorded even when change_order is null, so that
                    // update is not reported later.
                    if (getOnListenerParser() != null && statusOrder.change_order != null) {
                        getOnListenerParser().notifyChangeOrder(ListenerStatusOrderTask.this, statusOrder.change_order);
                    }
                }
            });
        }
    }
}
