/*
 * Queries the Places autocomplete method with an API key and parses its predictions into
 * AddressReference objects. Results are limited to the country stored in shared preferences and
 * can be biased by an optional location and radius.
 */
package com.cytebex.google.api.google.sync;

import android.content.Context;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.AddressReference;
import com.cytebex.google.api.models.Country;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAutoComplete extends GoogleApiRequest {

    /**
     * Completed in the constructor with the lower-cased country ISO code, e.g. "UA" gives
     * "country:ua".
     */
    public String components = "country:";
    private Double latitude;
    private Double longitude;
    private Double radius;

    public GoogleAutoComplete(Context context) {
        super(context);
        components += Country.getCountryBySharedPref(context).iso.toLowerCase();
        setMethod("/place/autocomplete");
        setRequiredApiKey(true);
        latitude = Double.NaN;
        longitude = Double.NaN;
        radius = Double.NaN;
    }

    public ArrayList<AddressReference> autocomplete(String input) throws GoogleResponseException, IOException {
        enableDebug("AUTOCOMPLETE", input);
        HashMap<String,String> paramHashMap = new HashMap<>();
        // URL-encoded as UTF-8, so a space becomes "+".
        paramHashMap.put("input",       URLEncoder.encode(input, "utf8"));
        // %7C is the percent-encoded "|", which separates the two type values.
        paramHashMap.put("types",       "establishment%7Cgeocode");
        paramHashMap.put("components",  components);

        // The location is sent only when both coordinates are set; a single set coordinate is
        // ignored.
        if( !Double.isNaN(latitude) && !Double.isNaN(longitude) ){
            paramHashMap.put("location", latitude+","+longitude);
        }

        if( !Double.isNaN(radius) ){
            // Floored to a whole number, e.g. 1500.7 is sent as "1500".
            paramHashMap.put("radius", String.valueOf((int) Math.floor(radius)));
        }

        String jsonResults = httpGetResponseToGoogleApi(paramHashMap);
        return parse( jsonResults );
    }

    /**
     * Status is checked before predictions are read. Malformed JSON is rethrown as
     * GoogleResponseException, and an OK response with no predictions yields an empty list.
     */
    protected ArrayList<AddressReference> parse(String jsonResults) throws GoogleResponseException {
        try {
            JSONObject body = new JSONObject(jsonResults);
            throwIfStatusNotEqualOk(body);

            JSONArray predictionsArray = body.getJSONArray("predictions");
            ArrayList<AddressReference> resultList = new ArrayList<AddressReference>(predictionsArray.length());

            for (int i = 0; i < predictionsArray.length(); i++) {
                JSONObject elementDataJsonObject = predictionsArray.getJSONObject(i);
                AddressReference responseElement = new AddressReference(elementDataJsonObject);
                resultList.add(responseElement);
            }
            return resultList;

        } catch (JSONException e) {
            throw new GoogleResponseException(e);
        }
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }
}
