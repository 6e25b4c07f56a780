/*
 * Reports the device position through the gps-update action in three forms: one that takes an
 * Android Location, and two deprecated ones that take raw values or a batch of points for an
 * order. Each form fills its data params, sets the callback protocol and then pushes, and no
 * response class is named.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class IQGpsUpdateCmd extends IQWebService {
    public IQGpsUpdateCmd(Context context) {
        super(context);
    }

    public void update(Location location, IQWebServiceProtocol protocol) {
        // All values are sent as strings; getTime is the fix time in epoch milliseconds, and
        // getSpeed is in metres per second.
        addDataParam("latitude", String.valueOf(location.getLatitude()));
        addDataParam("longitude", String.valueOf(location.getLongitude()));
        addDataParam("speed", String.valueOf(location.getSpeed()));
        addDataParam("timestamp", String.valueOf(location.getTime()));
        // getElapsedRealtimeNanos exists only from API 17, so older devices leave out elapsed.
        if (Build.VERSION.SDK_INT >= 17) {
            addDataParam("elapsed", String.valueOf(location.getElapsedRealtimeNanos()));
        }
        setProtocol(protocol);
        push("gps-update");
    }

    /**
     * this methodi must deprecated
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void update(long activeOrderId, Double latitude, Double longitude, Float speed, IQWebServiceProtocol protocol) {
        // An id of 0 leaves the order_id param out entirely.
        if (activeOrderId != 0)
            addDataParam("order_id", activeOrderId);
        // A null Double or Float is sent as the text null rather than being rejected.
        addDataParam("latitude", String.valueOf(latitude));
        addDataParam("longitude", String.valueOf(longitude));
        addDataParam("speed", String.valueOf(speed));
        setProtocol(protocol);
        push("gps-update");
    }

    /**
     * this methodi must deprecated
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void update(int orderId, ArrayList<Location> bundle, IQWebServiceProtocol protocol) {
        // Each location becomes a latitude, longitude, speed triple, and the triples are kept in
        // list order inside points.
        JSONArray jsonPointArray = new JSONArray();
        for (Location loc : bundle) {
            JSONArray jsonObject = new JSONArray();
            try {
                jsonObject.put(loc.getLatitude());
                jsonObject.put(loc.getLongitude());
                jsonObject.put(loc.getSpeed());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonPointArray.put(jsonObject);
        }

        // The last point also fills the flat params; an empty bundle makes get(-1) throw
        // IndexOutOfBoundsException.
        Location last = bundle.get(bundle.size() - 1);
        addDataParam("latitude", String.valueOf(last.getLatitude()));
        addDataParam("longitude", String.valueOf(last.getLongitude()));
        addDataParam("speed", String.valueOf(last.getSpeed()));

        addDataParam("order_id", orderId);
        addDataParam("points", jsonPointArray);
        setProtocol(protocol);
        push("gps-update");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
}
