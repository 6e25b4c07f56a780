/*
 * Continues an existing order: continueOrderAction sets the protocol, adds order_id and then
 * pushes continue-order.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQContinueOrderCmd extends IQWebService {

    public IQContinueOrderCmd(Context context) {
        super(context);
    }

    public void continueOrderAction(int orderId, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("order_id", orderId);
        push("continue-order");
    }

    /**
     * Null is returned for any argument, so no entity class is named for the reply.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
