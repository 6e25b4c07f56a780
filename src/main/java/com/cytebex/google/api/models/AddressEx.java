/*
 * Normalizes an address from three sources into one set of string parts plus a LatLngEx and tags
 * it with types in the base list. It derives display text from those parts: getNamePart picks the
 * most specific part, getPoliticalPart the wider region, and description joins them. Parceling
 * writes the base list, ten strings and the geometry in a fixed order that readFromParcel mirrors.
 */
package com.cytebex.google.api.models;

import android.location.Address;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geocoded address split into its parts, filled from a Geocoding / Place Details result, from
 * the platform Geocoder or by the Yandex parser through the setters.
 */
public class AddressEx extends AddressBase {
    private String formattedAddress;
    private String country;
    private String ISOcountryCode;
    private String adminArea;
    private String subAdminArea;
    private String locality;
    private String subLocality;
    private String route;
    private String streetNumber;
    private String establishment;
    private LatLngEx geometry;

    public AddressEx() {
    }

    /**
     * The base constructor calls the overridden readFromParcel, so the fields have no
     * initializers.
     */
    public AddressEx(Parcel parcel) {
        super(parcel);
    }

    /**
     * From the platform Geocoder. The feature name counts as an establishment only when it is none
     * of the other parts (it is often just the house number).
     */
    public AddressEx(Address address) {
        // Geocoder parts map one to one; the thoroughfare is the route and the sub-thoroughfare
        // the street number.
        country = address.getCountryName();
        ISOcountryCode = address.getCountryCode();
        adminArea = address.getAdminArea();
        subAdminArea = address.getSubAdminArea();
        locality = address.getLocality();
        subLocality = address.getSubLocality();
        route = address.getThoroughfare();
        streetNumber = address.getSubThoroughfare();
        String feature = address.getFeatureName();
        // Example: feature "5" with street number "5" is not an establishment; feature "City
        // Museum" matching no part is.
        if (!TextUtils.isEmpty(feature) && !feature.equals(streetNumber) && !feature.equals(route)
                && !feature.equals(subLocality) && !feature.equals(locality)
                && !feature.equals(adminArea) && !feature.equals(country)) {
            establishment = feature;
            types.add("establishment");
        }
        // Adds one kind from the most precise part present: street_address, else route, else
        // political.
        types.add(streetNumber != null ? "street_address" : route != null ? "route" : "political");
        List<String> lines = new ArrayList<>();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop then adds nothing.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        // The formatted address is every Geocoder address line joined, in order.
        formattedAddress = join(lines, ", ");
        // Without both coordinates, geometry stays null.
        if (address.hasLatitude() && address.hasLongitude()) {
            geometry = new LatLngEx(address.getLatitude(), address.getLongitude());
        }
    }

