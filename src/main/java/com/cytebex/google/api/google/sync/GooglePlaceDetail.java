/*
 * Looks up place details for a stored reference, builds an AddressEx from the result, and corrects
 * its street number when the queried one differs. details sends the reference with memory, custom
 * disk and native disk caching enabled and an API key required. parse checks the status and reads
 * the result object. fixAddressStreetNumberByYaGeocoder overwrites the street number and, only
 * when a second geocoder returns that same number, the coordinates too.
 */
package com.cytebex.google.api.google.sync;

import android.content.Context;
import android.text.TextUtils;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.AddressReference;
import com.cytebex.ya.api.YaGeocoder;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaceDetail extends GoogleApiRequest {
    boolean IS_USE_SQL_STORAGE = true;

    public GooglePlaceDetail(Context con) {
        super(con);
        this.setMethod("/place/details");
        this.setEnableMemoryCache(true);
        this.setEnableCustomDiskCache(true);
        this.setEnableNativeDiskCache(true);
        this.setRequiredApiKey(true);
    }

    public AddressEx details(AddressReference addressReference) throws GoogleResponseException, IOException {
        HashMap<String, String> result = new HashMap<>();
        result.put("reference", addressReference.getReference());

        String jsonString = httpGetResponseToGoogleApi(result);
        return parse(jsonString, addressReference);
    }

    /**
     * The street-number correction runs inside the try, so a JSONException it raises is also
     * reported as GoogleResponseException.
     */
    public AddressEx parse(String jsonString, AddressReference queryAddressRef) throws GoogleResponseException {
        AddressEx place = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            throwIfStatusNotEqualOk(jsonObj);
            JSONObject jsonPlace = jsonObj.getJSONObject("result");
            place = new AddressEx(jsonPlace);
            fixAddressStreetNumberByYaGeocoder(getContext(), place, queryAddressRef);
        } catch (JSONException ex) {
            throw new GoogleResponseException("Cannot process JSON results");
        }
        return place;
    }

    /**
     * Returns early when no street number was queried or when it equals the place's number
     * ignoring case. Otherwise the queried number is kept even if geocoding fails, and the
     * coordinates are replaced only when the first geocoder result carries the same number.
     * Geocoder errors, including an empty result list, are printed and swallowed.
     */
    public static void fixAddressStreetNumberByYaGeocoder(Context context, AddressEx place, AddressReference queryAddressRef) throws JSONException {
        String queryStreetNumber = queryAddressRef.getStreetNumber();

        if(queryStreetNumber == null || queryStreetNumber.equalsIgnoreCase(place.getStreetNumber())) {
            return;
        }
        place.setStreetNumber(queryStreetNumber);
        // The description is taken after the number is set, so the geocoder query includes the
        // queried number.
        String queryPlaceToYa = place.description();
        YaGeocoder yandexGeocoder = new YaGeocoder(context);
        try {
            AddressEx fixPlace = (AddressEx) yandexGeocoder.geocode(queryPlaceToYa).get(0);
            if(!TextUtils.isEmpty(fixPlace.getStreetNumber()) && fixPlace.getStreetNumber().equalsIgnoreCase(queryStreetNumber)) {
                place.setGeometry(fixPlace.getGeometry());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
