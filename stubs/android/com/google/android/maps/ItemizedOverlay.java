// Stand-in for the Google Maps v1 add-on class com.google.android.maps.ItemizedOverlay: not the
// real library; keeps the items its subclass supplies (read in populate()) and draws nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again through size() and createItem(i).
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
        if (lastFocusedIndex >= items.size()) {
            lastFocusedIndex = -1;
        }
    }

    /**
     * Sets the bounds so the drawable's bottom centre sits on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable d) {
        if (d != null) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            d.setBounds(-w / 2, -h, w - w / 2, 0);
        }
        return d;
    }

    protected void setLastFocusedIndex(int i) {
        lastFocusedIndex = i;
    }

    /**
     * Called for a tap on item index; true when handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * A tap exactly on an item's point is passed to onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPoint().equals(p)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Items are drawn in list order.
     */
    protected int getIndexToDraw(int drawingOrder) {
        return drawingOrder;
    }
}
