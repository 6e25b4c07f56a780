/*
 * Great-circle distance between coordinates by the spherical law of cosines, plus threshold checks
 * built on it. The angle in degrees times 60 gives nautical miles, and times 1.1515 gives statute
 * miles. That result is then scaled to the requested unit. Miles is returned unscaled because no
 * branch matches it.
 */
package com.lanleza.taximeter.utils;

import android.location.Location;

public class UtilsDistance {

    /**
     * Returns true only when the points are strictly farther apart than the allowance in meters. A
     * distance exactly equal to it gives false.
     */
    public static boolean isValidDistanceBetweenTwoPoint(Location src, Location dest, double meterallowable){
        return distance(src, dest, DistanceType.Meters) > meterallowable;
    }

    /**
     * The destination longitude is a float here, so it loses precision before the distance is
     * computed.
     */
    public static boolean isValidDistanceBetweenTwoPoint(double latSrc, double lngSrc, double latDest, float lngDest, double meterallowable){
        return distance(latSrc, lngSrc, latDest, lngDest, DistanceType.Meters) > meterallowable;
    }

    public static double distance(Location ptn1, Location ptn2, DistanceType distanceType) {
        return distance(ptn1.getLatitude(), ptn1.getLongitude(), ptn2.getLatitude(), ptn2.getLongitude(), distanceType);
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2, DistanceType distanceType) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);

        // For example, an angle of 1 degree becomes 60 * 1.1515 = 69.09 miles, or about 111.19 km.
        dist = (dist * 60) * 1.1515; // miles

        if (distanceType == DistanceType.Kilometers) {
            dist = dist * 1.609344; // I want km
        } else if (distanceType == DistanceType.NauticalMiles) {
            dist = dist * 0.8684;
        } else if (distanceType == DistanceType.Meters) {
            dist = dist * 1.609344 * 1000; // I want m
        }
        return (dist);
    }

    /**
     * This function converts decimal degrees to radians
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * This function converts radians to decimal degrees
     */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public enum DistanceType {
        Kilometers, Miles, NauticalMiles , Meters
    }
}
