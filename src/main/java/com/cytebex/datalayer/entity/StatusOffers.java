/*
 * Groups a client, an offer and an order into one Parcelable, writing each nested object in turn
 * and reading it back in the same order with its own class loader.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusOffers extends EntityObject {

	public ClientInfo client;
	public Offer offer;
	public Order order;

	public StatusOffers() {
		super();
	}

	public StatusOffers(Parcel in) {
		super(in);
	}
	
	/**
	 * Sets only the client. No superclass constructor is named, so the parent's no-argument
	 * constructor runs, and offer and order stay null.
	 */
	public StatusOffers(ClientInfo client) {
		this.client = client;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(client, 0);
		dest.writeParcelable(offer, 0);
		dest.writeParcelable(order, 0);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		client = in.readParcelable(ClientInfo.class.getClassLoader());
		offer = in.readParcelable(Offer.class.getClassLoader());
		order = in.readParcelable(Order.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public StatusOffers createFromParcel(Parcel in) {
			return new StatusOffers(in);
		}

		public StatusOffers[] newArray(int size) {
			return new StatusOffers[size];
		}
	};
}
