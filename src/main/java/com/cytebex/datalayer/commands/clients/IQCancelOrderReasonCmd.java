/*
 * Cancels an order with a free-text reason: cancelOrderWithNotice sets the protocol, adds order_id
 * and reason, and then pushes the cancel-order action.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQCancelOrderReasonCmd extends IQWebService {

    public IQCancelOrderReasonCmd(Context context) {
        super(context);
    }


    /**
     * The noticeCancer text is added as the reason parameter as given.
     */
    public void cancelOrderWithNotice(int orderId, String noticeCancer, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("order_id", orderId);
        addDataParam("reason", noticeCancer);
        push("cancel-order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
