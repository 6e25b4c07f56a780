/*
 * Extends the reference address with a place name, a vicinity text and a LatLngEx position. The
 * name serves as the name part, the vicinity serves as the political part, and the description
 * joins the two with a comma. Parcelling adds geometry, name and vicinity after the superclass
 * fields, in that order.
 */
package com.cytebex.google.api.models;

import android.os.Parcel;

public class AddressNearest extends AddressReference {
    private String name;
    private String vicinity;
    private LatLngEx geometry;

    /**
     * The superclass constructor calls the overridden readFromParcel, so these fields are filled
     * during super(parcel). They have no initializers, so nothing resets them afterwards.
     */
    public AddressNearest(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getNamePart() {
        return name;
    }

    public AddressNearest() {
    }

    @Override
    public String getPoliticalPart() {
        return vicinity;
    }

    @Override
    public String description() {
        // Fields that were never set appear as the text "null".
        return name + ", " + vicinity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public LatLngEx getGeometry() {
        return geometry;
    }

    public void setGeometry(LatLngEx geometry) {
        this.geometry = geometry;
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Must stay in the same order as writeToParcel: geometry, then name, then vicinity.
        geometry = parcel.readParcelable(LatLngEx.class.getClassLoader());
        name = parcel.readString();
        vicinity = parcel.readString();

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(geometry, 0);
        parcel.writeString(name);
        parcel.writeString(vicinity);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AddressNearest createFromParcel(Parcel parcel) {
            return new AddressNearest(parcel);
        }

        @Override
        public AddressNearest[] newArray(int i) {
            return new AddressNearest[i];
        }
    };
}
