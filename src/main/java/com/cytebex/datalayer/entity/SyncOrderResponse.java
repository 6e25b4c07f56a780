/*
 * Sync result made of a full order list, a map of changed orders keyed by integer, and a list of
 * removed integer keys. writeToParcel puts empty containers in place of a null data or changed
 * field before writing, and readFromParcel restores the three parts in the same order using
 * inherited helpers.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncOrderResponse extends EntityObject {

	public List<Order> data;
	public HashMap<Integer, Order> changed;
	public List<Integer> removed;
	public int server_time;
	
	public SyncOrderResponse() {
		super();
	}

	public SyncOrderResponse(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (data == null) {
			data = new ArrayList<Order>(0);
		}
		if (changed == null) {
			changed = new HashMap<Integer, Order>(0);
		}
		dest.writeParcelableArray(data.toArray(new Order[data.size()]), 0);
		writeIndexesArray(dest, changed);
		dest.writeList(removed);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		data = readArrayList(in, Order.class);
		changed = readIndexesArray(in, Order.class);
		// readList appends into an existing list, so one is created first when the field is null.
		if (removed == null) {
			removed = new ArrayList<Integer>();
		}
		in.readList(removed, Integer.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public SyncOrderResponse createFromParcel(Parcel in) {
			return new SyncOrderResponse(in);
		}

		public SyncOrderResponse[] newArray(int size) {
			return new SyncOrderResponse[size];
		}
	};
}
