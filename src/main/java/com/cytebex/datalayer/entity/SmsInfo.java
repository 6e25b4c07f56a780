/*
 * Parcelable pair of an SMS identifier and a status string, written and read in that order so a
 * parcel round trip restores both.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsInfo extends EntityObject {
	
	public String sms_id;
	public String status;

	public SmsInfo() {
		super();
	}

	public SmsInfo(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel.
		dest.writeString(sms_id);
		dest.writeString(status);
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		sms_id = in.readString();
		status = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public SmsInfo createFromParcel(Parcel in) {
			return new SmsInfo(in);
		}

		public SmsInfo[] newArray(int size) {
			return new SmsInfo[size];
		}
	};

}
