/*
 * Describes a card type by a string id and an image resource number, parceled as id and then
 * imageResource. The id also picks a public key and tells whether the type is in the halva group,
 * both by substring match.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class BmCardType extends EntityObject {

    public String id;
    public int imageResource;

    public static Parcelable.Creator<BmCardType> CREATOR = new Parcelable.Creator<BmCardType>() {
        @Override
        public BmCardType createFromParcel(Parcel source) {
            return new BmCardType(source);
        }

        @Override
        public BmCardType[] newArray(int size) {
            return new BmCardType[size];
        }
    };

    public BmCardType() {
    }

    public BmCardType(Parcel in) {
        super(in);
    }

    public BmCardType(String strValue, int resId) {
        id = strValue;
        imageResource = resId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(imageResource);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        id = in.readString();
        imageResource = in.readInt();
    }
    
    /**
     * The checks run in order and stop at the first hit, so an id holding both "default" and
     * "halva-plus" gets the default key. An id matching none returns an empty string, and a null
     * id throws NullPointerException.
     */
    public String getPublicKeyByIdentifier() {
        String publicKey = "";

        if (id.contains("default")) {
            publicKey = "YOUR_DEFAULT_PUBLIC_KEY";
        } else if (id.contains("autocard")) {
            publicKey = "YOUR_AUTOCARD_PUBLIC_KEY";
        } else if (id.contains("halva-plus")) {
            publicKey = "YOUR_HALVA_PLUS_PUBLIC_KEY";
        } else if (id.contains("halva-one-month")) {
            publicKey = "YOUR_HALVA_ONE_MONTH_PUBLIC_KEY";
        }

        return publicKey;
    }

    public boolean isHalva() {
        // True for ids holding either halva substring, the same two substrings that pick the halva
        // keys above.
        return id.contains("halva-plus") || id.contains("halva-one-month");
    }
}
