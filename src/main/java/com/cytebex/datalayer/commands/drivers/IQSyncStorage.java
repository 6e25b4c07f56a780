/*
 * Sends synchronize-Orders with a JSON object of order ids under orders and reads the reply as
 * SyncOrderResponse.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.SyncOrderResponse;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import org.json.JSONObject;

public class IQSyncStorage extends IQWebService {
    public IQSyncStorage(Context context) {
        super(context);
    }

    public void startSync(JSONObject indexesOrderIds, IQWebServiceProtocol protocol)
    {

        setProtocol(protocol);
        // The object goes in as one param, as given; this class doesn't build it or check its
        // keys.
        addDataParam("orders", indexesOrderIds);
        push("synchronize-Orders");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return SyncOrderResponse.class;
    }
}
