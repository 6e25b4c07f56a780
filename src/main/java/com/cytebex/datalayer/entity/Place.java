/*
 * Extends GPSInfo with address text: place, locality and porch. These are written to the Parcel
 * after the parent's fields and compared after the parent's in equalData. getGeoDetailEntity
 * splits place on ", " and finds the first part that testStreetNumberString accepts as a house
 * number. The parts before it become the street and the parts after it the city, with copyOfRange
 * supplying the sub-arrays.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cytebex.autocomplete.GeoDetailEntity;

import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Адрес пользователя на карте
 */
public class Place extends GPSInfo {
    public String place;
    public String locality;
    public String porch;

    public Place(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public Place() {
        super();
    }

    public Place(Parcel source) {
        super(source);
    }

    /**
     * The superclass writes first, and readFromParcel also calls super first, so the address
     * strings always follow the parent's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(place);
        dest.writeString(locality);
        dest.writeString(porch);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        place = source.readString();
        locality = source.readString();
        porch = source.readString();
    }

    /**
     * Example: place "Main St 5" with porch "2" gives the place followed by ", под. 2". An empty
     * or null porch returns place alone.
     */
    public String getFullPlaceName() {
        return TextUtils.isEmpty(porch) ? place : place + ", под. " + porch;
    }

    /**
     * Null returns false at once. Otherwise each differing field is logged, then the result is
     * combined with the GPSInfo comparison using a non-short-circuit &, so the parent check always
     * runs too.
     */
    @Override
    public boolean equalData(EntityObject containObject) {
        if (containObject == null)
            return false;
        Place newPlace = (Place) containObject;
        boolean isEqual = true;
        boolean currentEqualing = safeEqualStrings(newPlace.place, place);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("place", newPlace.place, place);

        currentEqualing = safeEqualStrings(newPlace.locality, locality);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("locality", newPlace.locality, locality);

        currentEqualing = safeEqualStrings(newPlace.porch, porch);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("porch", newPlace.porch, porch);
        return isEqual & super.equalData(containObject);
    }


    /**
     * porch is not included here. latitude and longitude come from the inherited GPSInfo fields.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("place", place);
        jObject.put("latitude", latitude);
        jObject.put("longitude", longitude);
        jObject.put("locality", locality);
        return jObject;
    }

    public GeoDetailEntity getGeoDetailEntity() {
        GeoDetailEntity detailEntity = new GeoDetailEntity();
        // These are the defaults before parsing: both texts hold the whole place and city is
        // locality. point is ordered longitude first, then latitude.
        detailEntity.full_text = detailEntity.short_text = place;
        detailEntity.city = locality;
        detailEntity.point = new double[]{longitude, latitude};
        // разбираем адрес пользователя
        String[] placeWords = place.split(SEPARATOR_PLACE_PARTS);
        if (placeWords.length >= 2) {
            // если длина адреса больше или равна двум, то считаем, что тут имеется место улица (номер дома)

            // разбираем, на какое место распределим номер дома
            int countIndex = -1;
            for (int i = 0; i < placeWords.length; i++) {
                String currentWord = placeWords[i];
                if (testStreetNumberString(currentWord)) {
                    countIndex = i;
                    break;
                }
            }
            // если найден индекс, то считаем, что это номер дома + возможно корпус дроби и т.д.
            if (countIndex != -1) {
                // формируем составной адрес исходя из индекса улицы и распределяем
                String street = TextUtils.join(SEPARATOR_PLACE_PARTS, copyOfRange(placeWords, 0, countIndex));
                String house = placeWords[countIndex];
                detailEntity.street = street;
                detailEntity.house = house;
                detailEntity.short_text = street + SEPARATOR_PLACE_PARTS + house;
                // если индекс меньше длины, то считаем, что индекс после улицы - это место населённого пункта
                if (countIndex < placeWords.length - 1) {
                    detailEntity.city = TextUtils.join(SEPARATOR_PLACE_PARTS,
                            copyOfRange(placeWords, countIndex + 1, placeWords.length));
                }
            }
        }
        return detailEntity;
    }

    public static final String SEPARATOR_PLACE_PARTS = ", ";

    /**
     * A part passes when, for at least one separator, every piece after splitting starts with
     * digits followed only by letters, digits, spaces, commas or dots. "12k1" passes on "k",
     * "12/3" passes on "/", and "Main St" fails on all four. split drops trailing empty pieces, so
     * "12/" also passes.
     */
    public static boolean testStreetNumberString(String numberString) {
        String[] streetNumberSeparators = new String[]{"к", "k", "/", "-"};
        for (String streetNumberSeparator : streetNumberSeparators) {
            String[] streetNumbers = numberString.split(streetNumberSeparator);
            boolean isAllStreetNumbers = true;
            for (String lastStreetNumber : streetNumbers) {
                if (!lastStreetNumber.matches("[\\d]+[A-Za-zа-яА-Я0-9\\s,\\.]*")) {
                    isAllStreetNumbers = false;
                    break;
                }
            }
            if (isAllStreetNumbers)
                return true;
        }
        return false;
    }

    /**
     * Out-of-range input throws. start greater than end throws IllegalArgumentException, and start
     * outside 0..length throws ArrayIndexOutOfBoundsException. An end beyond the array pads with
     * nulls: with length 3, start 1 and end 5, the result has 4 slots, two copied and two null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyOfRange(T[] original, int start, int end) {
        final int originalLength = original.length;
        if (start > end)
            throw new IllegalArgumentException();
        if (start < 0 || start > originalLength)
            throw new ArrayIndexOutOfBoundsException();
        final int resultLength = end - start;
        final int copyLength = Math.min(resultLength, originalLength - start);
        // Array.newInstance uses the runtime component type of original, which is why the
        // unchecked cast to T[] holds.
        final T[] result = (T[]) Array.newInstance
                (original.getClass().getComponentType(), resultLength);
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
