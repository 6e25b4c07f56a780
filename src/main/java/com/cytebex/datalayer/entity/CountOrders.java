/*
 * Holds a single order count. Its parcel methods write and read nothing, so count does not travel
 * in a Parcel.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;

public class CountOrders extends EntityObject {
	public int count;

	@Override
	public void writeToParcel(Parcel parcel, int i) {

	}

	@Override
	protected void readFromParcel(Parcel parcel) {

	}
}