    /**
     * From one Geocoding result or a Place Details "result": address_components,
     * formatted_address, types and geometry.location (required). A place without an
     * establishment component takes its "name" when it is an establishment.
     */
    public AddressEx(JSONObject result) throws JSONException {
        // A missing formatted_address leaves null.
        formattedAddress = result.optString("formatted_address", null);
        // Types come from the result itself, not from its components.
        setTypesJson(result.optJSONArray("types"));
        // Required: an absent key throws JSONException, as geometry.location does below.
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            JSONArray componentTypes = component.getJSONArray("types");
            String name = component.getString("long_name");
            // The first matching test wins, so each component fills one field; a component typed
            // locality and political sets locality.
            if (containObject(componentTypes, "street_number")) {
                streetNumber = name;
            } else if (containObject(componentTypes, "route")) {
                route = name;
            } else if (containObject(componentTypes, "locality")) {
                locality = name;
            } else if (containObject(componentTypes, "sublocality")) {
                subLocality = name;
            } else if (containObject(componentTypes, "administrative_area_level_1")) {
                adminArea = name;
            } else if (containObject(componentTypes, "administrative_area_level_2")) {
                subAdminArea = name;
            } else if (containObject(componentTypes, "country")) {
                country = name;
                // short_name of the country component is taken as the ISO code.
                ISOcountryCode = component.getString("short_name");
            } else if (establishment == null && (containObject(componentTypes, "establishment")
                    || containObject(componentTypes, "point_of_interest") || containObject(componentTypes, "premise"))) {
                // Only the first establishment, point_of_interest or premise component is kept;
                // later ones are ignored.
                establishment = name;
            }
        }
        // The place name is the fallback only when isType("establishment") holds, e.g. a Place
        // Details result for a shop.
        if (establishment == null && isType("establishment")) {
            establishment = result.optString("name", null);
        }
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        geometry = new LatLngEx(location.getDouble("lat"), location.getDouble("lng"));
    }

    /**
     * The establishment, else "route, number", else the sublocality, the locality or the
     * formatted address.
     */
    @Override
    public String getNamePart() {
        // Example: no establishment, route "Main St" and number "5" give "Main St, 5"; the route
        // alone gives "Main St".
        if (!TextUtils.isEmpty(establishment)) {
            return establishment;
        }
        if (!TextUtils.isEmpty(route)) {
            return TextUtils.isEmpty(streetNumber) ? route : route + ", " + streetNumber;
        }
        // Then the sublocality, e.g. a district name when no street is known.
        if (!TextUtils.isEmpty(subLocality)) {
            return subLocality;
        }
        // With every part empty this returns formattedAddress, which may be null.
        return TextUtils.isEmpty(locality) ? formattedAddress : locality;
    }

    /**
     * Locality, region and country, leaving out empty parts, repeats and the name part.
     */
    @Override
    public String getPoliticalPart() {
        // Computed first so that a part equal to the name is not repeated.
        String namePart = getNamePart();
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{locality, adminArea, country}) {
            // Example: locality Minsk, region Minsk, country Belarus and name "Main St, 5" give
            // "Minsk, Belarus"; if the name part is Minsk itself, only Belarus remains.
            if (!TextUtils.isEmpty(part) && !part.equals(namePart) && !parts.contains(part)) {
                parts.add(part);
            }
        }
        return join(parts, ", ");
    }

    /**
     * Name part and political part joined by ", ", e.g. "Main St, 5, Minsk, Belarus".
     */
    @Override
    public String description() {
        List<String> parts = new ArrayList<>();
        String namePart = getNamePart();
        String politicalPart = getPoliticalPart();
        // An empty part is dropped, so a missing name yields just the political part.
        if (!TextUtils.isEmpty(namePart)) parts.add(namePart);
        if (!TextUtils.isEmpty(politicalPart)) parts.add(politicalPart);
        return join(parts, ", ");
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setISOcountryCode(String ISOcountryCode) {
        this.ISOcountryCode = ISOcountryCode;
    }

    public void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getEstablishment() {
        return establishment;
    }

    public void setEstablishment(String establishment) {
        this.establishment = establishment;
    }

    public LatLngEx getGeometry() {
        return geometry;
    }

    public void setGeometry(LatLngEx geometry) {
        this.geometry = geometry;
    }

    /**
     * Write order is: base list, the ten strings below, geometry. readFromParcel reads in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(formattedAddress);
        parcel.writeString(country);
        parcel.writeString(ISOcountryCode);
        parcel.writeString(adminArea);
        parcel.writeString(subAdminArea);
        parcel.writeString(locality);
        parcel.writeString(subLocality);
        parcel.writeString(route);
        parcel.writeString(streetNumber);
        // A new field must go into both methods at the same position, or every later field reads
        // shifted.
        parcel.writeString(establishment);
        // Flags 0; a null geometry is written as null and comes back as null.
        parcel.writeParcelable(geometry, 0);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        formattedAddress = parcel.readString();
        country = parcel.readString();
        ISOcountryCode = parcel.readString();
        adminArea = parcel.readString();
        subAdminArea = parcel.readString();
        locality = parcel.readString();
        subLocality = parcel.readString();
        route = parcel.readString();
        streetNumber = parcel.readString();
        establishment = parcel.readString();
        // LatLngEx's class loader lets readParcelable find its CREATOR.
        geometry = parcel.readParcelable(LatLngEx.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AddressEx createFromParcel(Parcel parcel) {
            return new AddressEx(parcel);
        }

        @Override
        public AddressEx[] newArray(int i) {
            return new AddressEx[i];
        }
    };
}
