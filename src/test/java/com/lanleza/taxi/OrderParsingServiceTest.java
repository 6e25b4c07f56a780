/*
 * Tests the running order-parsing service. A GPS fix reaches the stub backend as driver 101's
 * position. When the client then accepts the driver's offer on order 1001, the set-off dialog
 * counts down the time left to reach the client. The countdown's mm:ss text is compared with the
 * delivery duration stored for order 1001 in the app's SQLite database.
 */
package com.lanleza.taxi;

import static com.lanleza.activity.OrderListActivityTest.json;
import static com.lanleza.activity.OrderListActivityTest.logIn;
import static com.lanleza.activity.OrderListActivityTest.offer;
import static com.lanleza.activity.OrderListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.cytebex.datalayer.entity.OrderDeliveryData;
import com.cytebex.db.DatabaseManager;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.OrderListActivity;
import com.lanleza.dialog.NotifyActiveOrderDialog;

import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

public class OrderParsingServiceTest extends AppTestBase {

    @Before
    public void setUp() {
        BackendServer.setHoldMillis(300);
    }

    @Test
    public void runningServiceUploadsThePositionAndCountsDownToTheAcceptedOrdersPickUp() throws Exception {
        long offerId = offer(1001, 9);
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        assertTrue(device.until(() -> row(list, 1001) != null, 10000));
        Device.gps(53.93, 27.61);
        // Polls for up to 15 s for the uploaded latitude before checking the longitude.
        assertTrue(device.until(() -> BackendServer.user(101).get("latitude").getAsDouble() == 53.93, 15000));
        assertEquals(27.61, BackendServer.user(101).get("longitude").getAsDouble(), 1e-9);

        BackendServer.client("accept-offer", json("offer_id", offerId));
        NotifyActiveOrderDialog dialog = device.waitFor(NotifyActiveOrderDialog.class, 15000);
        assertTrue(device.until(() -> dialog.findViewById(R.id.countdownDeliveryTimerWrapper).getVisibility() == View.VISIBLE, 10000));
        String shown = ((TextView) dialog.findViewById(R.id.countdownDeliveryTimer)).getText().toString();
        // Each openDatabase is paired with closeDatabase through the shared DatabaseManager.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        OrderDeliveryData delivery = OrderDeliveryData.find(OrderDeliveryData.class, db, "1001");
        DatabaseManager.getInstance().closeDatabase();
        // the time allowed to reach the client, less 12.5 %, less the seconds since the offer was accepted
        int left = Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3));
        // With a stored duration of 600 s, the display must show 525 s, give or take 10 s, which
        // covers the seconds that have passed.
        assertEquals(delivery.delivery_duration * 0.875, left, 10);
    }
}
