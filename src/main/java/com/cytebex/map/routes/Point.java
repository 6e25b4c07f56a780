package com.cytebex.map.routes;

/**
 * A route or polygon vertex in degrees. x() is the latitude and y() the longitude.
 */
public class Point {
    public double mLatitude;
    public double mLongitude;

    public Point(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double lat() {
        return mLatitude;
    }

    public double lng() {
        return mLongitude;
    }

    public double x() {
        return mLatitude;
    }

    public double y() {
        return mLongitude;
    }
}
