/*
 * Marks an order done through the done-order action in a short or a long form, and reads the reply
 * as DoneOrder.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.DoneOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQDoneOrderCmd extends IQWebService
{
    public IQDoneOrderCmd(Context context)
    {
        super(context);
    }

    /**
     * Short form: sends only order_id and leaves out both duration params.
     */
    public void doneOrder(int orderId, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("done-order");
    }

    /**
     * Long form adds duration_inside and duration_outside next to order_id; the action and the
     * response type are the same as in the short form.
     */
    public void doneOrder(int orderId, int durationInside, int durationOutside, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        addDataParam("duration_inside", durationInside);
        addDataParam("duration_outside", durationOutside);
        setProtocol(protocol);
        push("done-order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return DoneOrder.class;
    }
}
