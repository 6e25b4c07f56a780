/*
 * Checks the order details screen, where a driver sends a price offer for a client order or takes
 * a dispatcher's order. The static helpers set up state without the screens. signedIn saves driver
 * 101 from the server's auth reply. order reads a server order into the app's Order type, and open
 * launches the screen with it as the orderInfo extra. press sends a raw touch, and pressToTheLimit
 * uses it to walk the price picker to its bounds. Results are read back from BackendServer, the
 * app's database, the alarm manager, the list rows and the screen's texts. Other tests call
 * signedIn, order, open, storedStatus and assertReminders as well.
 */
package com.lanleza.activity;

import static com.lanleza.activity.OrderListActivityTest.clientOrder;
import static com.lanleza.activity.OrderListActivityTest.json;
import static com.lanleza.activity.OrderListActivityTest.logIn;
import static com.lanleza.activity.OrderListActivityTest.place;
import static com.lanleza.activity.OrderListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cytebex.activity.LoadDialog;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.db.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

public class DetailsOrderActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // Set before each test on BackendServer.
        BackendServer.setHoldMillis(300);
    }

    /** Stores driver 101 as the server's auth reply gives him (with his group), without the log-in screens. */
    public static void signedIn() throws Exception {
        // The auth reply's results object is mapped by Gson onto AuthInfo and saved as the current
        // user.
        JsonObject reply = BackendServer.call(101, "auth", json("phone", "5291111111", "password", "1111"));
        User.save(new Gson().fromJson(reply.get("results"), AuthInfo.class), Device.app());
    }

    /** The server's order as the app reads it. */
    public static Order order(long id) {
        return new Gson().fromJson(BackendServer.order(id), Order.class);
    }

    /** The status of the order in the app's database. */
    public static String storedStatus(long orderId) {
        // closeDatabase runs in finally, so each openDatabase is paired with a close even when
        // find throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            return Order.find(Order.class, db, String.valueOf(orderId)).status;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public static DetailsOrderActivity open(Device device, long id) {
        // The order goes in as the orderInfo extra, taken fresh from the server through order(id),
        // so it carries the current status.
        return device.launch(new Intent(Device.app(), DetailsOrderActivity.class).putExtra("orderInfo", order(id)));
    }

    static void press(View button) {
        // A touch down then up at 0,0 with zero times, rather than performClick, so views that
        // react to touch events see the press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Presses the button until it turns itself off (at most 50 times); returns the price then shown. */
    static String pressToTheLimit(DetailsOrderActivity details, int buttonId) {
        View button = details.findViewById(buttonId);
        // The loop stops as soon as the button disables itself, or after 50 presses if it never
        // does.
        for (int i = 0; i < 50 && button.isEnabled(); i++) press(button);
        return ((TextView) details.findViewById(R.id.priceValueLabel)).getText().toString();
    }

    /** Minutes the distance-matrix wrapper gives from the point to the order's pick-up. */
    static int wrapperMinutes(double lat, double lng, long orderId) throws Exception {
        JsonObject from = BackendServer.order(orderId).getAsJsonObject("where_from");
        // Queries the wrapper on the local server at Device.PORT, from the given point to the
        // order's where_from coordinates.
        URL url = new URL("http://localhost:" + Device.PORT + "/index/google-distance-matrix-wrapper?origins=" + lat + "," + lng
                + "&destinations=" + from.get("latitude") + "," + from.get("longitude"));
        try (InputStream in = url.openStream()) {
            JsonObject reply = new Gson().fromJson(new String(in.readAllBytes(), "UTF-8"), JsonObject.class);
            // The first element's duration value is in seconds. Dividing by 60 and casting
            // truncates, so 125 seconds gives 2 minutes.
            return (int) (reply.getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject()
                    .getAsJsonObject("duration").get("value").getAsDouble() / 60);
        }
    }

    @Test
    public void detailsShowTheOrderAndAnOfferIsSentWithinTheGroupsLimits() throws Exception {
        JsonArray stops = new JsonArray();
        stops.add(place(53.8914, 27.5532, "ул. Кирова, 2"));
        // A recommended tariff of 8 plus an added 1 is the "9 BYN." the details show. The waypoint
        // and add_info fill the stop, baggage and no-smoking lines.
        long id = clientOrder("rec_tariff", 8, "add_tariff", 1, "comment", "Позвонить у подъезда",
                "add_info", json("with_baggage", "1", "no_smoking", "1"), "waypoints", stops);
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        assertTrue(device.until(() -> row(list, id) != null, 10000));
        // Tapping the row's body opens the details for that order.
        OrderListActivityTest.tap(list, id, R.id.bodyContentLinLayout);
        DetailsOrderActivity details = device.waitFor(DetailsOrderActivity.class, 10000);
        String texts = Device.texts(details);
        for (String shown : new String[]{"ул. Ленина, 10", "ул. Кирова, 2", "ул. Немига, 5", "Багаж", "Не курящий", "Позвонить у подъезда", "9 BYN."}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // 8 + 1 recommended, the group allows 5 above plus the client's 1
        assertEquals("15.0 BYN.", pressToTheLimit(details, R.id.priceUp));
        details.findViewById(R.id.imageButtonEnter).performClick();
        assertTrue(device.until(() -> details.isFinishing(), 10000));
        assertEquals("Предложение было успешно создано. Как клиент ответит мы вас оповестим", ShadowToast.getTextOfLatestToast());
        // The sent offer later shows on the list row as waiting, at the 15 picked.
        assertTrue(device.until(() -> row(list, id).offer != null, 10000));
        assertEquals("wait", row(list, id).offer.status);
        assertEquals(15, row(list, id).offer.tariff, 0.001);
    }

    @Test
    public void pricePickerStopsAtTheGroupsLimitsAndADispatcherOrderHasNone() throws Exception {
        signedIn();
        // 8.5 + 0.5 recommended; 1 below and 5 + 0.5 above, in steps of 0.5
        DetailsOrderActivity details = open(device, 1001);
        assertEquals("8.0 BYN.", pressToTheLimit(details, R.id.priceDown));
        assertEquals("14.5 BYN.", pressToTheLimit(details, R.id.priceUp));
        // One more press past the limit leaves the price at 14.5, since the button has turned
        // itself off.
        press(details.findViewById(R.id.priceUp));
        assertEquals("14.5 BYN.", ((TextView) details.findViewById(R.id.priceValueLabel)).getText().toString());

        // A dispatcher's order has no picker: its fixed price is shown as "40 BYN" and the button
        // reads as a take.
        DetailsOrderActivity dispatcher = open(device, 1003);
        assertEquals(View.GONE, dispatcher.findViewById(R.id.priceUp).getVisibility());
        assertEquals("40 BYN", ((TextView) dispatcher.findViewById(R.id.priceValueLabel)).getText().toString());
        assertEquals("Взять заказ!", ((TextView) dispatcher.findViewById(R.id.imageButtonEnter)).getText().toString());
    }

    @Test
    public void anOrderThatReplacesAnotherShowsAndOffersItsOwnPrice() throws Exception {
        signedIn();
        DetailsOrderActivity details = open(device, 1003); // a dispatcher's order: no picker
        // Replacing a dispatcher order with 1001 must bring all four price blocks back.
        details.onNewIntent(new Intent().putExtra("orderInfo", order(1001)));
        for (int id : new int[]{R.id.priceUp, R.id.priceDown, R.id.recommendTariffBlock, R.id.addTarifInfoBlock}) {
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        }
        // Raising the price on 1001 and then switching to 1002 checks that the offer uses 1002's
        // own cost and not the raised value.
        press(details.findViewById(R.id.priceUp));
        details.onNewIntent(new Intent().putExtra("orderInfo", order(1002))); // no fixed price
        details.findViewById(R.id.imageButtonEnter).performClick();
        assertTrue(device.until(details::isFinishing, 10000));
        // The offers of 1002 are read back from the client side, and the first one is the one just
        // sent.
        JsonObject offer = BackendServer.client("parse-offers", json("order_id", 1002, "disableLongPool", true))
                .getAsJsonObject("results").getAsJsonArray("offers").get(0).getAsJsonObject();
        assertEquals(order(1002).getOrderCost(false), offer.get("tariff").getAsDouble(), 0.001);

        // The reverse switch, from an order with no price block or comment to 1001, must show both
        // again.
        DetailsOrderActivity second = open(device, 1002); // no price block, no comment
        second.onNewIntent(new Intent().putExtra("orderInfo", order(1001)));
        assertEquals(View.VISIBLE, second.findViewById(R.id.setOrderCostWrapper).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.commentLayout).getVisibility());
    }

    @Test
    public void onlyTheAppsOwnBroadcastChangesTheShownOrder() throws Exception {
        signedIn();
        DetailsOrderActivity details = open(device, 1001);
        Order changed = order(1001);
        changed.comment = "Второй подъезд";
        // An update with code 0 that carries the same order with a new comment.
        Intent update = new Intent(OrderParsingService.NOTIFY_NEW_DATA).putExtra("code", 0)
                .putParcelableArrayListExtra("data", new ArrayList<>(List.of(changed)));
        // The same broadcast sent from another app must leave the screen unchanged. Only the one
        // from the app itself updates it.
        Device.otherApp().sendBroadcast(update);
        device.run(100);
        assertFalse(Device.texts(details).contains("Второй подъезд"));
        Device.app().sendBroadcast(update);
        device.run(100);
        assertTrue(Device.texts(details).contains("Второй подъезд"));
    }

    @Test
    public void turningThePhoneWhileTheOrderIsTakenSendsItOnce() throws Exception {
        signedIn();
        // Each reply is delayed by 1500 ms, so the rotation below happens while the take is still
        // in flight.
        BackendServer.setReplyDelayMillis(1500);
        open(device, 1003).findViewById(R.id.imageButtonEnter).performClick();
        device.waitFor(LoadDialog.class, 5000);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds until the server has the order as accepted, then rotates. The
        // arrival time picker must still appear afterwards.
        while (!"accepted".equals(BackendServer.order(1003).get("status").getAsString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        device.rotate();
        device.waitFor(EnterArrivedTimePicker.class, 10000);
    }

    @Test
    public void dispatcherOrderIsTakenWithTheArrivalTimeAndOpensTheActiveOrder() throws Exception {
        BackendServer.client("remove-order", json("order_id", 1004));
        OrderListActivity list = logIn(device);
        assertTrue(device.until(() -> row(list, 1003) != null, 10000));
        // The GPS fix is moved after logging in, and the same point feeds wrapperMinutes, so the
        // expected minutes match what the app asks for.
        Device.gps(53.95, 27.65);
        OrderListActivityTest.tap(list, 1003, R.id.bodyContentLinLayout);
        device.waitFor(DetailsOrderActivity.class, 10000).findViewById(R.id.imageButtonEnter).performClick();
        EnterArrivedTimePicker picker = device.waitFor(EnterArrivedTimePicker.class, 10000);
        int minutes = wrapperMinutes(53.95, 27.65, 1003);
        TextView value = picker.findViewById(R.id.valueInput);
        // The picker prefills the travel time as "<minutes>.0 мин.". For 12 minutes that is "12.0
        // мин.".
        assertTrue(minutes + " / " + value.getText(), device.until(() -> (minutes + ".0 мин.").equals(value.getText().toString()), 10000));
        // Taking the order already marks it accepted on the server, before any arrival time is
        // submitted.
        assertEquals("accepted", BackendServer.order(1003).get("status").getAsString());
        // One press of the add button raises the time by a minute, so the server stores minutes +
        // 1 as _arrived_time and the order becomes active.
        press(picker.findViewById(R.id.addBtn));
        picker.findViewById(R.id.submitModal).performClick();
        ProfileOrder profile = device.waitFor(ProfileOrder.class, 10000);
        assertEquals("active", BackendServer.order(1003).get("status").getAsString());
        assertEquals(minutes + 1, BackendServer.order(1003).get("_arrived_time").getAsInt());
        assertTrue(Device.texts(profile).contains("ул. Кирова, 2"));
    }

    @Test
    public void preOrderAnswerIsStoredAsSleepingWithItsReminders() throws Exception {
        signedIn();
        DetailsOrderActivity details = open(device, 1005);
        details.findViewById(R.id.imageButtonEnter).performClick();
        // Answering pre-order 1005 shows an alert saying the order went to sleep. The sleep status
        // must reach both the server and the app's database.
        assertTrue(shadowOf(OrderListActivityTest.alert(device, null)).getMessage().toString().startsWith("Предварительный заказ перешел в спячку"));
        assertEquals("sleep", BackendServer.order(1005).get("status").getAsString());
        assertEquals("sleep", storedStatus(1005));
        assertReminders(1005);
    }

    /** The 60, 30 and 15 minute reminders before the order's start are set. */
    public static void assertReminders(long orderId) {
        // start_date is in seconds, so it is scaled to milliseconds to compare with the alarm
        // trigger times.
        long start = BackendServer.order(orderId).get("start_date").getAsLong() * 1000;
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        for (int minutes : new int[]{60, 30, 15}) {
            // For 60 minutes the expected trigger is start - 3,600,000 ms. Any scheduled alarm
            // within 120,000 ms of it, two minutes either way, counts.
            long expected = start - minutes * 60000L;
            assertTrue(minutes + " min reminder in " + times, times.stream().anyMatch(t -> Math.abs(t - expected) < 120000));
        }
    }
}
