// Stand-in for the Google Maps v2 class com.google.android.gms.maps.CameraUpdateFactory: not the
// real library; makes the camera updates the callers use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c) {
                return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c) {
                return position;
            }
        };
    }

    /**
     * Centres on the bounds, north up and flat, at the zoom whose view (360 degrees of longitude
     * at zoom 0, halved per level) holds the larger span. With no view size the padding is not
     * applied.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c) {
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                double span = Math.max(Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude), 1E-6);
                float zoom = (float) Math.min(21, Math.max(0, Math.floor(Math.log(360 / span) / Math.log(2))));
                LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
                return new CameraPosition(centre, zoom, 0, 0);
            }
        };
    }
}
