/*
 * Tests of the dialog in which a driver's price offer on order 1001 waits for the client's answer.
 * offer() logs in through DriversMapTest, picks order 1001 out of driver 101's parse-orders list
 * and launches the dialog with that order and the price as extras. One test plays the client, who
 * finds driver 101's offer and accepts it over the stub backend, and then checks the result the
 * dialog returns. The other test offers a price that the server refuses.
 */
package com.lanleza.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cytebex.datalayer.entity.Order;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.DriversMapTest;
import com.lanleza.taxi.R;

import org.junit.Test;

import stubs.backend.BackendServer;

public class ListenOfferDialogTest extends AppTestBase {

    /** The logged-in driver offers the price on order 1001 as its callers would start the dialog. */
    ListenOfferDialog offer(float price) throws Exception {
        DriversMapTest.logIn(device);
        // If 1001 is not in the list, order stays null and the dialog gets a null extra. If it
        // appears more than once, the last match wins.
        Order order = null;
        for (JsonElement e : BackendServer.call(101, "parse-orders", null).getAsJsonObject("results").getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("id").getAsLong() == 1001) {
                order = new Gson().fromJson(e, Order.class);
            }
        }
        return device.launch(new Intent(Device.app(), ListenOfferDialog.class).putExtra("order", order).putExtra("price", price));
    }

    @Test
    public void offerIsMadeAcceptedByTheClientAndTheDriverSetsOff() throws Exception {
        ListenOfferDialog dialog = offer(9.5f);
        View setOff = dialog.findViewById(R.id.buttonNotifyAccept);
        View cancel = dialog.findViewById(R.id.buttonCansel);
        // Polls for up to 10 s until the cancel button shows before acting as the client.
        assertTrue(device.until(() -> cancel.getVisibility() == View.VISIBLE, 10000));
        JsonObject request = new JsonObject();
        request.addProperty("order_id", 1001);
        JsonObject offers = BackendServer.client("parse-offers", request).getAsJsonObject("results");
        // Only driver 101's offer is taken. Without one, the request has no offer_id and the
        // assertion on code 0 below would fail.
        for (JsonElement e : offers.getAsJsonArray("offers")) {
            if (e.getAsJsonObject().get("driver_id").getAsLong() == 101) {
                request.addProperty("offer_id", e.getAsJsonObject().get("id").getAsLong());
            }
        }
        assertEquals(0, BackendServer.client("accept-offer", request).get("code").getAsInt());
        assertTrue(device.until(() -> setOff.getVisibility() == View.VISIBLE, 10000));
        setOff.performClick();
        // Setting off finishes the dialog with RESULT_OK and a clientInfo parcelable, and the
        // server's order becomes active.
        assertTrue(device.until(dialog::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertNotNull(shadowOf(dialog).getResultIntent().getParcelableExtra("clientInfo"));
        assertEquals("active", BackendServer.order(1001).get("status").getAsString());
    }

    @Test
    public void priceAboveTheGroupLimitClosesWithTheServerError() throws Exception {
        // 30 is above the group's price limit, so the dialog closes with ERROR_CODE and passes on
        // the server's error code 14 in the code extra.
        ListenOfferDialog dialog = offer(30f);
        assertTrue(device.until(dialog::isFinishing, 10000));
        assertEquals(ListenOfferDialog.ERROR_CODE, shadowOf(dialog).getResultCode());
        assertEquals(14, shadowOf(dialog).getResultIntent().getIntExtra("code", 0));
    }
}
