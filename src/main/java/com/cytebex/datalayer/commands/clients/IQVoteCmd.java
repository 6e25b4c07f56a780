/*
 * Rates an order's driver: voteToOrder adds order_id, driver_id, the mark and a review comment
 * under the vote action, and getResponseClass names Rating for the reply.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Rating;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQVoteCmd extends IQWebService {

    public IQVoteCmd(Context context) {
        super(context);
    }

    public void voteToOrder(int orderId, int driverId, float rating, String comment, IQWebServiceProtocol protocol) {
        addDataParam("order_id", orderId);
        addDataParam("driver_id", driverId);
        // The float mark is added as text from String.valueOf: 4.5f becomes "4.5" and 5f becomes
        // "5.0".
        addDataParam("mark", String.valueOf(rating));
        addDataParam("client_review", comment);
        setProtocol(protocol);
        push("vote");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return Rating.class;
    }
}
