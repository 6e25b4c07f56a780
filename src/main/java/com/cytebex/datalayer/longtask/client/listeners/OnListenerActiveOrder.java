/*
 * Callbacks that an active-order listening task uses to report status and driver-location changes,
 * a taximeter session, a tariff value and invoice changes. Each callback receives the task that
 * raised it.
 */
package com.cytebex.datalayer.longtask.client.listeners;

import com.cytebex.datalayer.entity.Invoice;
import com.cytebex.datalayer.entity.ListenOrder;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.client.ListenActiveOrderTask;

public interface OnListenerActiveOrder extends OnListenerParser {
    void notifyChangeStatus(ListenActiveOrderTask parseOffersLongTask, ListenOrder statusOrder);

    void notifyChangeDriverLocation(ListenActiveOrderTask parseOffersLongTask, ListenOrder statusOrder);

    void notifyTaximeterSession(ListenActiveOrderTask parseOffersLongTask, ListenOrder.Taximeter statusOrder);

    void notifyTariff(ListenActiveOrderTask parseOffersLongTask, Double statusOrder);

    /**
     * This is the only callback that hands a boolean back to the task.
     */
    boolean notifyChangeInvoice(ListenActiveOrderTask parseOffersLongTask, Invoice change_invoice);
}
