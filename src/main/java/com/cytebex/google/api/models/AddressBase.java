/*
 * Holds a list of place-type strings and answers questions about it. It supports index lookups
 * that fall back to NO_TYPE, case-insensitive membership tests, and shortcut checks for route,
 * street address and political types. Types can be loaded from JSON text or a parsed JSONArray,
 * exported back to JSON text, and carried through a Parcel as a string list. The name-part,
 * political-part and description accessors throw UnsupportedOperationException at this level, so
 * only subclasses that override them can use them.
 */
package com.cytebex.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AddressBase extends Utils implements Parcelable {
    protected List<String> types = null;
    protected static final String NO_TYPE = "empty";
    protected static final int FIRST_INDEX = 0, INCORRECT_INDEX = -1;

    public AddressBase() {
        types = new ArrayList<>();
    }

    public AddressBase(Parcel parcel) {
        types = new ArrayList<>();
        readFromParcel(parcel);
    }

    public String getType(int index) {
        // Returns NO_TYPE instead of throwing when the list is null or the index is out of range.
        // For example, with two types both index 2 and index -1 give "empty".
        return (types == null || !(index > INCORRECT_INDEX) || !(types.size() > index)) ? NO_TYPE : types.get(index);
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<String> getTypes() {
        return types;
    }

    public String getFirstType() {
        return getType(FIRST_INDEX);
    }

    public String getLastType() {
        // On an empty list the index becomes -1, so the result is NO_TYPE rather than an
        // exception.
        return getType(types != null ? (types.size() - 1) : INCORRECT_INDEX);
    }

    public boolean isType(String typeName) {
        if (types != null) {
            for (String InLoopType : types) {
                if (InLoopType.equalsIgnoreCase(typeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTypesJson() {
        JSONArray array = new JSONArray();
        for (String InLoopType : types) {
            array.put(InLoopType);
        }
        return array.toString();
    }

    /**
     * Malformed JSON text is swallowed, and the current types stay unchanged.
     */
    public void setTypesJson(String jsonString) {
        try {
            JSONArray typesJson = new JSONArray(jsonString);
            this.setTypesJson(typesJson);
        } catch (JSONException e) {
        }
    }

    /**
     * Appends to the existing list instead of replacing it, so loading the same array twice
     * duplicates entries. A null array is ignored, and elements that getString rejects are
     * skipped.
     */
    public void setTypesJson(JSONArray jsonTypes) {
        if (jsonTypes != null) {
            int limit = jsonTypes.length();
            if (limit > 0) {
                for (int counter = 0; counter < limit; counter++) {
                    try {
                        types.add(jsonTypes.getString(counter));
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    public boolean isRouteOrStreetNumber() {
        return isRoute() || isStreetNumber();
    }

    public boolean isStreetNumber() {
        return isType("street_address");
    }

    public boolean isRoute() {
        return isType("route");
    }

    public boolean isPolitical() {
        // A postal_code entry also counts as political.
        return isType("political") || isType("postal_code");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The types list goes first in the parcel, and subclasses append their fields after it.
        // readFromParcel must read in the same order.
        parcel.writeStringList(types);
    }

    public void readFromParcel(Parcel parcel) {
        // The list is replaced before reading, so reusing an object does not merge old types with
        // the parcelled ones.
        types = new ArrayList<>();
        parcel.readStringList(types);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AddressBase createFromParcel(Parcel parcel) {
            return new AddressBase(parcel);
        }

        @Override
        public AddressBase[] newArray(int i) {
            return new AddressBase[i];
        }
    };

    public String getNamePart() throws JSONException {
        throw new UnsupportedOperationException("getNamePart is no implement");
    }

    public String getPoliticalPart() throws JSONException {
        throw new UnsupportedOperationException("getPoliticalPart is no implement");
    }

    public String description() {
        throw new UnsupportedOperationException("description is no implement");
    }
}
