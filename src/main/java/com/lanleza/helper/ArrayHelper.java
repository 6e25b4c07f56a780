/*
 * Copies a Parcelable array extra from an intent into an array of the requested element type, and
 * returns null when the extra is absent.
 */
package com.lanleza.helper;

import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Array;

public class ArrayHelper {
    public static <T extends Parcelable> T[] getParcelableArrayExtra(Intent intent, String name, Class<T> clazz) {
        Parcelable[] items = intent.getParcelableArrayExtra(name);
        T[] ret = null;

        if (items != null) {
            // Array.newInstance is used because Java cannot create a generic T[] with new.
            ret = (T[]) Array.newInstance(clazz, items.length);
            for (int i = 0; i < items.length; i++) {
                ret[i] = (T)items[i];
            }
        }
        return ret;
    }
}
