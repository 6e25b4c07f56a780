// Stand-in for the Google Maps v2 class com.google.android.gms.maps.model.PolylineOptions: not the
// real library; the width (pixels) and ARGB colour of a line to add.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    float width = 10;
    int color = 0xff000000;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
