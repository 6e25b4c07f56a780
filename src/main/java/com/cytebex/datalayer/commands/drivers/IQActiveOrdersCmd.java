/*
 * Requests either the active or the sleep order list. Both methods only set the callback protocol
 * and push their own action name with no data params, and getResponseClass returns
 * ParseActiveOrders for either action.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.ParseActiveOrders;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQActiveOrdersCmd extends IQWebService
{
    /**
     * Label constants; neither one is read anywhere in this class.
     */
    public static final String FETCH_ACTIVE = "FETCH_ACTIVE";
    public static final String FETCH_SLEEP  = "FETCH_SLEEP";

    public IQActiveOrdersCmd(Context context)
    {
        super(context);
    }

    public void    getActiveOrders(IQWebServiceProtocol protocol)
    {
        setProtocol(protocol);
        push("get-active-orders");
    }

    public void    getSleepOrders(IQWebServiceProtocol protocol)
    {
        setProtocol(protocol);
        push("get-sleep-orders");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return ParseActiveOrders.class;
    }
}
