/*
 * Base for Parcelable types: both constructors run init first, and the Parcel constructor then
 * fills fields through readFromParcel.
 */
package com.cytebex.autocomplete.core;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelableEx implements Parcelable {

	public ParcelableEx(){
		init();
	}
	
	public ParcelableEx(final Parcel parcel){
		this();
		readFromParcel(parcel);
	}

	protected void init(){}
	
	@Override
	public int describeContents() {
		return 0;
	}

	abstract public void readFromParcel(Parcel parcel);

}
