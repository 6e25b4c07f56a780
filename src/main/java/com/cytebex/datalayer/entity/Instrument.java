package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Payment instrument (a bank card) of an invoice. Kept as Gson JSON in the "instrument"
 * preferences and in the invoices table.
 */
public class Instrument extends EntityObject {

	public long id;

	public Instrument() {
		super();
	}

	public Instrument(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
	}

	@Override
	protected void readFromParcel(Parcel source) {
		id = source.readLong();
	}

	public static final Parcelable.Creator<Instrument> CREATOR = new Parcelable.Creator<Instrument>() {
		public Instrument createFromParcel(Parcel in) {
			return new Instrument(in);
		}

		public Instrument[] newArray(int size) {
			return new Instrument[size];
		}
	};
}
