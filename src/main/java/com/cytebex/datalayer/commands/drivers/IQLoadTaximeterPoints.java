/*
 * Loads the taximeter points for one order id and reads the reply as TaximeterPoints.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.TaximeterPoints;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQLoadTaximeterPoints extends IQWebService
{
    public IQLoadTaximeterPoints(Context context)
    {
        super(context);
        // Points this instance at its own service address in the constructor, so the address is
        // already set before start pushes any request.
        setUrlWebService("http://service.example/api/");
    }

    public void start(long orderId, IQWebServiceProtocol protocol)
    {
        addDataParam("order_id", orderId);
        setProtocol(protocol);
        push("load-taximeter-points");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return TaximeterPoints.class;
    }
}
