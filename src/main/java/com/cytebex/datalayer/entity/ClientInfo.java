/*
 * Carries a client's phone and first name between Android components as a Parcelable, writing and
 * reading phone before first_name. The Parcel constructor hands the parcel to EntityObject.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientInfo extends EntityObject {
    public String phone;
    public String first_name;

    public ClientInfo() {
    }

    public ClientInfo(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(first_name);
    }
    @Override
    protected void readFromParcel(Parcel in) {
        phone = in.readString();
        first_name = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ClientInfo createFromParcel(Parcel source) {
            return new ClientInfo(source);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
