/*
 * Sends notify-Arrived-Time with the order id and an arrival time, both ints, and names no
 * response class for the reply.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQNotifyArrivedTime extends IQWebService {
    /**
     * arrivedTime is passed through unchanged; nothing here converts its unit.
     */
    public void start(int orderId, int arrivedTime, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("order_id", orderId);
        addDataParam("arrived_time", arrivedTime);
        push("notify-Arrived-Time");
    }

    public IQNotifyArrivedTime(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
}
