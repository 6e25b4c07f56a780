/*
 * Abstract base for the parcelable entities. The Parcel constructor calls the subclass's
 * readFromParcel, so each subclass defines its own wire format through a matching writeToParcel
 * and readFromParcel pair. It also provides helpers for parcelling lists and integer-keyed maps,
 * Gson-based JSON output, and a string comparison and logging hook used by the equalData
 * overrides.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class EntityObject implements Parcelable {

	public EntityObject(){
		
	}

    /**
     * readFromParcel runs inside the superclass constructor, before the subclass's field
     * initializers. Any subclass field that has an initializer is overwritten after the Parcel
     * read.
     */
    public EntityObject(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public abstract void writeToParcel(Parcel dest, int flags);

    protected abstract void readFromParcel(Parcel source);

    /**
     * Expects a non-null array written with writeParcelableArray, and each element is cast without
     * a type check. An empty array gives an empty list.
     */
    protected <T> ArrayList<T> readArrayList(Parcel source, Class<T> classType) {
        Parcelable[] parceblables = source.readParcelableArray(classType.getClassLoader());
        ArrayList<T> list = new ArrayList<T>();
        for (Parcelable p : parceblables) {
            list.add((T) p);
        }
        return list;
    }


    public static String toJson(EntityObject entityObject) {
        return entityObject != null ? entityObject.toJson() : null;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Gson renders the array as JSON text and org.json parses it back. If parsing throws, an empty
     * JSONArray is returned instead of an exception.
     */
    public static JSONArray toJsonArray(Object[] arrayEntity) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(new Gson().toJson(arrayEntity));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    public static JSONArray toJsonArray(ArrayList<?> arrayEntityList) {
        return toJsonArray(arrayEntityList.toArray());
    }

    /**
     * Format is a count followed by one key, value pair per entry, in HashMap iteration order.
     * readIndexesArray rebuilds a map from this, so the order does not matter.
     */
    public void writeIndexesArray(Parcel dest, HashMap<Integer, ? extends Parcelable> arrayObjects) {
        dest.writeInt(arrayObjects.size());
        for (int key : arrayObjects.keySet()) {
            dest.writeInt(key);
            dest.writeParcelable(arrayObjects.get(key), 0);
        }
    }

    public <T extends Parcelable> HashMap<Integer, T> readIndexesArray(Parcel source, Class<T> classType) {
        int arraySize = source.readInt();
        HashMap<Integer, T> returnMap = new HashMap<Integer, T>(arraySize);
        for (int i = 0; i < arraySize; i++) {
            int key = source.readInt();
            returnMap.put(key, (T) source.readParcelable(classType.getClassLoader()));
        }
        return returnMap;
    }

    /**
     * The default throws, so only subclasses that override it, such as GPSInfo, can be compared.
     */
    public boolean equalData(EntityObject containObject) {
        throw new IllegalArgumentException("No Implement in current Class");
    }

    /**
     * Null and empty count as equal, and the comparison ignores case. null vs "" gives true, "Abc"
     * vs "abc" gives true, and "" vs "a" gives false.
     */
    protected static boolean safeEqualStrings(String string1, String string2) {
        return TextUtils.isEmpty(string1) && TextUtils.isEmpty(string2)
                ? Boolean.TRUE
                : !TextUtils.isEmpty(string1) && !TextUtils.isEmpty(string2)
                ? string1.equalsIgnoreCase(string2)
                : Boolean.FALSE;
    }

    /**
     * Logs a differing field under the tag FIELDS_COMPARING, using this object's toString plus the
     * new and old values.
     */
    protected void logComparing(String fieldName, Object newValue, Object oldValue) {
        Log.d("FIELDS_COMPARING",
                "No Equal field in object: "
                        + toString() + " in field:"
                        + fieldName + "; "
                        + "newValue: " + newValue
                        + "; oldValue: " + oldValue
        );
    }
}
