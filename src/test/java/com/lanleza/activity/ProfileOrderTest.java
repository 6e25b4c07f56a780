/*
 * Exercises the active-order screen against the stub backend. Each test goes through open(), which
 * has driver 101 take order 1004, logs in and lands on ProfileOrder. The tests then press buttons,
 * answer alerts and change the order on the server. They check the screen, the launched intents,
 * the server record and the stored balance. Server-side changes are expected to reach the open
 * screen on their own, so most checks poll with device.until. setUp sets the stub server's hold to
 * 300 ms for these tests, and tearDown sets it back to 20000 ms.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.EnterCancelNotice;
import com.lanleza.dialog.PlacesListForNavigation;
import com.lanleza.taxi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.backend.BackendServer;

/** The active order (ProfileOrder): follow it, call and navigate, complete, cancel. */
public class ProfileOrderTest extends AppTestBase {

    /** The data file's personal order for driver 101. */
    private static final long ORDER = 1004;

    @Before
    public void setUp() {
        // The waits below allow only 5 to 10 s for server-side changes to show on the screen.
        BackendServer.setHoldMillis(300);
    }

    @After
    public void tearDown() {
        // Puts back the 20000 ms hold for the test classes that run later.
        BackendServer.setHoldMillis(20000);
    }

    static JsonObject json(String s) {
        // Gson's parseString is lenient, so the unquoted keys and single-quoted strings used in
        // these tests parse.
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Driver 101 has taken the order and set off (as his app did before); he logs in and the start opens the order. */
    private ProfileOrder open() throws IOException {
        // Taking the order and reporting it accepted puts it in the driver's name before log-in,
        // so the start path opens ProfileOrder instead of the order list.
        BackendServer.call(101, "take-Order", json("{order_id:" + ORDER + "}"));
        BackendServer.call(101, "notify-accepted", json("{order_id:" + ORDER + "}"));
        device.logIn(53.9, 27.56);
        // Log-in passes through the start screens, hence the 20000 ms wait.
        ProfileOrder screen = device.waitFor(ProfileOrder.class, 20000);
        // the notice on fixed-price orders comes first
        answer(DialogInterface.BUTTON_POSITIVE);
        return screen;
    }

    /** Waits for an alert and returns it. */
    private AlertDialog dialog() {
        // Checks that an alert exists and is still showing, so an alert dismissed earlier is not
        // taken for a new one.
        assertTrue(device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert and presses one of its buttons. */
    private void answer(int button) {
        // Fails through dialog() when no alert shows within 5 s.
        dialog().getButton(button).performClick();
    }

    private static String text(ProfileOrder screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null", so assertions fail with a
        // readable message instead of a NullPointerException.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void followsTheOrderUntilTheClientCancelsIt() throws IOException {
        ProfileOrder screen = open();
        assertEquals("Подача к клиенту", text(screen, R.id.statusClientLabel));
        // Order 1004 starts with no comment, so the comment block is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.commentLayout).getVisibility());

        // Adding a comment on the server must make the block appear, which shows that the screen
        // refreshes the order while it is open.
        BackendServer.change("orders", ORDER, json("{comment:'Второй подъезд'}"));
        assertTrue(device.until(() -> screen.findViewById(R.id.commentLayout).getVisibility() == View.VISIBLE, 5000));
        assertEquals("Второй подъезд", text(screen, R.id.comment));
        // the server saw the driver arrive (the taximeter's report)
        BackendServer.change("orders", ORDER, json("{status:'arrived'}"));
        assertTrue(device.until(() -> text(screen, R.id.statusClientLabel).equals("Клиенту пришло уведомление, что Вы подъезжаете"), 5000));

        // Code 0 is the stub's success reply to the client's cancel. The alert that follows must
        // quote the client's reason.
        assertEquals(0, BackendServer.client("cancel-order", json("{order_id:" + ORDER + ", reason:'Уже уехал'}")).get("code").getAsInt());
        assertTrue(message(dialog()), message(dialog()).contains("Причина: Уже уехал"));
        assertEquals("Клиент отменил заказ", text(screen, R.id.statusClientLabel));
        // Confirming the alert returns the driver to the order list and finishes the order screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        device.waitFor(OrderListActivity.class, 5000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callsTheClientAndNavigatesToAPointOfTheOrder() throws IOException {
        ProfileOrder screen = open();
        // Declares telephony support on the emulated package manager before the call button is
        // pressed.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        screen.findViewById(R.id.imageButtonCall).performClick();
        assertEquals("Совершить звонок клиенту на номер: +375293333333 ?", message(dialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // One step lets the queued call intent start; it is then read as the last entry of
        // device.outside.
        device.step();
        Intent call = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+375293333333", call.getDataString());

        // the settings name Yandex Navigator, and it is installed
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putString("navigator", "yandex").commit();
        // Registering a resolvable activity for this route intent makes the package manager report
        // the navigator as installed.
        Intent navi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "ru.yandex.yandexnavi";
        info.activityInfo.name = "Navigator";
        shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(navi, info);
        screen.findViewById(R.id.check_taxi).performClick();
        PlacesListForNavigation places = device.waitFor(PlacesListForNavigation.class, 5000);
        ListView list = places.getListView();
        // The list holds the order's two points; the test picks the second and expects its
        // coordinates in the route intent.
        assertEquals(2, list.getCount());
        assertEquals("ул. Сурганова, 57", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(1);
        device.waitFor(ProfileOrder.class, 5000);
        Intent route = device.outside.get(device.outside.size() - 1);
        assertEquals("ru.yandex.yandexnavi", route.getPackage());
        // The coordinates travel as float extras, so they are compared with a 1e-4 tolerance.
        assertEquals(53.917f, route.getFloatExtra("lat_to", 0), 1e-4);
        assertEquals(27.595f, route.getFloatExtra("lon_to", 0), 1e-4);
    }

    /** As after the trip was finished in the taximeter. */
    private static void finishedTaximeter() {
        // A DONE session stored under the order's id stands for a finished trip; the tests store
        // it before pressing the complete button.
        Session session = new Session(Session.TaximeterState.DONE);
        session.setId(ORDER);
        session.saveWithAutoDatabase();
    }

    @Test
    public void completesTheOrderAndTheBalanceIsUpdated() throws IOException {
        ProfileOrder screen = open();
        finishedTaximeter();
        screen.findViewById(R.id.imageButtonOk).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        device.waitFor(OrderListActivity.class, 10000);
        // The server record, not only the screen, must show the order as done.
        assertEquals("done", BackendServer.order(ORDER).get("status").getAsString());
        // 10 % of the price 6.0 leaves the balance of 25.5
        assertEquals(24.9f, User.get(Device.app()).balance, 1e-4);
    }

    /** A card order: the client's card gives the invoice status; the driver completes the order. */
    private void completeCardOrder(String invoiceStatus) throws IOException {
        // The pay method and the client's card status are set on the server before open(), so the
        // screen loads them with the order.
        BackendServer.change("orders", ORDER, json("{pay_method:'card'}"));
        BackendServer.change("clients", BackendServer.CLIENT_ID, json("{_card_status:'" + invoiceStatus + "'}"));
        ProfileOrder screen = open();
        finishedTaximeter();
        screen.findViewById(R.id.imageButtonOk).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFailedCardPaymentTakenInCashCompletesTheOrderAsCash() throws IOException {
        // The "failed" card status leads to an alert that states the card error; accepting it
        // completes the order.
        completeCardOrder("failed");
        String text = message(dialog());
        assertTrue(text, text.contains("завершился с ошибкой: Недостаточно средств на карте"));
        answer(DialogInterface.BUTTON_POSITIVE);
        device.waitFor(OrderListActivity.class, 10000);
        JsonObject order = BackendServer.order(ORDER);
        assertEquals("done", order.get("status").getAsString());
        // The pay method becomes cash on the server, and the balance drops by the same commission
        // as in a plain cash completion.
        assertEquals("cash", order.get("pay_method").getAsString());
        assertEquals(24.9f, User.get(Device.app()).balance, 1e-4);
    }

    @Test
    public void anIncompleteCardPaymentIsLeftWaitingForTheCard() throws IOException {
        completeCardOrder("incomplete");
        assertTrue(message(dialog()), message(dialog()).startsWith("Для совершения оплаты, необходимо пройти 3D-Secure"));
        // The negative button leaves the card payment pending: the order stays in wait_payment and
        // the balance keeps its starting 25.5.
        answer(DialogInterface.BUTTON_NEGATIVE);
        device.waitFor(OrderListActivity.class, 10000);
        assertEquals("wait_payment", BackendServer.order(ORDER).get("status").getAsString());
        assertEquals(25.5f, User.get(Device.app()).balance, 1e-4);
    }

    @Test
    public void cancelsTheOrderWithAReason() throws IOException {
        ProfileOrder screen = open();
        screen.findViewById(R.id.ImageButtonCansel).performClick();
        EnterCancelNotice notice = device.waitFor(EnterCancelNotice.class, 5000);
        // Submitting with an empty reason only shows a toast, and the notice must stay open.
        notice.submit.performClick();
        assertEquals("Укажите, почему Вы отменяете этот заказ!", ShadowToast.getTextOfLatestToast());
        assertFalse(notice.isFinishing());
        notice.noticeEdit.setText("Пробило колесо");
        notice.submit.performClick();
        device.waitFor(OrderListActivity.class, 10000);
        JsonObject order = BackendServer.order(ORDER);
        assertEquals("cancel", order.get("status").getAsString());
        // The server record keeps the driver's typed reason along with the cancel status.
        assertEquals("Пробило колесо", order.get("cancel_reason").getAsString());
        assertEquals(1, order.get("who_canceled").getAsInt());
    }

    @Test
    public void noCancelOnceTheClientIsGoing() throws IOException {
        ProfileOrder screen = open();
        screen.findViewById(R.id.ImageButtonCansel).performClick();
        EnterCancelNotice notice = device.waitFor(EnterCancelNotice.class, 5000);
        // while the driver gives the reason, the client says he is coming out
        assertEquals(0, BackendServer.client("will-be-going", json("{order_id:" + ORDER + "}")).get("code").getAsInt());
        assertTrue(device.until(() -> text(screen, R.id.statusClientLabel).equals("Клиент сообщил, что он уже выходит"), 5000));
        notice.noticeEdit.setText("Долго ждать");
        notice.submit.performClick();
        // The server refuses the late cancel and its coded error appears in a toast. The order
        // screen stays on top and the order stays going.
        assertTrue(device.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("[CODE: 53]"), 5000));
        assertEquals(screen, device.top());
        assertEquals("going", BackendServer.order(ORDER).get("status").getAsString());

        // now the screen itself refuses
        screen.findViewById(R.id.ImageButtonCansel).performClick();
        // Once the screen has seen the going status, it refuses the cancel itself with an alert
        // instead of opening the notice.
        assertTrue(message(dialog()), message(dialog()).startsWith("Вы не можете отменить заказ, когда клиент уже сообщил, что выходит."));
        // Runs 300 ms more to show that no other screen replaces the order screen afterwards.
        device.run(300);
        assertEquals(screen, device.top());
    }
}
