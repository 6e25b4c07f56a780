/*
 * A registration request that adds a phone number and a code to the DataClient fields. Its Parcel
 * format is the DataClient strings followed by phone and code.
 */
package com.cytebex.datalayer.request;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterClient extends DataClient{

	protected String phone;
	
	protected String code;

	public RegisterClient() {
		super();
	}

	public RegisterClient(Parcel parcel) {
		super(parcel);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass fields go first, giving the order first_name, password, locality,
		// promotional_code, phone, code. readFromParcel reads them back in that same order.
		super.writeToParcel(dest, flags);
		dest.writeString(getPhone());
		dest.writeString(getCode());
	}
	
	@Override
	protected void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		setPhone(source.readString());
		setCode(source.readString());
	}
	
	public static final Parcelable.Creator<RegisterClient> CREATOR = new Parcelable.Creator<RegisterClient>() {
    	public RegisterClient createFromParcel(Parcel in) {
            return new RegisterClient(in);
        }

        public RegisterClient[] newArray(int size) {
            return new RegisterClient[size];
        }
    };
}
