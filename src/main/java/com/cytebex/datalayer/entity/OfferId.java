/*
 * Wraps one integer offer id so it can be passed between Android components as a Parcelable.
 * writeToParcel writes only that int, and readFromParcel reads it back from the same position.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OfferId extends EntityObject {
    protected int offer_id;

    public OfferId() {
        super();
    }

    public OfferId(Parcel source) {
        super(source);
    }

    public int getId() {
        return offer_id;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(offer_id);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        offer_id = source.readInt();
    }

    /**
     * The Creator rebuilds an OfferId through the Parcel constructor, and newArray supplies typed
     * arrays for Parcel array reads.
     */
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OfferId createFromParcel(Parcel in) {
            return new OfferId(in);
        }

        public OfferId[] newArray(int size) {
            return new OfferId[size];
        }
    };
}
