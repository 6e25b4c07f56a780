/*
 * Extends GPSInfo with an id, a status and a radius, and can turn itself into JSON with Gson. Its
 * parcel layout appends these three fields after whatever the parent writes, so the reads must
 * call the parent first.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class ShortDriverInfo extends GPSInfo {

	public int id;
	public String status;
	public float parse_radius;

	public ShortDriverInfo() {
		super();
	}

	public ShortDriverInfo(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(id);
		dest.writeString(status);
		dest.writeFloat(parse_radius);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		// Parent data comes first in the parcel, matching writeToParcel, so this call must come
		// before the reads below.
		super.readFromParcel(in);
		id = in.readInt();
		status = in.readString();
		parse_radius = in.readFloat();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public ShortDriverInfo createFromParcel(Parcel in) {
			return new ShortDriverInfo(in);
		}

		public ShortDriverInfo[] newArray(int size) {
			return new ShortDriverInfo[size];
		}
	};

	/**
	 * Gson writes the object's fields, including inherited ones, into a JSON string.
	 */
	public String toJSONObject() {
		return new Gson().toJson(this, ShortDriverInfo.class);
	}
}
