/*
 * Shows a city boundary passed in the "polygonCity" extra as a blue polyline on a Google map and
 * fits the camera to its bounding box. onCreate sets up the map, checks the box, draws the outline
 * and arranges a one-time camera move. newLatLngBounds with padding fails before the map is laid
 * out, so the move waits for the first camera change. The button and Back both return RESULT_OK
 * with the same polygon, and a bad box returns RESULT_CANCELED.
 */
package com.lanleza.taximeter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cytebex.datalayer.entity.IQPolygonResponse;
import com.cytebex.map.routes.Point;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class ShowPolygonCityActivity extends FragmentActivity
{

    private GoogleMap googleMap;
    private Polyline cityPoline;
    private boolean isFirstOnCameraChange = true;
    IQPolygonResponse polygonCity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_polygon_activity);
        setupMap();

        polygonCity = getIntent().getParcelableExtra("polygonCity");
        // Exactly four values are required because moveToBounds reads indexes 0 to 3; any other
        // length cancels before anything is drawn.
        if (polygonCity.boundingbox.length != 4) {
            Toast.makeText(getApplicationContext(), "boundingBox incorrect", Toast.LENGTH_SHORT).show();
            finishWithResult(RESULT_CANCELED);
            return;
        }

        drawPolygonCity();
        awaitMoveCameraToPolygonCity();

        findViewById(R.id.goToTaximeter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_OK);
            }
        });
    }

    public void finishWithResult(int resultCode)
    {
        if (resultCode == RESULT_OK) {
            setResult(resultCode, new Intent().putExtra("polygonCity", polygonCity));
        } else {
            setResult(resultCode);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(RESULT_OK);
    }

    protected void setupMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(false); // Не показывать кнопку "Моё местоположение" и сопутствующий функционал
    }

    /**
     * Indexes 0 and 1 are read as latitudes and 2 and 3 as longitudes, so {55.5, 56.0, 37.3, 37.9}
     * gives the corners (55.5, 37.3) and (56.0, 37.9); the 40 px padding keeps the outline off the
     * screen edges.
     */
    private void moveToBounds(double[] bbox)
    {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(bbox[0], bbox[2]));
        boundsBuilder.include(new LatLng(bbox[1], bbox[3]));

        LatLngBounds bounds = boundsBuilder.build();

        int padding = 40;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.moveCamera(cu);
    }

    public void drawPolygonCity()
    {
        // Alpha 170 of 255 makes the 14-pixel line partly transparent.
        cityPoline = googleMap.addPolyline(new PolylineOptions().width(14).color(Color.argb(170, 0,0,255)));

        List<LatLng> points = new ArrayList<LatLng>();
        Point[] jsonArray = polygonCity.getPolygon();
        for (Point p : jsonArray) {
            points.add(new LatLng(p.lat(), p.lng()));
        }

        // Points are joined in array order, and because a polyline is not closed, the outline
        // closes only if the last point repeats the first.
        cityPoline.setPoints(points);
    }

    public void awaitMoveCameraToPolygonCity()
    {
        if (cityPoline != null) {
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The flag lets only the first camera change move the camera, so later pans
                    // and zooms by the user are left alone.
                    if (isFirstOnCameraChange) {
                        moveToBounds(polygonCity.boundingbox);
                    }
                    isFirstOnCameraChange = false;
                }
            });
        }
    }
}
