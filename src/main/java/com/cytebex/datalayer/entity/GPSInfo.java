/*
 * Holds a latitude and longitude pair, parcelled as two doubles. equalData compares it with
 * another point within a fixed tolerance and logs each coordinate that differs.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GPSInfo extends EntityObject {

    public double latitude;
    public double longitude;
    /**
     * Tolerance of 1e-8 per coordinate, used by equalData.
     */
    public static final double E_MIN_DIFF = 0.00000001;

    public GPSInfo() {
        super();
    }

    public GPSInfo(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GPSInfo(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public GPSInfo createFromParcel(Parcel in) {
            return new GPSInfo(in);
        }

        public GPSInfo[] newArray(int size) {
            return new GPSInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        latitude = source.readDouble();
        longitude = source.readDouble();
    }

    /**
     * Throws ClassCastException if the argument is not a GPSInfo. Both axes are checked before
     * combining, so a point that differs in both gets two log lines. For latitude 50.0 vs
     * 50.000000005, the difference is 5e-9, below 1e-8, so the points count as equal.
     */
    @Override
    public boolean equalData(EntityObject containObject) {
        boolean isEqual;
        GPSInfo newGPSOrder = (GPSInfo) containObject;
        isEqual = Math.abs(newGPSOrder.latitude - latitude) < E_MIN_DIFF;
        if (!isEqual) {
            logComparing("latitude", newGPSOrder.latitude, latitude);
        }
        boolean longitudeEqual = Math.abs(newGPSOrder.longitude - longitude) < E_MIN_DIFF;
        if (!longitudeEqual) {
            logComparing("longitude", newGPSOrder.longitude, longitude);
        }
        isEqual = isEqual && longitudeEqual;
        return isEqual;
    }
}
