/*
 * Packs delivery figures for a list of orders into one send-delivery-data request. Each
 * OrderDeliveryData becomes a seven-element row, and all the rows travel as one JSON array under
 * rows.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.OrderDeliveryData;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IQSendDeliveryDataCmd extends IQWebService {
    public IQSendDeliveryDataCmd(Context context) {
        super(context);
    }

    public void start(List<OrderDeliveryData> orderDeliveryDataList, IQWebServiceProtocol protocol) {
        final JSONArray rows = new JSONArray();
        for (OrderDeliveryData orderDeliveryData : orderDeliveryDataList) {
            try {
                // Row order is fixed: order id, delivery distance, delivery duration, driver
                // latitude and longitude, then client latitude and longitude. A row carries no
                // field names, so position alone tells its values apart.
                final JSONArray row = new JSONArray();
                row.put(orderDeliveryData.order_id);
                row.put(orderDeliveryData.delivery_distance);
                row.put(orderDeliveryData.delivery_duration);
                row.put(orderDeliveryData.driver_latitude);
                row.put(orderDeliveryData.driver_longitude);
                row.put(orderDeliveryData.client_latitude);
                row.put(orderDeliveryData.client_longitude);
                rows.put(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty list still pushes the request, with an empty rows array.
        addDataParam("rows", rows);
        setProtocol(protocol);
        push("send-delivery-data");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
}
