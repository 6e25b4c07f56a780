/*
 * Moves an order to the wait-payment state by pushing order-status-to-wait-payment with its order
 * id; no response class is named.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQOrderStatusToWaitPaymentCmd extends IQWebService
{
    public IQOrderStatusToWaitPaymentCmd(Context context)
    {
        super(context);
    }

    /**
     * Only the int order id is sent, with no payment amount or mode.
     */
    public void    orderStatusToWaitPayment(int orderId, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("order-status-to-wait-payment");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
