/*
 * Keeps a single marker for the user's position on the map. movedItem swaps in a new item at the
 * given microdegree coordinates and repopulates the base overlay, and getPoint reads that item's
 * point back. The list methods synchronize on the overlay. The draw, tap and index overrides catch
 * exceptions from the base overlay and return a neutral value, and touch events are never
 * consumed.
 */
package com.cytebex.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

public class UserItemOverlay extends ItemizedOverlay<CrashFixOverlayItem> {

	private ArrayList<CrashFixOverlayItem> myOverlays = new ArrayList<CrashFixOverlayItem>();
	private GoogleMapBase helper = null;

	public UserItemOverlay(final GoogleMapBase helper) {
		// No default marker is passed, and populate runs while the list is still empty, so the
		// base overlay starts with zero items; helper later supplies the drawable and the map
		// view.
		super(null);
		populate();
		this.helper = helper;
	}

	@Override
	protected synchronized CrashFixOverlayItem createItem(final int i) {
		return myOverlays.get(i);
	}

	@Override
	public synchronized int size() {
		return myOverlays.size();
	}

	public synchronized GeoPoint getPoint() {
		return (myOverlays.size() > 0) ? myOverlays.get(0).getPoint() : null;
	}

	/**
	 * Replaces index 0 rather than adding, so the list holds at most one item. The old drawable's
	 * callback is cleared before it is dropped, then setLastFocusedIndex(-1) and populate refresh
	 * the base overlay.
	 */
	public synchronized void movedItem(final int latitude, final int longitude, final Integer number) {
		final GeoPoint pointFromGeoPoint = new GeoPoint(latitude, longitude);
		final CrashFixOverlayItem newOverlayItem = new CrashFixOverlayItem(pointFromGeoPoint, String.valueOf(number), null);

		newOverlayItem.setMarker(boundCenterBottom(helper.getDrawableClient()));

		if (myOverlays.size() > 0) {

			final Drawable d = myOverlays.get(0).getMarker(0);
			if (d != null) {
				d.setCallback(null);
			}
			myOverlays.get(0).setMarker(null);
			myOverlays.set(0, newOverlayItem);
		} else myOverlays.add(newOverlayItem);

		setLastFocusedIndex(-1);
		populate();
	}

	public synchronized void destroy() {
		// Expects one item in the list; it releases that marker, removes every child view of the
		// map view and drops the helper.
		final Drawable d = myOverlays.get(0).getMarker(0);
		if (d != null) {
			d.setCallback(null);
		}
		myOverlays.get(0).setMarker(null);
		myOverlays.clear();

		helper.getMapView().removeAllViews();

		setLastFocusedIndex(-1);

		populate();
		helper = null;
	}

	//TODO: donot support touch event on client point !tap on the marker!

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// Any exception from base drawing is printed and the frame is skipped, so it never escapes
		// into the map's draw pass.
		try {
			super.draw(canvas, mapView, shadow);
		} catch (final Exception ex) {
			ex.printStackTrace();

		}
	}

	@Override
	public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when) {
		try {
			return super.draw(canvas, mapView, shadow, when);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		// When the base draw throws, returning false reports that no redraw is needed.
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		// Returning false leaves every touch to other overlays and the map itself.
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		// A failing tap is swallowed and reported as not handled.
		try {
			return super.onTap(index);
		} catch (final Exception ex) {
		}
		return false;
	}

	@Override
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		try {
			return super.onTap(p, mapView);
		} catch (final Exception ex) {
		}
		return false;
	}

	@Override
	protected int getIndexToDraw(final int drawingOrder) {
		try {
			return super.getIndexToDraw(drawingOrder);
		} catch (final Exception ex) {

		}
		// -1 is returned when the base index lookup throws.
		return -1;
	}
}
