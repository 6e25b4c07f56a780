/*
 * Builds the accept-order request: acceptOrderId adds the order id and tariff as data params,
 * registers the callback protocol, then calls push with the action name, and getResponseClass
 * names OfferId as the type for the reply.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.OfferId;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQAcceptOrderCmd extends IQWebService
{
    public IQAcceptOrderCmd(Context context)
    {
        super(context);
    }

    public void    acceptOrderId(int orderId, float tariff, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        addDataParam("tariff", tariff);
        setProtocol(protocol);
        push("accept-order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return OfferId.class;
    }
}
