/*
 * Callbacks a ListenerStatusOrderTask uses to report either an updated Order or a StatusOrder to
 * its listener; both callbacks take the calling task as their first argument.
 */
package com.cytebex.datalayer.longtask.driver.listeners;

import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.StatusOrder;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.driver.ListenerStatusOrderTask;

public interface OnListenerStatusOrder extends OnListenerParser {
	public void notifyChangeOrder(ListenerStatusOrderTask task, Order order);
	
	public void notifyChangeStatus(ListenerStatusOrderTask task, StatusOrder order);
}
