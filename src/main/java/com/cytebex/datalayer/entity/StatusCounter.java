/*
 * Parcelable pair of int counters, busy then free; readFromParcel must read them in the order
 * writeToParcel writes them, since the parcel carries no field names.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusCounter extends EntityObject {

	/**
	 * Both stay zero until they are set or read from a parcel.
	 */
	public int busy;
	public int free;

	public StatusCounter() {
		super();
	}

	public StatusCounter(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(busy);
		dest.writeInt(free);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		busy = in.readInt();
		free = in.readInt();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public StatusCounter createFromParcel(Parcel in) {
			return new StatusCounter(in);
		}

		public StatusCounter[] newArray(int size) {
			return new StatusCounter[size];
		}
	};
}
