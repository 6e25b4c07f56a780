/*
 * Parcelable holder for three rating values kept as strings, so any numeric use must parse them
 * first.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Rating extends EntityObject {
	
	public String rating;
	public String count_voting;
	public String sum_marks;

	public Rating() {
		super();
	}

	public Rating(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel carries no field names, so readFromParcel must read rating, count_voting and
		// sum_marks in exactly this order.
		dest.writeString(rating);
		dest.writeString(count_voting);
		dest.writeString(sum_marks);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		rating = in.readString();
		count_voting = in.readString();
		sum_marks = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public Rating createFromParcel(Parcel in) {
			return new Rating(in);
		}

		public Rating[] newArray(int size) {
			return new Rating[size];
		}
	};
}
