/*
 * Parcelable city record with id, name, admin area and coordinates, which can also be turned into
 * an Android Location. The coordinates default to -360, which lies outside both the latitude and
 * longitude ranges.
 */
package com.cytebex.google.api.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class Locality implements Parcelable {
    public int id;
    public String name;
    public String adminArea;
    public double latitude = -360;
    public double longitude = -360;

    public Locality() {
    }

    public Locality(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parcel carries name, admin area and coordinates in that order, and readFromParcel
        // reads them back in the same order. The id is not included, so an unparcelled Locality
        // has id 0.
        parcel.writeString(name);
        parcel.writeString(adminArea);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    private void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        adminArea = parcel.readString();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Locality createFromParcel(Parcel parcel) {
            return new Locality(parcel);
        }

        @Override
        public Locality[] newArray(int i) {
            return new Locality[i];
        }
    };

    public Location getCapitalLocation() {
        // Uses the provider name "gps" and copies the coordinates as they are, including the -360
        // defaults when they were never set.
        Location location = new Location("gps");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

}
