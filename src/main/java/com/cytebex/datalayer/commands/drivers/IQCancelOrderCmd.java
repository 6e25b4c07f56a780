/*
 * Sends cancel-order carrying the order id and a reason string; the protocol is registered before
 * push is called, and no response class is named.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQCancelOrderCmd extends IQWebService
{
    public IQCancelOrderCmd(Context context)
    {
        super(context);
    }

    public void    cancelOrderWithNotice(long orderId, String whyCancel, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        // whyCancel is passed as the reason param unchanged, with no check on its value.
        addDataParam("reason", whyCancel);
        setProtocol(protocol);
        push("cancel-order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
