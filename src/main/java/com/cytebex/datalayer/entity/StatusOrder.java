/*
 * Status update for an order: a status and notice text, an optional replacement Order and an
 * update timestamp, all carried through a Parcel.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusOrder extends EntityObject {

	public String status;
	public String notice;
	public Order change_order;
	public long update_timestamp;

	public StatusOrder() {
		super();
	}

	public StatusOrder(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeString(notice);
		// The timestamp is written before change_order, unlike the order in which the fields are
		// declared; readFromParcel uses the same sequence, so both must change together.
		dest.writeLong(update_timestamp);
		dest.writeParcelable(change_order, 0);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		status = in.readString();
		notice = in.readString();
		update_timestamp = in.readLong();
		change_order = in.readParcelable(Order.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public StatusOrder createFromParcel(Parcel in) {
			return new StatusOrder(in);
		}

		public StatusOrder[] newArray(int size) {
			return new StatusOrder[size];
		}
	};
}
