/*
 * Represents a geocoded place detail built from an AddressEx, from a country plus a Locality, or
 * from a Parcel, and turns it back into a parcel or a JSON object. point holds longitude first and
 * latitude second; newInstance, the AddressEx constructor and toJsonObject all use that order.
 * isValid, isEmpty and isEmptyNumberOfHouse test which text parts are present, and the last one
 * also defaults type to "address".
 */
package com.cytebex.autocomplete;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cytebex.autocomplete.core.ParcelableEx;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.Locality;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDetailEntity extends ParcelableEx {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public GeoDetailEntity createFromParcel(Parcel source) {
            return new GeoDetailEntity(source);
        }

        @Override
        public GeoDetailEntity[] newArray(int size) {
            return new GeoDetailEntity[size];
        }
    };

    /**
     * locality must be non-null; its name becomes city, and its coordinates fill point as
     * {longitude, latitude}.
     */
    public static GeoDetailEntity newInstance(String country, Locality locality) {
        GeoDetailEntity geoDetailEntity = new GeoDetailEntity();
        geoDetailEntity.country = country;
        geoDetailEntity.city = locality.name;
        geoDetailEntity.point = new double[]{locality.longitude, locality.latitude};
        return geoDetailEntity;
    }

    public String city;
    public String country;

    @Override
    protected void init() {
        point = new double[]{0, 0};
    }

    public double[] point;
    public String short_text;
    public String short_text_from;
    public String short_text_to;

    // address
    public String description;
    public String full_text;
    public boolean exact;
    public String house;
    public String object_type;
    public String type;
    public String street;

    public GeoDetailEntity(AddressEx addressEx) {
        city = addressEx.getLocality();
        country = addressEx.getCountry();
        description = addressEx.getPoliticalPart();

        full_text = addressEx.getFormattedAddress();
        object_type = addressEx.getLastType();
        type = addressEx.getFirstType();

        // exact is true when the address has no establishment, and a true value makes
        // isEmptyNumberOfHouse return false.
        exact = TextUtils.isEmpty(addressEx.getEstablishment());

        house = addressEx.getStreetNumber();
        street = addressEx.getRoute();

        short_text = addressEx.getNamePart();
        short_text_from = short_text;
        short_text_to = short_text;

        point = new double[]{addressEx.getGeometry().getLongitude(), addressEx.getGeometry().getLatitude()};
    }


    public GeoDetailEntity() {
        super();
    }

    public GeoDetailEntity(Parcel parcel) {
        super(parcel);
    }

    /**
     * The field order here must mirror readFromParcel; exact travels as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(description);
        dest.writeByte((byte) (exact ? 1 : 0));
        dest.writeString(full_text);
        dest.writeString(house);
        dest.writeString(object_type);
        dest.writeDoubleArray(point);
        dest.writeString(short_text);
        dest.writeString(short_text_from);
        dest.writeString(short_text_to);
        dest.writeString(street);
        dest.writeString(type);
    }

    @Override
    public String toString() {
        return full_text;
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        city = parcel.readString();
        country = parcel.readString();
        description = parcel.readString();
        exact = parcel.readByte() > 0;
        full_text = parcel.readString();
        house = parcel.readString();
        object_type = parcel.readString();
        // readDoubleArray copies into the array already held in point and throws if the stored
        // length differs, so point must be a non-null array of the written length here.
        parcel.readDoubleArray(point);
        short_text = parcel.readString();
        short_text_from = parcel.readString();
        short_text_to = parcel.readString();
        street = parcel.readString();
        type = parcel.readString();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(city);
    }

    public boolean isValid() {
        // Because && binds tighter than ||, a non-empty short_text is enough; otherwise both city
        // and street are needed. For example, short_text null, city set and street null give
        // false.
        return !TextUtils.isEmpty(short_text) || !TextUtils.isEmpty(city) && !TextUtils.isEmpty(street);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // Android's JSONObject.put removes the key when the value is null, so a missing short_text
        // or city leaves place or locality out of the output.
        obj.put("place", short_text);
        obj.put("latitude", point[1]);
        obj.put("longitude", point[0]);
        obj.put("locality", city);

        return obj;
    }

    public boolean isEmptyNumberOfHouse() {
        // Side effect: an empty type is overwritten with "address", which later parceling and
        // FixAddressHouse then see. The result is true only for an address type with no house and
        // exact false.
        if (TextUtils.isEmpty(type)) {
            type = "address";
        }
        return type.contains("address") && TextUtils.isEmpty(house) && !exact;
    }
}
