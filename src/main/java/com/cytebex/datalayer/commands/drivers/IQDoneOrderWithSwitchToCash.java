/*
 * Same request shape as the short form of IQDoneOrderCmd, with order_id only, but pushes
 * done-order-with-switch-to-cash-payment-mode; the reply is still read as DoneOrder.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.DoneOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQDoneOrderWithSwitchToCash extends IQWebService
{
    public IQDoneOrderWithSwitchToCash(Context context)
    {
        super(context);
    }

    /**
     * orderId is an int here, so ids beyond int range can't be passed in.
     */
    public void    doneOrder(int orderId, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("done-order-with-switch-to-cash-payment-mode");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return DoneOrder.class;
    }
}
