/*
 * StatusOffer extended with a server time; its parcel layout is the parent's client and status
 * followed by one int.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TakeOrder extends StatusOffer {

	public int server_time;
	
	public TakeOrder() {
		super();
	}

	public TakeOrder(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public TakeOrder createFromParcel(Parcel in) {
			return new TakeOrder(in);
		}

		public TakeOrder[] newArray(int size) {
			return new TakeOrder[size];
		}
	};

	/**
	 * The match ignores case, so "SLEEP" also counts; status must be non-null.
	 */
	public boolean isSleepOrder() {
		return status.equalsIgnoreCase("sleep");
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(server_time);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		server_time = in.readInt();
	}
	
}
