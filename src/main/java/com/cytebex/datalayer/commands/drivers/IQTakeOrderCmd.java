/*
 * Pushes take-Order for one order id and reads the reply as TakeOrder.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.TakeOrder;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQTakeOrderCmd extends IQWebService {
    public IQTakeOrderCmd(Context context) {
        super(context);
    }

    /**
     * orderId is a boxed Integer here, unlike the int and long ids that the other commands take.
     */
    public void start(Integer orderId, IQWebServiceProtocol protocol) {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("take-Order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return TakeOrder.class;
    }
}
