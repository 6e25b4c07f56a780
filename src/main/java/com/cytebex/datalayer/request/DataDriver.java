/*
 * Extends the client profile parcel with four driver strings; setters fill the fields and
 * writeToParcel sends them after the base fields, so a DataDriver travels through an Intent or
 * Bundle as one flat parcel.
 */
package com.cytebex.datalayer.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Driver profile data. Adds last_name, middle_name, car_mark and car_number, which follow the
 * four DataClient strings in the parcel.
 */
public class DataDriver extends DataClient {

	protected String last_name;

	protected String middle_name;

	protected String car_mark;

	protected String car_number;

	public DataDriver() {
		super();
	}

	public DataDriver(Parcel parcel) {
		super(parcel);
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public void setMiddle_name(String middle_name) {
		this.middle_name = middle_name;
	}

	public void setCar_mark(String car_mark) {
		this.car_mark = car_mark;
	}

	public void setCar_number(String car_number) {
		this.car_number = car_number;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields come first; readFromParcel must consume them at the same point before
		// reading these four.
		super.writeToParcel(dest, flags);
		dest.writeString(last_name);
		dest.writeString(middle_name);
		dest.writeString(car_mark);
		dest.writeString(car_number);
	}

	@Override
	protected void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		// Order must match writeToParcel exactly: last_name, middle_name, car_mark, car_number; a
		// swap silently mixes the values up.
		last_name = source.readString();
		middle_name = source.readString();
		car_mark = source.readString();
		car_number = source.readString();
	}

	public static final Parcelable.Creator<DataDriver> CREATOR = new Parcelable.Creator<DataDriver>() {
		public DataDriver createFromParcel(Parcel in) {
			return new DataDriver(in);
		}

		public DataDriver[] newArray(int size) {
			return new DataDriver[size];
		}
	};
}
