/*
 * Callbacks through which a ParserOrdersTask gives its listener parsed order updates: newly seen
 * orders, deactivated order ids with a list of individual orders, changed orders keyed by integer,
 * one individual order and its changes, and an accepted-offer response.
 */
package com.cytebex.datalayer.longtask.driver.listeners;

import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.ParseOrders;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.driver.ParserOrdersTask;

import java.util.ArrayList;
import java.util.HashMap;

public interface OnListenerParserOrders extends OnListenerParser{
	void notifyNewOrders(ParserOrdersTask task, ArrayList<Order> newOrders);
	/**
	 * The did and will deactivation callbacks take the same arguments; this interface does not fix
	 * which of them is called first.
	 */
	void didNotifyDeActivateOrders(ParserOrdersTask task, int[] deActivateOrders, ArrayList<Order> individualOrder);
	void willNotifyDeActivateOrders(ParserOrdersTask task, int[] deActivateOrders, ArrayList<Order> individualOrder);
	void notifyChangeOrders(ParserOrdersTask task, HashMap<Integer, Order> changeOrder);
	void notifyIndividualOrder(ParserOrdersTask task, Order individualOrder);
	void notifyChangeIndividualOrder(ParserOrdersTask task, Order individualOrder);
	void notifyAcceptedOffer(ParserOrdersTask task, ParseOrders response);
}
