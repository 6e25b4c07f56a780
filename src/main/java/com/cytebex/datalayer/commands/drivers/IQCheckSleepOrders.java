/*
 * Sends check-Sleep-Orders with the given JSON array of order ids under orders, and reads the
 * reply as ParseActiveOrders, the same type IQActiveOrdersCmd uses.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.ParseActiveOrders;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import org.json.JSONArray;

public class IQCheckSleepOrders extends IQWebService
{
    public IQCheckSleepOrders(Context context)
    {
        super(context);
    }

    public void start(JSONArray orderIds, IQWebServiceProtocol protocol)
    {
        setProtocol(protocol);
        // The array is handed over as is; an empty array is still sent.
        addDataParam("orders", orderIds);
        push("check-Sleep-Orders");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return ParseActiveOrders.class;
    }
}
