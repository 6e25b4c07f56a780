/*
 * Checks what happens when the client accepts driver 101's offer on order 1001 while the driver
 * watches the order list. A dialog asks him to set off, and its button opens the active order. The
 * order's status is checked both in the app's store and on the server: accepted before the click,
 * active after it. The offer is placed before login, and order 1004 is removed so that its
 * personal pop-up cannot cover the list.
 */
package com.lanleza.dialog;

import static com.lanleza.activity.DetailsOrderActivityTest.storedStatus;
import static com.lanleza.activity.OrderListActivityTest.json;
import static com.lanleza.activity.OrderListActivityTest.logIn;
import static com.lanleza.activity.OrderListActivityTest.offer;
import static com.lanleza.activity.OrderListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.OrderListActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

public class NotifyActiveOrderDialogTest extends AppTestBase {

    @Before
    public void setUp() {
        BackendServer.setHoldMillis(300);
    }

    @Test
    public void acceptedOfferAsksTheDriverToSetOffAndOpensTheActiveOrder() throws Exception {
        long offerId = offer(1001, 9);
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        // The offer is accepted only once row 1001 shows, so the list has synced the order before
        // its status changes.
        assertTrue(device.until(() -> row(list, 1001) != null, 10000));
        BackendServer.client("accept-offer", json("offer_id", offerId));
        NotifyActiveOrderDialog dialog = device.waitFor(NotifyActiveOrderDialog.class, 15000);
        assertTrue(Device.texts(dialog), Device.texts(dialog).contains("Клиент принял Ваше предложение | Для продолжения"));
        assertTrue(Device.texts(dialog).contains("пр. Независимости, 4"));
        // Before the driver answers, the stored copy already says accepted.
        assertEquals("accepted", storedStatus(1001));
        dialog.findViewById(R.id.submitModal).performClick();
        device.waitFor(ProfileOrder.class, 10000);
        assertEquals("active", BackendServer.order(1001).get("status").getAsString());
        assertEquals("active", storedStatus(1001));
    }
}
