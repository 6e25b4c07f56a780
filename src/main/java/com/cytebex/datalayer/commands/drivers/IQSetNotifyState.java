/*
 * Sets an order's notify state through set-Notify-State, sending the order id, the state string
 * and an optional message id.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;
import android.text.TextUtils;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQSetNotifyState extends IQWebService {

    /**
     * Values for notifyState; setNotifyState doesn't check that one of them is used.
     */
    public static final String NOTIFY_FIFTEEN_MINUTES = "fifteen_minutes";
    public static final String NOTIFY_HALF_HOUR = "half_hour";
    public static final String NOTIFY_HOUR = "hour";

    public void setNotifyState(long orderId, String notifyState, String message_id,
                               IQWebServiceProtocol protocol){
        setProtocol(protocol);
        addDataParam("order_id", orderId);
        addDataParam("notify_state", notifyState);
        // TextUtils.isEmpty is true for null and for an empty string, so in both cases message_id
        // is left out; for example, a null message id sends only order_id and notify_state.
        if (!TextUtils.isEmpty(message_id)){
            addDataParam("message_id", message_id);
        }

        push("set-Notify-State");
    }

    public IQSetNotifyState(Context context) {
        super(context);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
}
