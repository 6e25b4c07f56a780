/*
 * A request payload holding a client's first name, password, locality and promotional code.
 * RequestObject.getJSON turns it into JSON, and a Parcel can store it. Both Parcel methods handle
 * the four strings in one fixed order, and subclasses add their own fields after them.
 */
package com.cytebex.datalayer.request;

import android.os.Parcel;
import android.os.Parcelable;

public class DataClient extends RequestObject {
	
	/**
	 * getJSON uses the field names as JSON keys, so renaming a field changes the request payload.
	 */
	protected String password;
	
	protected String promotional_code;
	
	protected String first_name;
	
	protected String locality;

	public DataClient() {
		super();
	}

	public DataClient(Parcel parcel) {
		super(parcel);
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPromotionalCode() {
		return promotional_code;
	}

	public void setPromotionalCode(String promo) {
		this.promotional_code = promo;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel exactly: first_name, password, locality,
		// promotional_code. Swapping two lines would swap their values on read.
		dest.writeString(getFirst_name());
		dest.writeString(getPassword());
		dest.writeString(getLocality());
		dest.writeString(getPromotionalCode());
	}
	
	@Override
	protected void readFromParcel(Parcel source) {
		setFirst_name(source.readString());
		setPassword(source.readString());
		setLocality(source.readString());
		setPromotionalCode(source.readString());
	}
	
	/**
	 * New instances are built through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DataClient> CREATOR = new Parcelable.Creator<DataClient>() {
    	public DataClient createFromParcel(Parcel in) {
            return new DataClient(in);
        }

        public DataClient[] newArray(int size) {
            return new DataClient[size];
        }
    };
}
