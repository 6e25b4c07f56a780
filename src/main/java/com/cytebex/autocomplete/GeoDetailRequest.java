/*
 * Sends a detail query for a search term and a point through BaseRequest. In the blocking path it
 * post-processes each parsed GeoDetailEntity, moving a trailing house number in the street text
 * into the house field. fetchAsync passes the parameters straight to startAsyncTask without that
 * per-entity pass.
 */
package com.cytebex.autocomplete;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cytebex.autocomplete.core.BaseRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class GeoDetailRequest extends BaseRequest<GeoDetailEntity> {

    public GeoDetailRequest(Context context) {
        super(GeoDetailEntity.class, context);
    }

    public void fetchAsync(String term, Double[] points, Callback callback) {
        startAsyncTask(getNameValuePairs(term, points), callback);
    }

    public List<GeoDetailEntity> fetch(String term, Double[] points) throws IOException, JSONException {
        String response = httpPostRequest(getUrl(), getNameValuePairs(term, points));
        List<GeoDetailEntity> result = parseResult(response);
        for (GeoDetailEntity geoDetailEntity: result) {
            FixAddressHouse(geoDetailEntity);
        }
        return result;
    }

    /*
    * Moves a trailing house number from the street into the house field.
    * */
    public static void FixAddressHouse(GeoDetailEntity tag) {
        // tag.type must be non-null because contains is called on it; an entity whose house is
        // already set is left alone.
        if (tag.type.contains("address") &&
                TextUtils.isEmpty(tag.house) &&
                !TextUtils.isEmpty(tag.street)) {
            // split drops trailing empty strings, so a street made only of separators, such as ",
            // ", yields an empty array, which the length check skips.
            String[] parts = tag.street.split(", ");
            if (parts.length > 0) {
                String lastTest = parts[parts.length - 1];
                // Only the first character is tested, and only for ASCII 0 to 9. "Main St, 12"
                // gives house "12" and street "Main St", while "Main St, Block 4" is left
                // unchanged. A single part "12" leaves street as an empty string.
                char testFirstSymbolInNumberOfHouse = lastTest.charAt(0);
                boolean isDigit = testFirstSymbolInNumberOfHouse >= '0' && testFirstSymbolInNumberOfHouse <= '9';
                if (isDigit) {
                    tag.house = lastTest;
                    String[] parts1;
                    // Arrays.copyOf exists from API level 9; older levels drop the last element
                    // through a list instead, with the same result.
                    if (Build.VERSION.SDK_INT >= 9) {
                        parts1 = Arrays.copyOf(parts, parts.length - 1);
                    } else {
                        ArrayList<String> buf = new ArrayList<String>();
                        Collections.addAll(buf, parts);
                        buf.remove(buf.size() - 1);
                        parts1 = buf.toArray(new String[buf.size()]);
                    }

                    tag.street = TextUtils.join(", ", parts1);
                }
            }
        }
    }


    @NonNull
    private ArrayList<NameValuePair> getNameValuePairs(String term, Double[] points) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("what", term));
        nameValuePairs.add(new BasicNameValuePair("point[]", String.valueOf(points[0])));
        nameValuePairs.add(new BasicNameValuePair("point[]", String.valueOf(points[1])));

        return nameValuePairs;
    }

    @Override
    public String getApiMethodName() {
        return "autocomplete-detail";
    }
}
