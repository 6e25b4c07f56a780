// Stand-in for the Google Maps v2 class com.google.android.gms.maps.CameraUpdate: not the real
// library; a change to a camera position, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current);
}
