// Stand-in for the Google Maps v2 class com.google.android.gms.maps.model.BitmapDescriptor: not
// the real library; names the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
