/*
 * Shows a map of drivers, keeps the user's own marker at the latest GPS position and has the map
 * helper refresh driver data while the screen is visible. onCreate builds the helper, restores the
 * saved position and driver list or falls back to the last known GPS fix, and reads the update
 * interval and distance from preferences. onResume then registers this activity for GPS updates
 * and starts the helper's requests, and onStop unregisters and stops them. Each new fix goes into
 * lat and lng and recentres the client marker, and a preference change re-registers updates with
 * the new limits.
 */
package com.lanleza.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.cytebex.map.GoogleMapParseDrivers;
import com.lanleza.taxi.R;

import java.util.ArrayList;

public class DriversMap extends AbstractActivity implements LocationListener {

    private MapView mapView;
    private ArrayList<ShortDriverInfo> pointsData;
    GoogleMapParseDrivers mapHelper = null;
    LocationManager locationManager = null;

    /**
     * Minimum metres between GPS updates, replaced from preferences in onCreate and on each
     * preference change.
     */
    private int minDistance = 5;
    /**
     * Minimum interval between updates; it holds milliseconds once onCreate multiplies the stored
     * seconds by 1000, so the 1 here is only the preference default.
     */
    private int minTime = 1;
    /**
     * Both start at -360.0, outside any valid coordinate, and keep that value unless a saved state
     * or a last known fix replaces them before the first changeClientPosition call.
     */
    protected double lat = -360.0, lng = -360.0;
    protected String jsonData = null;

    private SharedPreferences.OnSharedPreferenceChangeListener listenerChangeSettings = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // minTime already holds milliseconds, so the default is divided by 1000 into the
            // stored unit before being multiplied back: 1000 ms gives a default of 1, and with no
            // stored value the result is 1000 ms again.
            minTime = sp.getInt("minTimeUpdateOnMap", minTime / 1000) * 1000;
            minDistance = sp.getInt("minDistanceUpdateOnMap", minDistance);
            // locationManager is null between onStop and the next onResume, so a change made then
            // only updates the fields and onResume registers with them.
            if(locationManager != null){
                locationManager.removeUpdates((DriversMap) DriversMap.this.getActivity());
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, (DriversMap) DriversMap.this.getActivity());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drivers_map);

        ((TextView)findViewById(R.id.headerTV)).setText("Таксисты");

        mapView = (MapView) findViewById(R.id.mapview);

        mapHelper = new GoogleMapParseDrivers(mapView, getContext(), false);

        locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);

        if (savedInstanceState != null) {
            pointsData = savedInstanceState.getParcelableArrayList("pointsData");
            lat = savedInstanceState.getDouble("lat");
            lng = savedInstanceState.getDouble("lng");
        }else{
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(loc != null){
                lat = loc.getLatitude();
                lng = loc.getLongitude();
            }
        }


        // Runs even with no fix, in which case the -360.0 values are what the helper receives.
        mapHelper.changeClientPosition(lat, lng, true, true, 20);

        if (pointsData != null) {
            mapHelper.setData(pointsData);
        }


        // With no stored value the default 1 becomes 1000 ms.
        minTime = sp.getInt("minTimeUpdateOnMap", minTime) * 1000;
        minDistance = sp.getInt("minDistanceUpdateOnMap", minDistance);
        sp.registerOnSharedPreferenceChangeListener(listenerChangeSettings);

        // Click listeners which return
        ImageButton imageButtonTopBeck = (ImageButton) findViewById(R.id.imageButtonTopBeck);
        imageButtonTopBeck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriversMap.this.onBackPressed();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putDouble("lat", lat);
        savedInstanceState.putDouble("lng", lng);
        // Saves the helper's current data rather than pointsData, so drivers loaded after onCreate
        // survive recreation.
        savedInstanceState.putParcelableArrayList("pointsData", mapHelper.getData());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop sets locationManager to null, so it is fetched again after each stop.
        if(locationManager == null) locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        mapHelper.startRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // Cleared so the preference listener skips re-registering while stopped.
            locationManager = null;
        }
        mapHelper.stop();
    }

    @Override
    public void onDestroy() {
        // Unregistered here because it was registered in onCreate, not onResume.
        sp.unregisterOnSharedPreferenceChangeListener(listenerChangeSettings);
        mapHelper.destroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        mapHelper.changeClientPosition(lat, lng, true, true, 20);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Toast.makeText(this, "Статус GPS был изменён: " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Сервис GPS запущен", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "GPS отключен.", Toast.LENGTH_SHORT).show();
    }
}
