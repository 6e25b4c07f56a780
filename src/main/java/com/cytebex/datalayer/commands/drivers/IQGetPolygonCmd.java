/*
 * Requests get-polygon for a named city and reads the reply as PolygonKml; the city string is the
 * only data param.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.PolygonKml;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQGetPolygonCmd extends IQWebService {
    public IQGetPolygonCmd(Context context) {
        super(context);
    }

    public void start(String city, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("city", city);

        // push comes last, after both the protocol and the city param are in place.
        push("get-polygon");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return PolygonKml.class;
    }
}
