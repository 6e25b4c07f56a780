/*
 * Base for a map screen that shows the client and nearby drivers on a Google MapView. The
 * constructor clears the view's overlays and puts the driver overlay at index 0 and the user
 * overlay at index 1; later lookups fetch them by those indexes. Client position updates fall back
 * from invalid coordinates to a saved last position, the user's locality, then the default city of
 * the stored country. Driver updates from subclasses pass straight to the driver overlay, which
 * they must commit before redrawing. destroy stops requests, saves the position and releases
 * markers, overlays and the map view in that order.
 */
package com.cytebex.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.cytebex.R;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.cytebex.google.api.models.Country;
import com.cytebex.google.api.models.Locality;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleMapBase {

    /**
     * Fixed overlay slots in the map's overlay list; the overlay getters depend on these indexes.
     */
    protected final static int INDEX_DRIVER = 0;
    protected final static int INDEX_USER = 1;
    protected final static int CLIENT_ID = 100;
    /**
     * Marker for "no coordinate": passed in to request a fallback position, and returned by the
     * getters when the user overlay has no point.
     */
    public static final double WRONG_LAT_LNG_VALUE = -360;
    public static int ZOOM_WITH_RADIUS = 20;
    /**
     * Static, so one call to setShowLastPosition affects every instance.
     */
    private static boolean IS_SHOW_LAST_POSITION = false;
    protected double defaultLatitude;
    protected double defaultLongitude;
    protected android.content.Context context;
    protected MapView gMap;
    protected MapController mapController;
    protected List<Overlay> mapOverlays;
    protected Drawable marker_client;
    protected Drawable marker_driver;
    protected Drawable marker_driver_disable;

    protected abstract void startRequest();

    public abstract void stop();

    public GoogleMapBase(MapView gMap, android.content.Context context) {
        // The default country's default city supplies the last-resort coordinates for
        // changeClientPosition.
        Country defaultCountry = Country.getCountryBySharedPref(context);
        Locality defaultLocality = defaultCountry.defaultCity;
        defaultLatitude = defaultLocality.latitude;
        defaultLongitude = defaultLocality.longitude;
        this.context = context;
        this.gMap = gMap;

        PreferenceManager.getDefaultSharedPreferences(context);

        mapOverlays = ((List) (this.gMap.getOverlays()));
        mapController = this.gMap.getController();

        // After clearing, both getters below find no overlay, catch the lookup error and build new
        // ones, which are added at indexes 0 and 1.
        if (mapOverlays.size() > 0) {
            mapOverlays.clear();
        }
        this.gMap.setSatellite(false);
        this.gMap.setBuiltInZoomControls(false);
        ((List) mapOverlays).add(INDEX_DRIVER, getDriverItemOverlay());
        ((List) mapOverlays).add(INDEX_USER, getUserItemOverlay());
    }

    /**
     * Values of zero or less leave the current zoom unchanged.
     */
    public void zoom(int n) {
        if (n > 0) {
            mapController.setZoom(n);
        }
    }

    public void changeClientPosition(double lat, double lng, boolean isSetCenter, boolean isAnimation, int ZOOM_TYPE) {
        // A zoom of -1 means "use 22".
        int zoom = ZOOM_TYPE != -1 ? ZOOM_TYPE : 22;

        // Fallback chain: saved last position if enabled, else the user's locality coordinates,
        // else the default city; either of the last two also sets zoom to 14.
        if (lat == WRONG_LAT_LNG_VALUE || lng == WRONG_LAT_LNG_VALUE) {
            if (IS_SHOW_LAST_POSITION) {
                lat = User.getLastLat(getContext());
                lng = User.getLastLng(getContext());
            }

            if (lat == WRONG_LAT_LNG_VALUE || lng == WRONG_LAT_LNG_VALUE) {
                try {
                    lat = Double.valueOf(User.get(getContext()).locality_latitude);
                    lng = Double.valueOf(User.get(getContext()).locality_longitude);
                } catch (Exception e) {
                    lat = defaultLatitude;
                    lng = defaultLongitude;
                }

                zoom = 14;
            }
        }
        // Degrees become micro-degrees, truncated by the int cast, e.g. lat 50.45 gives 50450000.
        GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
        changeClientPosition(geoPoint, isSetCenter, isAnimation, zoom);
    }

    /**
     * Moves the client marker, applies the zoom and recentres only if isSetCenter is true, jumping
     * or animating as chosen; does nothing once mapController is null.
     */
    public void changeClientPosition(GeoPoint geoPoint, boolean isSetCenter, boolean isAnimation, int ZOOM_TYPE) {
        if (mapController != null) {
            getUserItemOverlay().movedItem(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), CLIENT_ID);
            zoom(ZOOM_TYPE);
            if (isSetCenter == true) {
                if (isAnimation == false) {
                    mapController.setCenter(geoPoint);
                } else {
                    mapController.animateTo(geoPoint);
                }
            }
            gMap.invalidate();
        }
    }

    /**
     * Reads the client marker's point back in degrees, e.g. 50450000 becomes 50.45; with no point
     * it returns -360.
     */
    public double getLatitudeFromUserMarket() {
        GeoPoint geoPoint = getUserItemOverlay().getPoint();
        double latitudeClient = 0;

        if (geoPoint != null) {
            latitudeClient = geoPoint.getLatitudeE6() / 1E6;
        } else {
            latitudeClient = WRONG_LAT_LNG_VALUE;
        }

        return latitudeClient;
    }

    public double getLongitudeFromUserMarket() {
        GeoPoint geoPoint = getUserItemOverlay().getPoint();
        double longitudeClient = 0;

        if (geoPoint != null) {
            longitudeClient = geoPoint.getLongitudeE6() / 1E6;
        } else {
            longitudeClient = WRONG_LAT_LNG_VALUE;
        }
        return longitudeClient;
    }

    /**
     * Fetches the overlay stored at index 1; if that fails or the slot is empty it returns a new
     * overlay that is not attached to the map.
     */
    public UserItemOverlay getUserItemOverlay() {
        UserItemOverlay userItemOverlay = null;

        try {
            userItemOverlay = ((UserItemOverlay) mapOverlays.get(INDEX_USER));
        } catch (Exception e) {

        }

        if (userItemOverlay == null)
            userItemOverlay = new UserItemOverlay(this);

        return userItemOverlay;
    }

    public DriverItemOverlay getDriverItemOverlay() {
        DriverItemOverlay driverItemOverlay = null;

        try {
            driverItemOverlay = ((DriverItemOverlay) mapOverlays.get(INDEX_DRIVER));
        } catch (Exception e) {

        }

        if (driverItemOverlay == null) {
            driverItemOverlay = new DriverItemOverlay(this);
        }

        return driverItemOverlay;
    }

    /**
     * Loads the drawable and sets its bounds to its natural size; the marker getters cache the
     * result so all markers share one drawable per icon.
     */
    protected Drawable getIcon(int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public Drawable getDrawableClient() {
        if (marker_client == null) {
            marker_client = getIcon(R.drawable.marker_client);
        }
        return marker_client;
    }

    public Drawable getDrawableDriver() {
        if (marker_driver == null) {
            marker_driver = getIcon(R.drawable.marker_driver);
        }

        return marker_driver;
    }

    public Drawable getDrawableDisableDriver() {
        if (marker_driver_disable == null) {
            marker_driver_disable = getIcon(R.drawable.marker_driver_disable);
        }

        return marker_driver_disable;
    }

    /**
     * Location changes go through the same path as new drivers, which moves existing markers or
     * adds missing ones.
     */
    public void notifyChangeLocationDrivers(ArrayList<ShortDriverInfo> listNewLocationDrivers) {
        notifyNewDrivers(listNewLocationDrivers);
    }

    public void notifyChangeStatusDrivers(ArrayList<ShortDriverInfo> listNewLocationDrivers) {
        getDriverItemOverlay().updateStatusItemArray(listNewLocationDrivers);
    }

    public void notifyRemoveDrivers(int[] listRemoveLocationDrivers) {
        getDriverItemOverlay().removeItemArray(listRemoveLocationDrivers);
    }

    public void notifyNewDrivers(ArrayList<ShortDriverInfo> listNewLocationDrivers) {
        getDriverItemOverlay().movedItemArray(listNewLocationDrivers);
    }

    protected Context getContext() {
        return context;
    }

    public void saveLastLocation(double latitude, double longitude){
        if (IS_SHOW_LAST_POSITION)
            User.saveLastLatLng(getContext(), latitude, longitude);
    }

    /**
     * The position is saved after stop and before the overlays are destroyed, while the user
     * overlay can still be found.
     */
    public void destroy() {
        stop();
        saveLastLocation(getLatitudeFromUserMarket(), getLongitudeFromUserMarket());

        if (marker_driver != null)
            marker_driver.setCallback(null);

        if (marker_driver_disable != null)
            marker_driver_disable.setCallback(null);

        if (marker_client != null)
            marker_client.setCallback(null);

        // The overlays are destroyed before the list is cleared, because the getters find them by
        // index in that list.
        getUserItemOverlay().destroy();
        getDriverItemOverlay().destroy();
        mapOverlays.clear();

        mapController = null;
        mapOverlays = null;

        gMap.removeAllViews();
        gMap.removeAllViewsInLayout();
        this.gMap = null;
    }

    /**
     * Set change show last location state
     * @param isShowLastLocation true - set last location, false - don't set last location
     */
    public void setShowLastPosition(boolean isShowLastLocation){
        // Writes the static flag, changing the behaviour for all instances.
        IS_SHOW_LAST_POSITION = isShowLastLocation;
    }

    public MapView getMapView() {
        return gMap;
    }
}
