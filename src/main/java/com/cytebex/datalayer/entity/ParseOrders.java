/*
 * Bundles an order listing: current, deactivated and changed orders, the changed ones keyed by an
 * integer. It also holds the accepted offer status and a status string that isBusy and isFree
 * check. All parts move through a Parcel in one fixed order shared by writeToParcel and
 * readFromParcel. Null collections are replaced by empty ones before writing.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseOrders extends EntityObject {
    public ArrayList<Order> orders;
    public ArrayList<Order> deactive_orders;
    public HashMap<Integer, Order> changed_orders;
    public StatusOffers accepted;
    public String status;

    public int[] deactive_id = null;

    public ParseOrders() {
        super();
    }

    public ParseOrders(Parcel source) {
        super(source);
    }

    /**
     * The match ignores case, so "BUSY" and "Busy" also count. status must be non-null when this
     * or isFree is called.
     */
    public boolean isBusy() {
        return status.equalsIgnoreCase("busy");
    }

    public boolean isFree() {
        return status.equalsIgnoreCase("free");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (orders == null)
            orders = new ArrayList<Order>();
        if (changed_orders == null)
            changed_orders = new HashMap<Integer, Order>();
        if (deactive_orders == null)
            deactive_orders = new ArrayList<Order>();
        // The sequence orders, deactive_id, status, changed_orders, deactive_orders, accepted is
        // exactly the read order in readFromParcel. changed_orders goes through the base
        // writeIndexesArray and readIndexesArray pair.
        dest.writeParcelableArray(orders.toArray(new Order[orders.size()]), 0);
        dest.writeIntArray(deactive_id);
        dest.writeString(status);
        writeIndexesArray(dest, changed_orders);
        dest.writeParcelableArray(deactive_orders.toArray(new Order[deactive_orders.size()]), 0);
        dest.writeParcelable(accepted, flags);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        orders = readArrayList(source, Order.class);
        deactive_id = source.createIntArray();
        status = source.readString();
        changed_orders = readIndexesArray(source, Order.class);
        deactive_orders = readArrayList(source, Order.class);
        // The StatusOffers class loader is passed so the Parcel can locate that Parcelable class
        // when reading.
        accepted = source.readParcelable(StatusOffers.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParseOrders createFromParcel(Parcel in) {
            return new ParseOrders(in);
        }

        public ParseOrders[] newArray(int size) {
            return new ParseOrders[size];
        }
    };
}
