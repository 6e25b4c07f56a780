/*
 * Pushes remove-offer keyed by offer_id rather than order_id, after setting the callback protocol;
 * the reply has no response class.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQRemoveOfferCmd extends IQWebService
{
    public IQRemoveOfferCmd(Context context)
    {
        super(context);
    }

    public void    removeOffer(int offerId, IQWebServiceProtocol protocol)
    {
        // offerId goes out as the only data param.
        addDataParam("offer_id", offerId);
        setProtocol(protocol);
        push("remove-offer");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
