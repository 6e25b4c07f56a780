/*
 * Pushes notify-accepted with the order id as its only data param, after setting the callback
 * protocol.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQNotifyAcceptedCmd extends IQWebService
{
    public IQNotifyAcceptedCmd(Context context)
    {
        super(context);
    }

    public void sendNotify(int orderId, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("notify-accepted");
    }

    /**
     * Returning null names no entity type for the reply.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
