/*
 * Sends the will-be-going action for one order: willBeGoing adds order_id, sets the protocol and
 * then pushes.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQWillBeGoingCmd extends IQWebService {

    public IQWillBeGoingCmd(Context context) {
        super(context);
    }

    public void willBeGoing(final int pOrderId, IQWebServiceProtocol protocol) {
        addDataParam("order_id", pOrderId);
        setProtocol(protocol);
        push("will-be-going");
    }

    /**
     * Null is returned for any argument, so the reply is mapped to no entity class.
     */
    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
