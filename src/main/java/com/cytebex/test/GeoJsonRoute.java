/*
 * Builds a list of Android Location fixes, tagged with the given provider name, from a GeoJSON
 * route stored as a raw resource. parsing reads the resource text through getFileContentByResource
 * and readTextFile, takes the coordinates of the first feature's geometry, and turns each into a
 * fix with speed, accuracy and bearing filled in.
 */
package com.cytebex.test;

import android.content.Context;
import android.location.Location;

import com.cytebex.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonRoute {
    public static List<Location> parsing(Context context, String provider) throws IOException, JSONException {
        String fileContent = getFileContentByResource(context, R.raw.test_route_by);
        JSONArray coordinates = new JSONObject(fileContent).getJSONArray("features").getJSONObject(0).getJSONObject(
                "geometry").getJSONArray("coordinates");

        List<Location> ret = new ArrayList<Location>(coordinates.length());
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray lngLat = coordinates.getJSONArray(i);
            Location location = new Location(provider);
            // GeoJSON stores each coordinate as longitude then latitude, so latitude comes from
            // index 1.
            location.setLatitude(lngLat.getDouble(1));
            location.setLongitude(lngLat.getDouble(0));
            // Speed is set in km/h here: 0 for the first eleven points (indices 0 to 10), 21 after
            // that, and 0 again for the last point.
            location.setSpeed(i > 10 ? 21 : 0);
            location.setAccuracy(5);
            if (i > 0) {
                Location prev = ret.get(i - 1);
                // Bearing runs from the previous fix to this one, so the first fix has none.
                location.setBearing(prev.bearingTo(location));
            }
            if (i == coordinates.length() - 1) {
                location.setSpeed(0);
            }
            // Converts km/h to the metres per second that Location uses, so 21 becomes about 5.83.
            location.setSpeed(location.getSpeed() / 3.6f);
            ret.add(location);
        }
        return ret;
    }

    public static String getFileContentByResource(Context context, int id) throws IOException {
        InputStream inputStream = context.getResources().openRawResource(id);
        return readTextFile(inputStream);
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset. If an IOException occurs, reading stops and whatever was read so far is
     * returned.
     */
    public static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }
}
