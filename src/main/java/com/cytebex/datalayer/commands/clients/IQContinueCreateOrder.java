/*
 * Continues creating an order, optionally with an extra tariff, by adding order_id, and add_tariff
 * when it is positive, under the continue-Create-Order action.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQContinueCreateOrder extends IQWebService {

    public IQContinueCreateOrder(Context context) {
        super(context);
    }

    public void start(Integer orderId, Integer addTariff, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("order_id", orderId);
        // addTariff is unboxed here, so null throws NullPointerException. Zero or a negative value
        // leaves add_tariff out: 0 adds only order_id, while 3 adds both parameters.
        if(addTariff > 0) addDataParam("add_tariff", addTariff);
        push("continue-Create-Order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
