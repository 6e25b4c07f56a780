/*
 * Groups new offers, changed offers and an array of deactivated ids for transfer in a Parcel.
 * writeToParcel and readFromParcel handle these in the same order: offers, changed, deactive_id.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParseOffers extends EntityObject {
    public ArrayList<Offer> offers;
    public ArrayList<Offer> changed;

    public int[] deactive_id = null;

    public ParseOffers() {
        super();
    }

    public ParseOffers(Parcel source) {
        super(source);
    }


    /**
     * Null lists are swapped for empty ones before writing, so a reader receives empty lists
     * rather than null. deactive_id is written as it is, and createIntArray returns null when a
     * null array was written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (offers == null)
            offers = new ArrayList<Offer>();
        dest.writeParcelableArray(offers.toArray(new Offer[offers.size()]), 0);

        if (changed == null)
            changed = new ArrayList<Offer>();
        dest.writeParcelableArray(changed.toArray(new Offer[changed.size()]), 0);

        dest.writeIntArray(deactive_id);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        offers = readArrayList(source, Offer.class);
        changed = readArrayList(source, Offer.class);

        deactive_id = source.createIntArray();
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ParseOffers createFromParcel(Parcel in) {
            return new ParseOffers(in);
        }

        public ParseOffers[] newArray(int size) {
            return new ParseOffers[size];
        }
    };
}
