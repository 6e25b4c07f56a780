/*
 * Plain OverlayItem subclass with no added behaviour, used for every driver marker.
 */
package com.cytebex.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CrashFixOverlayItem extends OverlayItem {
    public CrashFixOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }
}
