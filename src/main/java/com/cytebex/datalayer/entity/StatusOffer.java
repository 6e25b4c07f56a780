/*
 * Parcelable pairing of client info with a status string: the nested ClientInfo is written as a
 * Parcelable, and the status follows it.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusOffer extends EntityObject {

	public ClientInfo client;
	public String status;

	public StatusOffer() {
		super();
	}

	public StatusOffer(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(client, 0);
		dest.writeString(status);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		// ClientInfo's class loader lets the Parcel find the nested type's CREATOR; a client that
		// was written as null is read back as null.
		client = in.readParcelable(ClientInfo.class.getClassLoader());
		status = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public StatusOffer createFromParcel(Parcel in) {
			return new StatusOffer(in);
		}

		public StatusOffer[] newArray(int size) {
			return new StatusOffer[size];
		}
	};
}
