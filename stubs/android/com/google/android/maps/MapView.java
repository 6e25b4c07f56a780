// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapView: not the real
// library; a plain FrameLayout that keeps its overlays, centre, zoom level and controller and
// draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * setSatellite and setBuiltInZoomControls only store a flag here, where the add-on's MapView
 * switches imagery and shows zoom buttons.
 */
public class MapView extends FrameLayout {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * apiKey is ignored in this stub.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
    }

    void setZoomLevel(int level) {
        zoomLevel = level;
    }
}
