/*
 * Carries a list of active orders through a Parcel. writeToParcel replaces a null list with an
 * empty one and writes it as a Parcelable array, and readFromParcel reads it back with the base
 * readArrayList.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParseActiveOrders extends EntityObject {
    public ArrayList<Order> data;

    public ParseActiveOrders() {
        super();
    }

    public ParseActiveOrders(Parcel source) {
        super(source);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list becomes empty so that toArray can run. After a write, data is therefore
        // never null on this object either.
        if (data == null)
            data = new ArrayList<Order>();
        dest.writeParcelableArray(data.toArray(new Order[data.size()]), 0);

    }

    @Override
    protected void readFromParcel(Parcel source) {
        data = readArrayList(source, Order.class);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParseActiveOrders createFromParcel(Parcel in) {
            return new ParseActiveOrders(in);
        }

        public ParseActiveOrders[] newArray(int size) {
            return new ParseActiveOrders[size];
        }
    };
}
