/*
 * One balance transaction record (ids, amounts, balances before and after, type and date) that is
 * written to and read from a Parcel in one fixed field order.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionHistory extends EntityObject {

	public long id;
	public long order_id;
	public float rate;
	public short tax;
	public float profit;
	public float earned;
	public float write_off;
	public float bal_before;
	public float bal_after;
	public String type;
	public String typeDescription;
	public String date;
	
	
	public TransactionHistory() {
	}
	
	public TransactionHistory(Parcel in) {
		super(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(order_id);
		dest.writeFloat(rate);
		// The short tax is widened to int here and narrowed back by a cast in readFromParcel, so
		// any short value survives the round trip unchanged.
		dest.writeInt(tax);
		dest.writeFloat(profit);
		dest.writeFloat(earned);
		dest.writeFloat(write_off);
		dest.writeFloat(bal_before);
		dest.writeFloat(bal_after);
		// The String fields may be null, and writeString and readString carry null through.
		dest.writeString(type);
		dest.writeString(typeDescription);
		dest.writeString(date);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Reads must follow the exact order of writeToParcel, because Parcel values carry no
		// names.
		id = in.readLong();
		order_id = in.readLong();
		rate = in.readFloat();
		tax = (short) in.readInt();
		profit = in.readFloat();
		earned = in.readFloat();
		write_off = in.readFloat();
		bal_before = in.readFloat();
		bal_after = in.readFloat();
		type = in.readString();
		typeDescription = in.readString();
		date = in.readString();
	}

	public static Parcelable.Creator<TransactionHistory> CREATOR = new Creator<TransactionHistory>() {
		@Override
		public TransactionHistory createFromParcel(Parcel source) {
			return new TransactionHistory(source);
		}

		@Override
		public TransactionHistory[] newArray(int size) {
			return new TransactionHistory[size];
		}
	};
}
