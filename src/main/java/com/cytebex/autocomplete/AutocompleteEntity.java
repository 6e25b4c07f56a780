/*
 * Holds one autocomplete suggestion (coordinates, type, name, description and an optional notice)
 * and carries it between components as a Parcel. writeToParcel and readFromParcel must handle the
 * fields in the same order, and the nested Notice follows the same rule for its own two fields.
 * The SerializedName annotations on Notice and its enum tie JSON keys and string values to fields
 * and constants. getFormattedAddress joins description and name for display.
 */
package com.cytebex.autocomplete;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cytebex.autocomplete.core.ParcelableEx;
import com.cytebex.datalayer.entity.EntityObject;

public class AutocompleteEntity extends ParcelableEx {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AutocompleteEntity createFromParcel(Parcel source) {
            return new AutocompleteEntity(source);
        }

        @Override
        public AutocompleteEntity[] newArray(int size) {
            return new AutocompleteEntity[size];
        }
    };

    public double lon;
    public double lat;

    public String type;
    public String name;
    public String desc;

    public Notice notice;

    public AutocompleteEntity() {
        super();
    }

    public AutocompleteEntity(Parcel parcel) {
        super(parcel);
    }

    /**
     * The write order desc, name, type, lat, lon, notice must match readFromParcel exactly,
     * because a Parcel is read back by position; a new field has to go at the same spot in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(desc);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeParcelable(notice, flags);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        desc = parcel.readString();
        name = parcel.readString();
        type = parcel.readString();
        lat = parcel.readDouble();
        lon = parcel.readDouble();
        notice = parcel.readParcelable(Notice.class.getClassLoader());
    }

    @Override
    public String toString() {
        return desc + ", " + name + " [" + lat + "," + lon + "]";
    }

    /**
     * Returns name when desc is null or empty, desc when only name is empty, and otherwise both
     * joined: desc "Centre" and name "Park" give "Centre, Park". If both are empty, name is
     * returned as is, so the result can be null.
     */
    public String getFormattedAddress() {
        return isempty(desc) ? name : isempty(name) ? desc : desc + ", " + name;
    }

    protected boolean isempty(String str) {
        return str == null || str.length() <= 0;
    }

    public String getTypes() {
        return type;
    }

    public static class Notice extends EntityObject {
        public static final Creator<Notice> CREATOR = new Creator<Notice>() {
            @Override
            public Notice createFromParcel(Parcel source) {
                return new Notice(source);
            }

            @Override
            public Notice[] newArray(int size) {
                return new Notice[size];
            }
        };
        public String desc;
        @SerializedName("showOnly")
        public NoticeShowType showOnly;

        public Notice() {
            super();
        }

        public Notice(Parcel parcel) {
            super(parcel);
        }

        /**
         * showOnly is stored by ordinal, so it must be non-null here, and reordering or inserting
         * NoticeShowType constants changes how existing parcels read back.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(desc);
            parcel.writeInt(showOnly.ordinal());
        }

        @Override
        protected void readFromParcel(Parcel parcel) {
            desc = parcel.readString();
            showOnly = NoticeShowType.values()[parcel.readInt()];
        }

        /**
         * Each SerializedName value is the JSON string mapped to that constant; the declaration
         * order is also the parcel encoding used by writeToParcel.
         */
        public enum NoticeShowType {
            @SerializedName("start_point")START_POINT,
            @SerializedName("end_point")END_POINT,
            @SerializedName("all")ALL
        }
    }
}
