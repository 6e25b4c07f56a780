/*
 * Tests the city polygon screen, which show() launches with the polygon as its polygonCity extra.
 * With the server's polygon, the screen draws one polyline point per polygon vertex and moves the
 * camera inside the bounding box. On continue, it returns the same polygons with RESULT_OK. A
 * response with nothing set ends the screen at once with RESULT_CANCELED and a toast.
 */
package com.lanleza.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cytebex.datalayer.entity.IQPolygonResponse;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

public class ShowPolygonCityActivityTest extends AppTestBase {

    static ShowPolygonCityActivity show(Device device, IQPolygonResponse polygon) {
        return device.launch(new Intent(Device.app(), ShowPolygonCityActivity.class).putExtra("polygonCity", polygon));
    }

    @Test
    public void cityPolygonIsDrawnAndLookedAtAndReturnedOnContinue() throws Exception {
        IQPolygonResponse polygon = new Gson().fromJson(BackendServer.call(101, "get-Polygon-For-City", null).get("results"), IQPolygonResponse.class);
        ShowPolygonCityActivity screen = show(device, polygon);
        // The polyline and the map are private fields, so they are read by reflection.
        Polyline line = ReflectionHelpers.getField(screen, "cityPoline");
        assertEquals(polygon.getPolygon().length, line.getPoints().size());
        assertTrue(polygon.getPolygon().length > 3);
        // The camera is checked only after one more step of the device.
        device.step();
        LatLng camera = ReflectionHelpers.<CameraPosition>getField(ReflectionHelpers.getField(screen, "googleMap"), "camera").target;
        double[] box = polygon.boundingbox;
        // The comparisons read the box as minimum and maximum latitude, then minimum and maximum
        // longitude. The camera target must lie within both ranges.
        assertTrue(box[0] <= camera.latitude && camera.latitude <= box[1] && box[2] <= camera.longitude && camera.longitude <= box[3]);
        screen.findViewById(R.id.goToTaximeter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        IQPolygonResponse returned = shadowOf(screen).getResultIntent().getParcelableExtra("polygonCity");
        assertEquals(polygon.polygons, returned.polygons);
    }

    @Test
    public void malformedBoundingBoxCancels() {
        // An empty response fails the bounding-box check already at launch, so the screen is
        // finishing without the looper being run.
        ShowPolygonCityActivity screen = show(device, new IQPolygonResponse());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("boundingBox incorrect", ShadowToast.getTextOfLatestToast());
    }
}
