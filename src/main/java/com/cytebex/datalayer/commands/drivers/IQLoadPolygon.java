/*
 * Pushes get-Polygon-For-City with no data params and reads the reply as IQPolygonResponse; unlike
 * IQGetPolygonCmd, it passes no city.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.IQPolygonResponse;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQLoadPolygon extends IQWebService {
    public IQLoadPolygon(Context context) {
        super(context);
    }

    public void start(IQWebServiceProtocol protocol) {
        setProtocol(protocol);

        push("get-Polygon-For-City");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return IQPolygonResponse.class;
    }
}
