/*
 * Static geometry helpers for GPS positions that share no state: a 3D distance, a point-in-polygon
 * test and a compass text for a bearing.
 */
package com.lanleza.taximeter.utils;

import android.location.Location;

import com.cytebex.map.routes.Point;

public class Utils {
    /**
     * Uses the haversine formula on a sphere of radius 6371 km, scaled to meters. The altitude
     * difference is then added as a vertical leg by Pythagoras, so the altitudes should be in
     * meters too.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2, double alt1, double alt2) {
        double earthRadius = 6371; //kilometers
        Double dLat = Math.toRadians((lat2-lat1));
        Double dLng = Math.toRadians((lng2-lng1));
        Double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c * 1000; // meters

        double altDist = alt1 - alt2;

        return Math.sqrt(Math.pow(dist, 2)+Math.pow(altDist, 2));
    }

    public static boolean pointInPolygon(Point[] A, Location P) {
        return pointInPolygon(A, P.getLatitude(), P.getLongitude());
    }

    /**
     * Ray-casting test: each polygon edge (from vertex j to vertex i) that straddles the given
     * longitude and crosses it at a latitude below lat flips the parity. An odd count of crossings
     * means inside. Point x is compared with latitude and y with longitude.
     */
    public static boolean pointInPolygon(Point[] A, double lat, double lng) {
        int N = A.length;
        boolean intersect = false;
        boolean oddNodes = false;
        for (int i=0, j=N-1; i<N; ++i) {
            // The strict "<" on one end and ">=" on the other counts a vertex shared by two edges
            // only once.
            if ((A[i].y()<lng && A[j].y()>=lng ||
                    A[j].y()<lng && A[i].y()>=lng) &&
                    (A[i].x() <= lat || A[j].x() <= lat)) {
                // Latitude of the edge at the given longitude, by linear interpolation between its
                // two ends.
                intersect = A[i].x() + (lng - A[i].y()) /
                    (A[j].y() - A[i].y()) * (A[j].x() - A[i].x()) < lat;
                oddNodes = oddNodes ^ intersect;
            }
            j=i;
        }

        return oddNodes;
    }

    public static String getBearingString(float integer) {
        // Splits the bearing into eight 45-degree sectors starting at north. For example, 100
        // gives sector 2 (east) with a deviation of 10.0. A negative bearing keeps its sign under
        // %, so no case matches and the direction text stays empty.
        float val = integer % 360;
        int dir = (int) val / 45;
        String s = "";
        switch (dir) {
            case 0:
                s = "Север";
                break;
            case 1:
                s = "Северо-восток";
                break;
            case 2:
                s = "Восток";
                break;
            case 3:
                s = "Юго-восток";
                break;
            case 4:
                s = "Юг";
                break;
            case 5:
                s = "Юго-запад";
                break;
            case 6:
                s = "Запад";
                break;
            case 7:
                s = "Северо-запад";
                break;
        }

        return String.format("Вы движетесь на: %s. Отклонение: %.1f", s, val % 45f);
    }
}
