// Stand-in for the Google Maps v2 class com.google.android.gms.maps.model.Marker: not the real
// library; a marker added to a GoogleMap, keeping its position and icon; draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
