/*
 * Sends forward and reverse geocoding requests to the Yandex geocoder and turns the JSON reply
 * into a list of AddressEx. Both public calls build a URL-encoded geocode parameter.
 * httpRequestToYandexGeocoder adds the fixed format, language and coordinate-order parameters and
 * performs the GET through the inherited httpGetRequestWithParams. parse checks the found count
 * before parsing each feature member.
 */
package com.cytebex.ya.api;

import android.content.Context;

import com.cytebex.google.api.google.base.HttpCachebleRequest;
import com.cytebex.google.api.models.AddressEx;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YaGeocoder extends HttpCachebleRequest {

    protected static String YANDEX_GEOCODER_URL = "https://geocode-maps.yandex.ru/1.x/";
    protected static String FORMAT = "json";
    protected static String LANGUAGE = "ru_RU";

    public YaGeocoder(Context context) {
        super(context);
    }

    public List<AddressEx> geocode(String addressQuery) throws Exception {
        HashMap<String, String> addParams = new HashMap<String, String>();
        addParams.put("geocode", URLEncoder.encode(addressQuery, "utf8"));
        return parse(httpRequestToYandexGeocoder(addParams));
    }

    public List<AddressEx> reverseGeocode(double latitude, double longitude) throws Exception {
        HashMap<String, String> addParams = new HashMap<String, String>();
        // The query is longitude then latitude. %f follows the default locale and may use a comma
        // as the decimal mark, so commas become dots: "37,617600 55,755800" becomes "37.617600
        // 55.755800".
        String geocode = String.format("%f %f", longitude, latitude);
        addParams.put("geocode", URLEncoder.encode(geocode.replace(",", "."), "utf8"));
        return parse(httpRequestToYandexGeocoder(addParams));
    }

    protected String httpRequestToYandexGeocoder(HashMap<String, String> params) throws IOException {
        params.put("format", FORMAT);
        params.put("language", LANGUAGE);
        // sco is set to longlat, the same longitude-first order that reverseGeocode writes.
        params.put("sco", "longlat");
        return httpGetRequestWithParams(YANDEX_GEOCODER_URL, params);
    }

    protected List<AddressEx> parse(String jsonResponse) throws YaGeocoderException {
        ArrayList<AddressEx> list = new ArrayList<AddressEx>();

        try {
            JSONObject object = new JSONObject(jsonResponse);
            String result = YaGeocodeParser.getJsonObjectByPath(
                    "response.GeoObjectCollection.metaDataProperty.GeocoderResponseMetaData.found", object);
            // A zero count is reported as ZERO_RESULTS rather than as an empty list. A non-numeric
            // count throws NumberFormatException, which this catch does not handle.
            Integer found = Integer.parseInt(result);
            if (found == 0) {
                throw new YaGeocoderException(YaGeocoderException.ZERO_RESULTS);
            }
            JSONArray places = object.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray(
                    "featureMember");
            for (int i = 0; i < places.length(); i++) {
                list.add(YaGeocodeParser.parsePlace(places.getJSONObject(i).getJSONObject("GeoObject")));
            }
            return list;
        } catch (JSONException e) {
            throw new YaGeocoderException(YaGeocoderException.ERROR_PARSING);
        }
    }
}
