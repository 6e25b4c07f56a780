/*
 * Checks the screen of the driver's active orders. Orders are put into the active state directly
 * on BackendServer through take, so the list has known content. The screen is then reached either
 * from the order list's menu or launched directly with a stored driver. Each row's close button
 * opens a context menu whose first item marks the order done and whose second cancels it. Results
 * are checked on the server's order status, the adapter count and the dialogs or toast shown.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

public class ActiveOrdersActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // A GPS fix is set before each test so the screens have a location to work with.
        Device.gps(53.9, 27.56);
    }

    /** The driver takes the order (as the app's take-Order does), and starts out to the client if asked. */
    private static void take(long orderId, boolean onTheWay) throws Exception {
        JsonObject order = new JsonObject();
        order.addProperty("order_id", orderId);
        // Every call here is made as driver 101, the driver the log-in helpers sign in.
        BackendServer.call(101, "take-Order", order);
        if (onTheWay) {
            BackendServer.call(101, "notify-accepted", order);
        }
    }

    /** Opens the context menu of a row through its close button and picks an item. */
    private void contextMenu(ActiveOrdersActivity screen, int row, int item) {
        // The close button is looked up inside the row's own view, so the row must already be laid
        // out as a child of the list view.
        screen.listView.getChildAt(row).findViewById(R.id.closeButton).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void activeOrdersAreDoneAndCancelledFromTheirContextMenu() throws Exception {
        OrderListActivity list = ProfileActivityTest.logIn(device);
        take(1003, true);
        // Builds a dispatcher order with only a pick-up point and no destination. Its id is read
        // from the reply's results.id and then taken like order 1003.
        JsonObject from = new JsonObject(), order = new JsonObject();
        from.addProperty("latitude", 53.8985);
        from.addProperty("longitude", 27.556);
        from.addProperty("place", "ул. Ленина, 10");
        order.add("where_from", from);
        order.addProperty("is_dispatcher", 1);
        long withoutDestination = BackendServer.client("prepare-order", order).getAsJsonObject("results").get("id").getAsLong();
        take(withoutDestination, true);

        ProfileActivityTest.menu(list, "Активные");
        ActiveOrdersActivity active = device.waitFor(ActiveOrdersActivity.class, 5000);
        // Both counts are awaited, because the adapter can hold two orders before the list view
        // has created rows for them, and contextMenu needs the rows.
        assertTrue(device.until(() -> active.dataAdapter.getCount() == 2 && active.listView.getChildCount() == 2, 10000));
        String texts = Device.texts(active);
        // The order without a destination is listed with "По городу" in place of a drop-off.
        assertTrue(texts, texts.contains("ул. Кирова, 2 | аэропорт Минск-2") && texts.contains("ул. Ленина, 10 | По городу"));

        // Item 0 marks the first row done. The server then reports order 1003 as done and one row
        // remains.
        contextMenu(active, 0, 0);
        assertTrue(device.until(() -> active.dataAdapter.getCount() == 1, 10000));
        assertEquals("done", BackendServer.order(1003).get("status").getAsString());
        // With 1003 gone, row 0 is the order without a destination. Item 1 cancels it, and with no
        // active order left the screen finishes and shows a toast.
        contextMenu(active, 0, 1);
        assertTrue(device.until(active::isFinishing, 10000));
        assertEquals("cancel", BackendServer.order(withoutDestination).get("status").getAsString());
        assertEquals("У вас нет активных заказов", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDoneShowsTheServersMessageAndKeepsTheOrder() throws Exception {
        ProfileActivityTest.storeDriver();
        // The order is taken without notify-accepted, so it stays accepted and the server refuses
        // to mark it done.
        take(1003, false);
        ActiveOrdersActivity active = device.launch(ActiveOrdersActivity.class);
        assertTrue(device.until(() -> active.listView.getChildCount() == 1, 10000));
        contextMenu(active, 0, 0);
        // The refusal arrives as an alert dialog with the server's message. The test waits until
        // the latest dialog both exists and holds that text.
        assertTrue(device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Нет активного заказа"), 10000));
        assertEquals(1, active.dataAdapter.getCount());
        assertEquals("accepted", BackendServer.order(1003).get("status").getAsString());
    }
}
