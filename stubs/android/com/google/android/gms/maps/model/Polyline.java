// Stand-in for the Google Maps v2 class com.google.android.gms.maps.model.Polyline: not the real
// library; a line added to a GoogleMap, keeping its points, width and colour; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> shownOn;
    private final float width;
    private final int color;
    private List<LatLng> points = new ArrayList<LatLng>();

    /**
     * shownOn is the map's list of lines, which remove() takes this line out of.
     */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.shownOn = shownOn;
        this.width = options.width;
        this.color = options.color;
    }

    /**
     * A copy: changes reach the line only through setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void remove() {
        shownOn.remove(this);
    }
}
