/*
 * Robolectric tests of the driver's order list against the stub BackendServer. They check that the
 * list follows orders the client creates, changes and removes, and that it shows the balance and
 * plays sound and vibration. They check that service errors become retry-or-exit alerts. They
 * check that the close button hides an order, deletes an offer, or does both. Static helpers build
 * JSON bodies, create client orders and driver offers, find a row by order id and wait for a new
 * alert; the tests chain them after logIn.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.cytebex.datalayer.entity.Order;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

public class OrderListActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // Runs before each test, so all of them share the 300 ms hold setting on the stub server.
        BackendServer.setHoldMillis(300);
    }

    /** Logs the data file's driver 101 in through EnterActivity and returns the order list. */
    public static OrderListActivity logIn(Device device) {
        device.logIn(53.9, 27.56);
        // shown holds every activity that was displayed, so the list is found even if another
        // activity covers it.
        assertTrue(device.until(() -> device.shown.stream().anyMatch(a -> a instanceof OrderListActivity), 20000));
        return (OrderListActivity) device.shown.stream().filter(a -> a instanceof OrderListActivity).findFirst().get();
    }

    public static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException. Gson turns each value into a JSON tree, so json("order_id", 5, "x",
        // true) gives {"order_id":5,"x":true}.
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        }
        return o;
    }

    public static JsonObject place(double lat, double lng, String name) {
        return json("latitude", lat, "longitude", lng, "place", name);
    }

    /** Creates an order as the data file's client would; returns its id. */
    public static long clientOrder(Object... kv) throws Exception {
        JsonObject data = json(kv);
        // JsonObject.add replaces an existing property, so the pick-up is always this place, while
        // the destination is added only when kv has no where_to.
        data.add("where_from", place(53.8985, 27.556, "ул. Ленина, 10"));
        if (!data.has("where_to")) data.add("where_to", place(53.9023, 27.5511, "ул. Немига, 5"));
        return BackendServer.client("prepare-order", data).getAsJsonObject("results").get("id").getAsLong();
    }

    public static Order row(OrderListActivity list, long orderId) {
        for (Order o : list.getAdapter().getData()) {
            if (o.id == orderId) return o;
        }
        // null means the adapter holds no such order; tests poll for it to see a removal.
        return null;
    }

    /** Taps a view (R.id.closeButton or R.id.bodyContentLinLayout) of the order's row. */
    public static void tap(OrderListActivity list, long orderId, int viewId) {
        int pos = list.getAdapter().getData().indexOf(row(list, orderId));
        // Builds the row view from the adapter at the order's position and clicks the wanted child
        // in it.
        list.getAdapter().getView(pos, null, list.listViewOrder).findViewById(viewId).performClick();
    }

    /** Waits for an alert (not a progress dialog) other than the given one, and returns it. */
    public static AlertDialog alert(Device device, AlertDialog before) {
        assertTrue(device.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded. before lets a caller wait for
            // the next alert after one it already holds.
            return d != null && d != before && !(d instanceof ProgressDialog);
        }, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Makes an offer as driver 101 would; returns its id. */
    public static long offer(long orderId, double tariff) throws Exception {
        return BackendServer.call(101, "accept-order", json("order_id", orderId, "tariff", tariff)).getAsJsonObject("results").get("offer_id").getAsLong();
    }

    /** The code the server gives driver 101 for the offer's status: 0 live, 11 removed. */
    static int offerCode(long offerId) throws Exception {
        return BackendServer.call(101, "listen-status-offer", json("offer_id", offerId, "disableLongPool", true)).get("code").getAsInt();
    }

    @Test
    public void listFollowsNewChangedAndWithdrawnOrdersWithBalanceSoundAndVibration() throws Exception {
        BackendServer.client("remove-order", json("order_id", 1004));
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // The notification stream is set to 5 before log-in; the test later expects the service's
        // mp3 player to be playing.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        OrderListActivity list = logIn(device);
        // With order 1004 withdrawn first, the test expects exactly four rows.
        assertTrue(device.until(() -> list.getAdapter().getCount() == 4, 10000));
        assertEquals("Ваш Баланс: 25.50 BYN", list.balanceDisplayLabel.getText().toString());
        Vibrator vibrator = (Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration patterns alternate off and on times in milliseconds: wait 0, vibrate 200,
        // pause 250, vibrate 300.
        assertArrayEquals(new long[]{0, 200, 250, 300}, shadowOf(vibrator).getPattern());
        // mp3 is a private field of the running OrderParsingService, read by reflection.
        MediaPlayer mp3 = ReflectionHelpers.getField(device.service(OrderParsingService.class), "mp3");
        assertTrue(mp3.isPlaying());

        long id = clientOrder("rec_tariff", 7);
        assertTrue(device.until(() -> row(list, id) != null, 10000));
        assertEquals("ул. Ленина, 10", row(list, id).getWhereFromLabel());
        assertEquals(7, row(list, id).getOrderCost(), 0.001);
        // add_tariff 2 raises the cost from 7 to 9, and the open list must show the change without
        // being reopened.
        BackendServer.client("continue-create-order", json("order_id", id, "add_tariff", 2));
        assertTrue(device.until(() -> row(list, id).getOrderCost() == 9, 10000));
        BackendServer.client("remove-order", json("order_id", id));
        assertTrue(device.until(() -> row(list, id) == null, 10000));
    }

    @Test
    public void fatalServiceErrorsAskToRetryOrExit() throws Exception {
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        assertTrue(device.until(() -> list.getAdapter().getCount() > 0, 10000));
        // A balance of -1 makes the service report "Недостаточно средств на балансе" and empty the
        // list.
        BackendServer.change("drivers", 101, json("balance", -1));
        AlertDialog dialog = alert(device, null);
        assertEquals("Недостаточно средств на балансе", shadowOf(dialog).getMessage().toString());
        assertEquals(0, list.getAdapter().getCount());
        // The balance is restored before the positive button is pressed, so the retry finds money
        // and refills the list.
        BackendServer.change("drivers", 101, json("balance", 3));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.until(() -> list.getAdapter().getCount() > 0, 10000));

        // A different token on the server makes the next request fail with "Неверный токен"; the
        // negative button then finishes the list.
        BackendServer.change("drivers", 101, json("auth_token", "tok-other"));
        AlertDialog second = alert(device, dialog);
        assertEquals("Неверный токен", shadowOf(second).getMessage().toString());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(device.until(list::isFinishing, 5000));
    }

    @Test
    public void hideAnOrderDeleteAnOfferOrDeleteItAndHideTheOrder() throws Exception {
        // Offers are made before log-in: one on 1001 at 9, then a new client order at 7 with a
        // second offer of 7 on it.
        long first = offer(1001, 9), order = clientOrder("rec_tariff", 7), second = offer(order, 7);
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        assertTrue(device.until(() -> row(list, order) != null && row(list, 1002) != null, 10000));
        assertTrue(Device.texts(list), Device.texts(list).contains("Ожидаем ответа от клиента"));

        // 1002 has no offer from this driver, so the close button hides it at once and adds 101 to
        // the order's _filter on the server.
        tap(list, 1002, R.id.closeButton);
        assertTrue(device.until(() -> "Заказ успешно добавлен в фильтр".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(BackendServer.order(1002).get("_filter").toString().contains("101"));

        assertTrue(device.until(() -> row(list, 1001) != null, 10000));
        tap(list, 1001, R.id.closeButton);
        // For an order with an offer, a confirmation appears. Its positive button deletes only the
        // offer (code 11) and leaves the order unfiltered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.until(() -> "Предложение удалено".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(11, offerCode(first));
        assertFalse(BackendServer.order(1001).has("_filter"));

        assertTrue(device.until(() -> row(list, order) != null, 10000));
        tap(list, order, R.id.closeButton);
        // The neutral button does both: it deletes the second offer and adds the order to the
        // filter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(device.until(() -> "Предложение успешно удалено и заказ добавлен в фильтр".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals(11, offerCode(second));
        assertTrue(BackendServer.order(order).get("_filter").toString().contains("101"));
    }
}
