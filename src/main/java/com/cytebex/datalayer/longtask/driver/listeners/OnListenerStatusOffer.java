/*
 * A single callback through which a ListenerStatusOfferTask gives its listener the ClientInfo
 * received for an accepted offer.
 */
package com.cytebex.datalayer.longtask.driver.listeners;

import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.driver.ListenerStatusOfferTask;

public interface OnListenerStatusOffer extends OnListenerParser{
	public void notifyAcceptedOffer(ListenerStatusOfferTask task, ClientInfo response);
}
