/*
 * Asks the web service to accept an offer: acceptOffer sets the caller's protocol, adds the id as
 * offer_id and then pushes the accept-offer action.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQAcceptOfferCmd extends IQWebService {

    public IQAcceptOfferCmd(Context context) {
        super(context);
    }

    public void acceptOffer(final int offerId, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("offer_id", offerId);
        push("accept-offer");
    }

    /**
     * No response class is named for this action; null is returned whatever the argument.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
