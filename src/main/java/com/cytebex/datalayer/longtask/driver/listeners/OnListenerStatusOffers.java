/*
 * A single callback through which a ListenerStatusOffersTask gives its listener the StatusOffers
 * response for an accepted offer.
 */
package com.cytebex.datalayer.longtask.driver.listeners;

import com.cytebex.datalayer.entity.StatusOffers;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.driver.ListenerStatusOffersTask;

public interface OnListenerStatusOffers extends OnListenerParser {
	public void notifyAcceptedOffer(ListenerStatusOffersTask task, StatusOffers response);
}
