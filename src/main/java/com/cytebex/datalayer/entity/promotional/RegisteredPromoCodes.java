/*
 * Gson fills result_array from the JSON key of the same name, and the object can then travel in a
 * Parcel that holds just that list of promo codes.
 */
package com.cytebex.datalayer.entity.promotional;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cytebex.datalayer.entity.EntityObject;

import java.util.ArrayList;

/**
 * GSON wrapper for result_array.
 */
public class RegisteredPromoCodes extends EntityObject
{
  public static final Parcelable.Creator CREATOR  = new Parcelable.Creator()
  {
    public RegisteredPromoCodes createFromParcel( Parcel parcel ) { return new RegisteredPromoCodes(parcel); }
    public RegisteredPromoCodes[] newArray( int size )            { return new RegisteredPromoCodes[size]; }
  };

  @SerializedName("result_array")
  public ArrayList<PromoCode> result_array;

  public RegisteredPromoCodes() {}
  public RegisteredPromoCodes( Parcel in ) { super(in); }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    // writeList writes each PromoCode as a Parcelable value; readFromParcel needs PromoCode's
    // class loader to find its CREATOR when rebuilding them.
    dest.writeList(result_array);
  }

  @Override
  protected void readFromParcel( Parcel source )
  {
    //noinspection unchecked
    result_array = source.readArrayList(PromoCode.class.getClassLoader());
  }
}
