/*
 * Holds an accepted order as three nested parcelables (the offer, the order and the client) so it
 * can pass between Android components. writeToParcel and readFromParcel must keep the same order:
 * offer, then order, then client. Each nested value is read with its own class's loader.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AcceptedOrder extends EntityObject {
    public Offer offer;
    public Order order;
    public ClientInfo client;

    public AcceptedOrder() {
    }

    public AcceptedOrder(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag 0 is passed for each nested write instead of the flags given to this method.
        dest.writeParcelable(offer, 0);
        dest.writeParcelable(order, 0);
        dest.writeParcelable(client, 0);
    }
    @Override
    protected void readFromParcel(Parcel in) {
        offer = in.readParcelable(Offer.class.getClassLoader());
        order = in.readParcelable(Order.class.getClassLoader());
        client = in.readParcelable(ClientInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AcceptedOrder createFromParcel(Parcel source) {
            return new AcceptedOrder(source);
        }

        @Override
        public AcceptedOrder[] newArray(int size) {
            return new AcceptedOrder[size];
        }
    };
}
