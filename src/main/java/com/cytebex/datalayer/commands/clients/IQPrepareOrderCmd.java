/*
 * Asks the server to prepare an order, with DetailOrder named as the reply class. Two entry points
 * reach the same prepare-order action. One adds the start place, destination, waypoint list and
 * extra order info as separate parameters. The other parses a ready JSON string and sets it as the
 * whole parameter set.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.DetailOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.OrderAddInfo;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IQPrepareOrderCmd extends IQWebService {

    public IQPrepareOrderCmd(Context context) {
        super(context);
    }

    public void prepareOrder(Place pWhereFrom, Place pWhereTo, ArrayList<Place> pWayPoints, OrderAddInfo orderAddInfo,  IQWebServiceProtocol protocol) {
        addDataParam("where_from", pWhereFrom);
        addDataParam("where_to", pWhereTo);
        addDataParam("waypoints", pWayPoints);
        addDataParam("orderAddInfo", orderAddInfo);
        setProtocol(protocol);
        push("prepare-order");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return DetailOrder.class;
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw JSONException, which is caught and
     * printed. In that case neither setProtocol nor push runs, so the protocol gets no call from
     * this method.
     */
    public void prepareOrder(final String jsonObject, final IQWebServiceProtocol iqWebServiceProtocol) {
        try {
            JSONObject data = new JSONObject(jsonObject);
            setDataParams(data);
            setProtocol(iqWebServiceProtocol);
            push("prepare-order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
