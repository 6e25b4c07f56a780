/*
 * Robolectric tests of the DriversMap screen against the stub BackendServer. One test goes from
 * log-in through the check_taxi button to the map and watches a second driver's marker move after
 * a gps-update. The other test rebuilds the map from a saved Bundle. The point helper reads marker
 * positions by calling the driver overlay's createItem reflectively, so both tests rely on that
 * overlay holding one item per driver in index order.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cytebex.datalayer.entity.ShortDriverInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

import stubs.backend.BackendServer;

public class DriversMapTest extends AppTestBase {

    /** Logs the data file's driver 101 in from the start and returns the order list (the client first withdraws
     *  the personal order 1004, whose pop-up would cover the list). */
    public static OrderListActivity logIn(Device device) {
        JsonObject personal = new JsonObject();
        personal.addProperty("order_id", 1004);
        try {
            BackendServer.client("remove-order", personal);
        } catch (java.io.IOException e) {
            // A failed withdrawal becomes an unchecked exception, so the static helper needs no
            // throws clause and the test stops before logging in with the order still pending.
            throw new IllegalStateException(e);
        }
        device.logIn(53.9045, 27.5615);
        return device.waitFor(OrderListActivity.class, 30000);
    }

    static GeoPoint point(DriversMap map, int i) {
        // createItem is called by reflection, not through a public getter. i must be below the
        // overlay's size(), which the caller makes sure of by first waiting for size() == 1.
        Object item = ReflectionHelpers.callInstanceMethod(map.mapHelper.getDriverItemOverlay(), "createItem", ClassParameter.from(int.class, i));
        return ((OverlayItem) item).getPoint();
    }

    @Test
    public void mapShowsTheDriversAroundAndFollowsThem() throws Exception {
        logIn(device).findViewById(R.id.check_taxi).performClick();
        DriversMap map = device.waitFor(DriversMap.class, 5000);
        assertTrue(device.until(() -> map.mapHelper.getDriverItemOverlay().size() == 1, 10000));
        // GeoPoint stores degrees times one million, so 53893000 is 53.893 degrees, driver 102's
        // starting latitude.
        assertEquals(53893000, point(map, 0).getLatitudeE6());
        JsonObject moved = new JsonObject();
        moved.addProperty("latitude", 53.91);
        moved.addProperty("longitude", 27.57);
        // Code 0 means the server accepted the position update; the open map then has to pick it
        // up on its own within ten seconds.
        assertEquals(0, BackendServer.call(102, "gps-update", moved).get("code").getAsInt());
        // 53.91 becomes 53910000 in microdegrees. The longitude is checked only after this wait,
        // since both come from the same update.
        assertTrue(device.until(() -> point(map, 0).getLatitudeE6() == 53910000, 10000));
        assertEquals(27570000, point(map, 0).getLongitudeE6());
    }

    @Test
    public void recreatedMapShowsTheDriversItHadAtOnce() {
        ShortDriverInfo info = new ShortDriverInfo();
        info.id = 102;
        info.status = "free";
        info.latitude = 53.893;
        info.longitude = 27.548;
        ArrayList<ShortDriverInfo> points = new ArrayList<>();
        points.add(info);
        Bundle saved = new Bundle();
        saved.putParcelableArrayList("pointsData", points);
        // Only create(saved) runs, without start or resume, so the single marker has to come from
        // the saved "pointsData" list.
        DriversMap map = Robolectric.buildActivity(DriversMap.class).create(saved).get();
        assertEquals(1, map.mapHelper.getDriverItemOverlay().size());
    }
}
