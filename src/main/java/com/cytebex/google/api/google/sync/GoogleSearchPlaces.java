/*
 * Finds places within a fixed radius of a point through the nearby-search endpoint and turns each
 * non-political result into an AddressNearest. The Location overload unpacks the coordinates into
 * the double overload, which sends location and radius with an API key required; parse then
 * converts the JSON results into a list in response order.
 */
package com.cytebex.google.api.google.sync;

import android.content.Context;
import android.location.Location;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.AddressNearest;
import com.cytebex.google.api.models.LatLngEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSearchPlaces extends GoogleApiRequest {

    /**
     * Package-private per-instance value, sent as a string, so the default becomes "500" in the
     * request; same-package code can change it before calling.
     */
    int radius = 500; // 500 meter

    public GoogleSearchPlaces(Context con) {
        super(con);
        this.setRequiredApiKey(true);
        this.setMethod("/place/nearbysearch");
    }

    public List<AddressNearest> getNearPlacesFromLocation(Location location) throws IOException, JSONException, GoogleResponseException {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        return getNearPlacesFromLocation(lat, lng);
    }

    public List<AddressNearest> getNearPlacesFromLocation(double lat, double lng) throws IOException, GoogleResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        // Same "lat,lng" formatting as elsewhere, using Java's default double-to-string
        // conversion.
        params.put("location", lat + "," + lng);
        params.put("radius", String.valueOf(radius));

        String request = httpGetResponseToGoogleApi(params);
        return parse(request);
    }

    private List<AddressNearest> parse(String request) throws GoogleResponseException {
        try {
            JSONObject response = new JSONObject(request);
            JSONObject jsonObj;
            // results is read before the status check, so a response without results fails as a
            // JSONException wrapped in GoogleResponseException rather than with the status error.
            JSONArray places = response.getJSONArray("results");
            throwIfStatusNotEqualOk(response);

            List<AddressNearest> addresses = new ArrayList<>();
            for (int place_id = 0; place_id < places.length(); place_id++) {
                jsonObj = places.getJSONObject(place_id);

                AddressNearest place = new AddressNearest();
                // Types are set before isPolitical is checked, and political entries are left out
                // of the returned list.
                place.setTypesJson(jsonObj.getJSONArray("types"));
                if(!place.isPolitical()) {
                    // vicinity is preferred, formatted_address is the fallback, and the value
                    // stays null when neither key is present; name, geometry and reference are
                    // required, so an entry missing any of them fails the whole parse.
                    String vicinity = null;
                    if(jsonObj.has("vicinity")) {
                        vicinity = jsonObj.getString("vicinity");
                    } else if (jsonObj.has("formatted_address")) {
                        vicinity = jsonObj.getString("formatted_address");
                    }
                    String name = jsonObj.getString("name");
                    LatLngEx geometry = new LatLngEx();
                    geometry.setLatitude(jsonObj.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                    geometry.setLongitude(jsonObj.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

                    place.setGeometry(geometry);
                    place.setName(name);
                    place.setVicinity(vicinity);
                    place.setReference( jsonObj.getString("reference"));
                    addresses.add(place);
                }
            }

            // If the status check passes, an empty results array gives an empty list.
            return addresses;
        } catch (JSONException ex) {
            throw new GoogleResponseException(ex);
        }
    }
}
