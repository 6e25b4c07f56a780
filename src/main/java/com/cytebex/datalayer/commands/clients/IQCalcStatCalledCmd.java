/*
 * Reports a calc-stat-called event for one order by adding order_id and pushing that action name.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;

public class IQCalcStatCalledCmd extends IQWebService {
    public IQCalcStatCalledCmd(Context context) {
        super(context);
    }

    /**
     * No protocol is set here; start takes only the order id.
     */
    public void start(final int orderId) {

        addDataParam("order_id", orderId);
        push("calc-stat-called");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
