/*
 * Map overlay that, when built, flattens a Road's point segments into one list of GeoPoints in
 * integer microdegrees and moves the given map view so the route's first and last points fit on
 * screen. Drawing calls the base Overlay draw and then drawPath. Start and end points are held
 * separately through plain accessors.
 */
package com.cytebex.map.routes;

import android.graphics.Canvas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

public class RoadOverlay extends Overlay {

    Road mRoad;
    ArrayList<GeoPoint> mPoints;
    private GeoPoint startPoint;
    private GeoPoint endPoint;

    public RoadOverlay(Road road, MapView mv) {
        mRoad = road;

        // Without route segments or a map view, mPoints stays null and the camera is left
        // unchanged.
        if (road.mRoute.size() > 0 && mv != null) {
            mPoints = new ArrayList<GeoPoint>();
            for (int i = 0; i < road.mRoute.size(); i++) {
                for (int j = 0; j < road.mRoute.get(i).size(); j++) {
                    Point point = road.mRoute.get(i).get(j);
                    // GeoPoint takes integer microdegrees, so latitude 55.75 becomes 55750000; the
                    // cast truncates toward zero.
                    mPoints.add(new GeoPoint((int) (point.mLatitude * 1E6), (int) (point.mLongitude * 1E6)));
                }
            }
            // Centre is the midpoint of the first and last points only, not of every point: a
            // first latitude of 55000000 and a last of 56000000 give 55500000.
            int moveToLat = (mPoints.get(0).getLatitudeE6() + (mPoints.get(mPoints.size() - 1).getLatitudeE6() - mPoints
                    .get(0).getLatitudeE6()) / 2);
            int moveToLong = (mPoints.get(0).getLongitudeE6() + (mPoints.get(mPoints.size() - 1).getLongitudeE6() - mPoints
                    .get(0).getLongitudeE6()) / 2);
            GeoPoint moveTo = new GeoPoint(moveToLat, moveToLong);

            GeoPoint current = mPoints.get(0);
            GeoPoint destination = mPoints.get(mPoints.size() - 1);
            MapController mapController = mv.getController();
            double fitFactor = 1.7;
            // The span is the first-to-last difference enlarged by 1.7 so both ends sit inside the
            // view; a latitude gap of 1000000 asks for a span of 1700000.
            mapController.zoomToSpan((int) Math.abs((current.getLatitudeE6() - destination.getLatitudeE6()) * fitFactor),
                    (int) Math.abs((current.getLongitudeE6() - destination.getLongitudeE6()) * fitFactor));
            mapController.animateTo(moveTo);
        }
    }

    public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
        super.draw(canvas, mv, shadow);
        drawPath(mv, canvas);
        return true;
    }

    public void drawPath(MapView mv, Canvas canvas) {

    }

    public void setStartPoint(GeoPoint startPoint) {
        this.startPoint = startPoint;
    }

    public GeoPoint getStartPoint() {
        return startPoint;
    }

    public void setEndPoint(GeoPoint endPoint) {
        this.endPoint = endPoint;
    }

    public GeoPoint getEndPoint() {
        return endPoint;
    }

}
