/*
 * Keeps one map marker per driver, keyed by the driver id written into each item's title. Batch
 * calls from GoogleMapBase move, restyle or remove markers without repopulating, and the caller
 * then calls commit(), which runs populate() so the map reads the new list through size and
 * createItem. Every method that touches the list is synchronized, so updates and populate share
 * one lock. Marker images come from the helper's cached drawables, with "busy" drivers drawn with
 * the disabled icon. Tap, draw and index calls into the base class are wrapped so that their
 * exceptions do not escape.
 */
package com.cytebex.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.cytebex.datalayer.entity.ShortDriverInfo;

import java.util.ArrayList;

public class DriverItemOverlay extends ItemizedOverlay<CrashFixOverlayItem> {

    /**
     * Backing list read by populate through createItem; its order is the item index order the
     * overlay uses.
     */
    private ArrayList<CrashFixOverlayItem> myOverlays = new ArrayList<CrashFixOverlayItem>();
    GoogleMapBase helper = null;

    public DriverItemOverlay(GoogleMapBase helper) {
        super(null);
        // Runs populate on the still-empty list so the overlay starts with zero items.
        populate();
        this.helper = helper;
    }

    @Override
    protected synchronized CrashFixOverlayItem createItem(int i) {
        return myOverlays.get(i);
    }

    public synchronized void movedItemArray(ArrayList<ShortDriverInfo> driverInfo) {
        for (ShortDriverInfo driver : driverInfo) {
            // Degrees become micro-degrees for GeoPoint and are truncated by intValue, e.g.
            // 50.4501 gives 50450100.
            Double latDouble = driver.latitude * 1E6;
            Double lonDouble = driver.longitude * 1E6;

            __movedItemWithoutPopulate(latDouble.intValue(), lonDouble.intValue(), driver.id, driver.status);
        }
    }

    /**
     * Builds a new item and either swaps it in for the item whose title matches the id or appends
     * it; populate is not called, so the change shows only after commit or movedItem.
     */
    public synchronized void __movedItemWithoutPopulate(int lat, int lng, int driverIDInt, String status) {
        String driverID = String.valueOf(driverIDInt);

        GeoPoint point = new GeoPoint(lat, lng);
        CrashFixOverlayItem overlayItem = new CrashFixOverlayItem(point, driverID, null);
        // Any status equal to "busy", ignoring case, selects the disabled marker; every other
        // status gets the normal one.
        boolean isDisableDriver = status.equalsIgnoreCase("busy");

        Drawable marker = isDisableDriver ?  helper.getDrawableDisableDriver() : helper.getDrawableDriver();
        // boundCenterBottom sets the drawable bounds so the bottom centre of the icon sits on the
        // point.
        overlayItem.setMarker(boundCenterBottom(marker));

        if (myOverlays.size() > 0) {
            for (int i = 0; i < myOverlays.size(); i++) {
                String title = myOverlays.get(i).getTitle();

                if (title.equalsIgnoreCase(driverID)) {
                    final OverlayItem lastOverlay = myOverlays.get(i);

                    final Drawable lastMarker = lastOverlay.getMarker(0);

                    // Detaching the callback stops the old marker drawable from holding a
                    // reference to the view before the item is replaced.
                    if (lastMarker != null)
                        lastMarker.setCallback(null);

                    lastOverlay.setMarker(null);

                    // Replacing in place keeps one item per driver id and the item's index
                    // unchanged; the early return skips the append.
                    myOverlays.set(i, overlayItem);
                    return;
                }
            }
        }
        myOverlays.add(overlayItem);
    }

    public synchronized void updateStatusItemArray(ArrayList<ShortDriverInfo> driverInfo) {
        for (ShortDriverInfo driver : driverInfo) {
            __updateItemStatus(driver.id, driver.status);
        }
    }

    /**
     * Swaps the marker of each existing item whose title matches the id without moving it; ids
     * with no item are ignored.
     */
    private synchronized void __updateItemStatus(int driverIDInt, String status) {
        boolean isDisableDriver = status.equalsIgnoreCase("busy");
        String driverID = String.valueOf(driverIDInt);

        if (myOverlays.size() > 0) {
            for (OverlayItem currentOverlay : myOverlays) {
                String title = currentOverlay.getTitle();

                if (title.equalsIgnoreCase(driverID)) {
                    currentOverlay.setMarker(boundCenterBottom(isDisableDriver ? helper.getDrawableDisableDriver() : helper.getDrawableDriver()));
                }
            }
        }
    }

    public synchronized void removeItemArray(int[] idArray) {
        for (int id : idArray) {
            __removeItemWithoutPopulate(id);
        }
    }

    /**
     * Removes the first item whose title matches the id and returns true, or false if none
     * matched; populate is left to the caller.
     */
    public synchronized boolean __removeItemWithoutPopulate(Integer driverIDInt) {
        String driverID = String.valueOf(driverIDInt);

        for (int i = 0; i < myOverlays.size(); i++) {
            String title = myOverlays.get(i).getTitle();

            if (title.equalsIgnoreCase(driverID)) {
                final OverlayItem lastOldOverlayItem = myOverlays.get(i);
                final Drawable lastOldDrawable = lastOldOverlayItem.getMarker(0);
                if (lastOldDrawable != null)
                    lastOldDrawable.setCallback(null);
                lastOldOverlayItem.setMarker(null);
                myOverlays.remove(i);
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return myOverlays.size();
    }

    /**
     * Applies all pending changes to the map; call after the batch methods and before redrawing.
     */
    public synchronized void commit() {
        populate();
    }

    /**
     * Detaches and clears every marker, empties the list, removes the map view's child views,
     * resets focus with setLastFocusedIndex(-1) and repopulates, so the overlay reports zero items
     * before the helper is dropped.
     */
    public synchronized void destroy() {
        if (myOverlays.size() > 0) {
            for (OverlayItem currentOverlay : myOverlays) {
                final Drawable oldDrawable = currentOverlay.getMarker(0);
                if (oldDrawable != null) {
                    oldDrawable.setCallback(null);
                }
                currentOverlay.setMarker(null);
            }
            myOverlays.clear();
        }
        helper.getMapView().removeAllViews();
        setLastFocusedIndex(-1);
        populate();
        helper = null;
    }

    /**
     * Single-item variant that moves the marker and repopulates at once.
     */
    public synchronized void movedItem(int lat, int lng, Integer driverIDInt, String status) {
        __movedItemWithoutPopulate(lat, lng, driverIDInt, status);
        populate();
    }

    /**
     * Returns false without calling the base class, so this overlay never consumes touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent arg0, MapView arg1) {

        return false;
    }

    /**
     * Exceptions from the base tap handling are swallowed and the tap is reported as not handled.
     */
    @Override
    protected boolean onTap(int arg0) {
        try {
            return super.onTap(arg0);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean onTap(GeoPoint arg0, MapView arg1) {
        try {
            return super.onTap(arg0, arg1);
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * If the base class throws, -1 is returned as the index.
     */
    @Override
    protected int getIndexToDraw(int arg0) {
        try {
            return super.getIndexToDraw(arg0);
        } catch (Exception e) {

        }

        return -1;
    }

    /**
     * Drawing errors are printed and swallowed so that one failed draw does not propagate out of
     * the map's draw pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            super.draw(canvas, mapView, shadow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        try {
            return super.draw(canvas, mapView, shadow, when);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
