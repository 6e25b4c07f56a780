/*
 * Bundles a list of transaction records with cash and card balances so both travel through one
 * Parcel. writeToParcel stores the list first and the nested DriverBalances second. readFromParcel
 * restores them in that same order, and each list element and the balances object is rebuilt
 * through its own CREATOR field.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryResponse extends EntityObject {
	
	public List<TransactionHistory> history;
	public DriverBalances balances;
	
	public TransactionHistoryResponse() {
	}
	
	public TransactionHistoryResponse(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList records each element's class along with its data, and readList needs that to
		// recreate the TransactionHistory objects.
		dest.writeList(history);
		// A null balances value is written as a null marker and comes back as null.
		dest.writeParcelable(balances, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void readFromParcel(Parcel in) {
		// A fresh list is created on every read, so any previous contents are dropped rather than
		// appended to.
		history = new ArrayList<TransactionHistory>();
		in.readList(history, TransactionHistory.class.getClassLoader());
		
		balances = in.readParcelable(TransactionHistory.class.getClassLoader());
	}
	
	public static Parcelable.Creator<TransactionHistoryResponse> CREATOR = new Creator<TransactionHistoryResponse>() {
		@Override
		public TransactionHistoryResponse createFromParcel(Parcel source) {
			return new TransactionHistoryResponse(source);
		}
		
		@Override
		public TransactionHistoryResponse[] newArray(int size) {
			return new TransactionHistoryResponse[size];
		}
	};
	
	/**
	 * A nested Parcelable pair of balance amounts, written cash first and then card, and read back
	 * in that order.
	 */
	public static class DriverBalances extends EntityObject {
		public float cash;
		public float card;

		public DriverBalances() {
		}
		
		public DriverBalances(Parcel in) {
			super(in);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeFloat(cash);
			dest.writeFloat(card);
		}
		
		@Override
		protected void readFromParcel(Parcel in) {
			cash = in.readFloat();
			card = in.readFloat();
		}
		
		public static Parcelable.Creator<DriverBalances> CREATOR = new Creator<DriverBalances>() {
			@Override
			public DriverBalances createFromParcel(Parcel source) {
				return new DriverBalances(source);
			}

			@Override
			public DriverBalances[] newArray(int size) {
				return new DriverBalances[size];
			}
		};
		
	}
}
