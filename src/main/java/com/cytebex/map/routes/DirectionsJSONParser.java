package com.cytebex.map.routes;

import java.util.ArrayList;

public class DirectionsJSONParser {

    /**
     * Decodes a Google encoded polyline: each value is a zigzag-encoded delta in 1e-5 degrees,
     * written in 5-bit chunks plus 63, latitude before longitude. For example "_p~iF~ps|U" gives
     * the point 38.5, -120.2.
     */
    public static ArrayList<Point> decodePoly(String encoded) {
        ArrayList<Point> poly = new ArrayList<Point>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new Point(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
