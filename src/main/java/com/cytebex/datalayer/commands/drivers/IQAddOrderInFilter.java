/*
 * Sends add-order-in-filter with a single long order_id param, after setting the callback
 * protocol.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQAddOrderInFilter extends IQWebService
{
    public IQAddOrderInFilter(Context context)
    {
        super(context);
    }

    public void addOrderInFilter(long orderId, IQWebServiceProtocol protocol) {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        this.push("add-order-in-filter");
    }

    /**
     * Returning null names no entity class for the reply to this command.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
}
