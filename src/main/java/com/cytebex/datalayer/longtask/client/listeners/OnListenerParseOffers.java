/*
 * Callbacks that a ParseOffersLongTask uses to report offers: newly found ones, changed ones, and
 * deactivated ones. Deactivated offers arrive only as an int array rather than as Offer objects.
 */
package com.cytebex.datalayer.longtask.client.listeners;

import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.longtask.base.OnListenerParser;
import com.cytebex.datalayer.longtask.client.ParseOffersLongTask;

import java.util.ArrayList;

public interface OnListenerParseOffers extends OnListenerParser {
    void notifyNewOffers(ParseOffersLongTask parseOffersLongTask, ArrayList<Offer> offers);

    void notifyChangeOffers(ParseOffersLongTask parseOffersLongTask, ArrayList<Offer> offers);

    void notifyDeActivateOffers(ParseOffersLongTask parseOffersLongTask, int[] removedOffers);

}
