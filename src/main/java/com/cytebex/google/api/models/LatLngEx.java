/*
 * Plain coordinate holder that can travel in a Parcel, as AddressEx's geometry does; the two
 * doubles are written and read in the same order, latitude first.
 */
package com.cytebex.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude and longitude pair in degrees.
 */
public class LatLngEx implements Parcelable {
    private double latitude;
    private double longitude;

    public LatLngEx() {
    }

    public LatLngEx(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLngEx(Parcel parcel) {
        // Must read in writeToParcel's order; reading longitude first would swap the pair.
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    /**
     * Found by Parcel.readParcelable through the class loader that AddressEx passes in.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LatLngEx createFromParcel(Parcel parcel) {
            return new LatLngEx(parcel);
        }

        @Override
        public LatLngEx[] newArray(int i) {
            return new LatLngEx[i];
        }
    };
}
