/*
 * Models an address entry parsed from a JSON object with description, reference, id, types and
 * terms. Its unique id comes from GoogleApiRequest.generateUniqueId. The terms array is split into
 * a name part (the leading terms) and a political part (up to the last three terms), and a street
 * number can be pulled from the first term. Parcelling adds five strings after the base types,
 * with the terms stored as JSON text.
 */
package com.cytebex.google.api.models;

import android.os.Parcel;

import com.cytebex.google.api.google.base.GoogleApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressReference extends AddressBase {
    protected String uniqueId;
    protected String reference;
    protected String description;
    protected String googleId;
    protected JSONArray terms;

    public AddressReference() {

    }

    public AddressReference(Parcel parcel) {
        super(parcel);
    }

    /**
     * getString and getJSONArray throw JSONException when description, reference, id or terms is
     * missing. Types are optional, because optJSONArray yields null, which setTypesJson ignores.
     */
    public AddressReference(JSONObject elementDataJsonObject) throws JSONException {
        this.description = elementDataJsonObject.getString("description");
        this.reference = elementDataJsonObject.getString("reference");
        this.googleId = elementDataJsonObject.getString("id");
        // Runs after googleId and description are assigned, because the unique id is derived from
        // both.
        this.uniqueId = GoogleApiRequest.generateUniqueId(googleId, description);
        this.setTypesJson(elementDataJsonObject.optJSONArray("types"));
        this.terms = elementDataJsonObject.getJSONArray("terms");
    }

    /**
     * For a route, keeps the first whitespace-separated word of the first term only if it starts
     * with a digit, so "12 Main St" gives "12". For a street_address it returns the whole first
     * term, and otherwise null.
     */
    public String getStreetNumber() throws JSONException {
        String streetNumber = null;
        if (isRoute()) {
            String streetName = getTermValueAtIndex(0).split("\\s+")[0];
            if (Character.isDigit(streetName.charAt(0))) {
                streetNumber = streetName;
            }
        } else if (isStreetNumber()) {
            streetNumber = getTermValueAtIndex(0);
        }
        return streetNumber;
    }

    @Override
    public String getNamePart() throws JSONException {
        String namePart;
        // With more than four terms, every term except the last three is joined. For example, six
        // terms give indices 0 to 2. Otherwise only the first term is used.
        if (terms.length() > 4) {
            List<String> collect = new ArrayList<>();
            for (int counter = 0; counter < terms.length() - 3; counter++) {
                collect.add(terms.getJSONObject(counter).getString("value"));
            }
            namePart = join(collect, ", ");
        } else {
            namePart = terms.getJSONObject(0).getString("value");
        }
        return namePart;
    }

    @Override
    public String getPoliticalPart() throws JSONException {
        String politicalPart;
        // A single term gives "". Two or three terms take everything from index 1 onward, and more
        // than three take the last three. For example, five terms give indices 2 to 4.
        if (terms.length() > 1) {

            int fromIndexNumber = 1;
            if (terms.length() > 3) {
                fromIndexNumber = terms.length() - 3;
            }
            List<String> collect = new ArrayList<>();
            for (int counter = fromIndexNumber; counter < terms.length(); counter++) {
                collect.add(terms.getJSONObject(counter).getString("value"));
            }

            politicalPart = join(collect, ", ");
        } else {
            politicalPart = "";
        }
        return politicalPart;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String description() {
        return getDescription();
    }


    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Written after the base types, and readFromParcel reads them back in this exact order.
        parcel.writeString(uniqueId);
        parcel.writeString(reference);
        parcel.writeString(description);
        parcel.writeString(googleId);
        // terms are stored as JSON text, or null when not set.
        parcel.writeString(terms != null ? terms.toString() : null);

    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        uniqueId = parcel.readString();
        reference = parcel.readString();
        description = parcel.readString();
        googleId = parcel.readString();
        try {
            // Null when terms were never set, in which case terms stays null. A parse failure is
            // only printed.
            String termsJson = parcel.readString();
            if (termsJson != null) {
                terms = new JSONArray(termsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AddressReference createFromParcel(Parcel parcel) {
            return new AddressReference(parcel);
        }

        @Override
        public AddressReference[] newArray(int i) {
            return new AddressReference[i];
        }
    };

    public JSONArray getTerms() {
        return terms;
    }


    /**
     * Any failure, such as null terms, an index out of range or a missing "value", yields null
     * instead of an exception.
     */
    public String getTermValueAtIndex(int index) {
        String valueAtIndex = null;
        try {
            valueAtIndex = getTerms().getJSONObject(index).getString("value");
        } catch (Exception E) {
        }
        return valueAtIndex;
    }

    public boolean isGeocoder() {
        // Counts as a geocoder result only when typed geocode and not also establishment.
        return isType("geocode") && !isType("establishment");
    }
}
