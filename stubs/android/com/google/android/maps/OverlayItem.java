// Stand-in for the Google Maps v1 add-on class com.google.android.maps.OverlayItem: not the real
// library; a point with a title, a snippet and an optional marker drawable.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /**
     * The same drawable for every state; null when none was set.
     */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
