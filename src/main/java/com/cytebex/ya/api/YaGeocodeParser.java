/*
 * Converts one GeoObject from a Yandex geocoder JSON response into an AddressEx. parsePlace wraps
 * the object in a parser and fills each address field through private getters. Most getters search
 * the whole object tree for the first leaf stored under a key name. The formatted address and the
 * kind are read by fixed dotted paths instead. The kind is renamed to type names such as
 * street_address and route, and the position is read from the space-separated Point.pos string.
 */
package com.cytebex.ya.api;

import android.text.TextUtils;

import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.LatLngEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YaGeocodeParser {

    protected JSONObject jsonObject;

    public YaGeocodeParser(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * A JSONException from getGeometry, raised when Point or pos is missing, passes to the caller.
     * The search-based getters return null for absent keys instead. Establishment is set only when
     * found.
     */
    public static AddressEx parsePlace(JSONObject jsonObject) throws JSONException {
        AddressEx object = new AddressEx();
        YaGeocodeParser g = new YaGeocodeParser(jsonObject);
        object.setFormattedAddress(g.getFormattedAddress());
        object.setCountry(g.getCountry());
        object.setAdminArea(g.getAdminArea());
        object.setSubAdminArea(g.getSubAdminArea());
        object.setISOcountryCode(g.getISOCountryCode());
        object.setLocality(g.getLocality());
        object.setSubLocality(g.getSubLocality());
        object.setRoute(g.getRoute());
        object.setStreetNumber(g.getStreetNumber());
        object.setGeometry(g.getGeometry());
        object.setTypes(g.getTypes());
        String establishment = g.getEstablishment();
        if (establishment != null) {
            object.setEstablishment(establishment);
        }
        return object;
    }

    private String getAdminArea() {
        return processParsedObject(jsonObject, "AdministrativeAreaName");
    }

    private String getSubAdminArea() {
        return processParsedObject(jsonObject, "SubAdministrativeAreaName");
    }

    private String getEstablishment() {
        return processParsedObject(jsonObject, "PremiseName");
    }

    /**
     * The establishment type is added first when a PremiseName exists, then the kind, renamed
     * where a mapping exists. For example, kind house with a premise name gives [establishment,
     * street_address], while an unmapped kind such as province is added unchanged.
     */
    private List<String> getTypes() {
        String yaType = getJsonObjectByPath("metaDataProperty.GeocoderMetaData.kind", jsonObject);
        List<String> types = new ArrayList<String>();
        if (getEstablishment() != null) {
            types.add("establishment");
        }
        if (yaType != null) {
            if (yaType.equals("house")) {
                yaType = "street_address";
            } else if (yaType.equals("street")) {
                yaType = "route";
            } else if (yaType.equals("metro")) {
                yaType = "subway_station";
            } else if (yaType.equals("district")) {
                yaType = "political";
            } else if (yaType.equals("locality")) {
                yaType = "political";
            }
            types.add(yaType);
        }
        return types;
    }

    private LatLngEx getGeometry() throws JSONException {
        // pos holds longitude then latitude separated by whitespace, so "37.61 55.75" gives
        // latitude 55.75 and longitude 37.61.
        String[] parts = jsonObject.getJSONObject("Point").getString("pos").split("\\s+");
        double longitude = Double.valueOf(parts[0]);
        double latitude = Double.valueOf(parts[1]);
        return new LatLngEx(latitude, longitude);
    }

    private String getStreetNumber() {
        return processParsedObject(jsonObject, "PremiseNumber");
    }

    private String getRoute() {
        return processParsedObject(jsonObject, "ThoroughfareName");
    }

    private String getLocality() {
        return processParsedObject(jsonObject, "LocalityName");
    }

    private String getSubLocality() {
        return processParsedObject(jsonObject, "DependentLocalityName");
    }

    private String getCountry() {
        return processParsedObject(jsonObject, "CountryName");
    }

    private String getISOCountryCode() {
        return processParsedObject(jsonObject, "CountryNameCode");
    }

    public String getFormattedAddress() {
        return getJsonObjectByPath("metaDataProperty.GeocoderMetaData.text", jsonObject);
    }

    static String getJsonObjectByPath(String path, JSONObject jsonObject) {
        return getJsonObjectByPath(null, path, jsonObject);
    }

    /**
     * A non-empty namespace is put in front of the path. The path is split on dots, every segment
     * except the last is walked as a nested object, and the last segment's value is returned cast
     * to String. For a.b.c, the loop steps into a and then b, then reads c.
     */
    static String getJsonObjectByPath(String namespace, String path, JSONObject jsonObject) {
        if (!TextUtils.isEmpty(namespace)) {
            path = namespace + "." + path;
        }
        String[] paths = path.split("\\.");
        JSONObject _jsonObject = jsonObject.optJSONObject(paths[0]);
        for (int i = 1; i < paths.length - 1; i++) {
            _jsonObject = _jsonObject.optJSONObject(paths[i]);
        }
        return (String) _jsonObject.opt(paths[paths.length - 1]);
    }

    /**
     * Starts the search at the root with no current key, so a root that is itself a plain value
     * never matches.
     */
    static String processParsedObject(Object object, String searchKey) {
        return (String) processParsedObject(object, searchKey, null, 0, null);
    }

    // Depth-first search for the first value stored under searchKey (case-insensitive).
    static Object processParsedObject(Object object, String searchKey, String currentKey, int depth, Object parent) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            // Keys are visited in the JSONObject's iteration order, so when the key name occurs
            // several times, the first one reached in that order wins.
            for (Iterator<?> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                Object child = jsonObject.opt(key);
                Object object2 = processParsedObject(child, searchKey, key, depth + 1, object);
                if (object2 != null)
                    return object2;
            }

        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                Object child = jsonArray.opt(i);
                Object object2 = processParsedObject(child, searchKey, null, depth + 1, object);
                if (object2 != null)
                    return object2;
            }
        } else {
            // Only leaf values can match. A key whose value is an object or array is searched
            // inside rather than returned. Leaves inside arrays carry no key, so they never match
            // directly.
            if (currentKey != null && searchKey.equalsIgnoreCase(currentKey))
                return object;
        }
        return null;
    }
}
