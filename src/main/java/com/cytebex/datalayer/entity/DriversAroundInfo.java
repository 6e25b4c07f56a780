/*
 * Carries a snapshot of nearby drivers: the full list, the drivers whose location changed, the
 * drivers whose status changed, a status counter and an int array. The three lists are parcelled
 * as Parcelable arrays and rebuilt with EntityObject.readArrayList. The counter and the int array
 * follow them, in the same order on write and read.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DriversAroundInfo extends EntityObject {

    public ArrayList<ShortDriverInfo> data;
    public ArrayList<ShortDriverInfo> change_location_drivers;
    public ArrayList<ShortDriverInfo> change_status_drivers;
    public StatusCounter status_count;
    public int[] deactive_drivers;

    public DriversAroundInfo() {
        super();
    }

    public DriversAroundInfo(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public DriversAroundInfo createFromParcel(Parcel in) {
            return new DriversAroundInfo(in);
        }

        public DriversAroundInfo[] newArray(int size) {
            return new DriversAroundInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is replaced with an empty one on this object before writing. Without this,
        // toArray would fail here, and readArrayList on the other side needs a non-null array to
        // iterate. After a round trip, all three lists are non-null.
        if (null == data) data = new ArrayList<ShortDriverInfo>();
        if (null == change_location_drivers)
            change_location_drivers = new ArrayList<ShortDriverInfo>();
        if (null == change_status_drivers)
            change_status_drivers = new ArrayList<ShortDriverInfo>();
        dest.writeParcelableArray(data.toArray(new ShortDriverInfo[data.size()]), 0);
        dest.writeParcelableArray(change_location_drivers.toArray(new ShortDriverInfo[change_location_drivers.size()]), 0);
        dest.writeParcelableArray(change_status_drivers.toArray(new ShortDriverInfo[change_status_drivers.size()]), 0);
        // status_count and deactive_drivers may be null. The Parcel calls encode null, and
        // readParcelable or createIntArray then returns null.
        dest.writeParcelable(status_count, 0);
        dest.writeIntArray(deactive_drivers);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        data = readArrayList(source, ShortDriverInfo.class);
        change_location_drivers = readArrayList(source, ShortDriverInfo.class);
        change_status_drivers = readArrayList(source, ShortDriverInfo.class);
        status_count = source.readParcelable(StatusCounter.class.getClassLoader());
        deactive_drivers = source.createIntArray();
    }
}
