// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapController: not the
// real library; moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public class MapController {

    // Zoom levels 1 (whole world) to 21.
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void setZoom(int zoomLevel) {
        mapView.setZoomLevel(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel)));
    }

    /**
     * Picks the closest zoom level whose view (360 degrees of longitude at level 0, halved per
     * level) still holds the larger span.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int span = Math.max(1, Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6)));
        setZoom((int) Math.floor(Math.log(360E6 / span) / Math.log(2)));
    }
}
