/*
 * Builds the form parameters for an autocomplete query and sends them through the BaseRequest
 * methods, either asynchronously with a callback or as a blocking POST whose response is parsed
 * into AutocompleteEntity objects. Both entry points share getNameValuePairs, so they send
 * identical parameters.
 */
package com.cytebex.autocomplete;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cytebex.autocomplete.core.BaseRequest;
import com.cytebex.google.api.adapters.GeoCoderAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class AutocompleteRequest extends BaseRequest<AutocompleteEntity> {

    public AutocompleteRequest(Context context) {
        super(AutocompleteEntity.class, context);
    }

    public void fetchAsync(String term, Double[] points, GeoCoderAdapter.AddressComponents addressComponents, boolean isGlobalSearch, Callback callback) {
        startAsyncTask(getNameValuePairs(term, points, addressComponents, isGlobalSearch), callback);
    }

    /**
     * Runs the POST on the calling thread and then parses the body; IOException and JSONException
     * from either step reach the caller.
     */
    public List<AutocompleteEntity> fetch(String term, Double[] points, GeoCoderAdapter.AddressComponents addressComponents, boolean isGlobalSearch) throws IOException, JSONException {
        String response = httpPostRequest(getUrl(), getNameValuePairs(term, points, addressComponents, isGlobalSearch));
        return parseResult(response);
    }

    @NonNull
    private ArrayList<NameValuePair> getNameValuePairs(String term, Double[] points, GeoCoderAdapter.AddressComponents addressComponents, boolean isGlobalSearch) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("term", term));
        nameValuePairs.add(new BasicNameValuePair("point[]", String.valueOf(points[0])));
        nameValuePairs.add(new BasicNameValuePair("point[]", String.valueOf(points[1])));
        nameValuePairs.add(new BasicNameValuePair("is_global", String.valueOf(isGlobalSearch ? 1 : 0)));
        if (!TextUtils.isEmpty(addressComponents.getCountry())) {
            nameValuePairs.add(new BasicNameValuePair("address_components[country]", addressComponents.getCountry()));
        }
        if (!TextUtils.isEmpty(addressComponents.getArea())) {
            nameValuePairs.add(new BasicNameValuePair("address_components[administrative_area_level_1]", addressComponents.getArea()));
        }
        if (!TextUtils.isEmpty(addressComponents.getLocality())) {
            nameValuePairs.add(new BasicNameValuePair("address_components[locality]", addressComponents.getLocality()));
        }
        if (!TextUtils.isEmpty(addressComponents.getSubLocality())) {
            nameValuePairs.add(new BasicNameValuePair("address_components[sublocality]", addressComponents.getSubLocality()));
        }
        return nameValuePairs;
    }

    @Override
    public String getApiMethodName() {
        return "autocomplete";
    }
}
