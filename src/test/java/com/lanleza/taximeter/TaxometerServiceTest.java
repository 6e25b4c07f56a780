package com.lanleza.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.cytebex.datalayer.entity.taximeter.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;

/** The taximeter (TaxometerService, TaxometerActivity) of an in-city order, run from ProfileOrder. */
public class TaxometerServiceTest extends AppTestBase {

    /** The data file's in-city order; its pickup is at 53.9064, 27.4852 in Minsk. */
    private static final long ORDER = 1002;

    @Before
    public void setUp() throws IOException {
        // driver 101 offered on the order, the client accepted, and he set off (as his app did before)
        long offer = BackendServer.call(101, "accept-order", json("{order_id:1002, tariff:4}"))
                .getAsJsonObject("results").get("offer_id").getAsLong();
        BackendServer.client("accept-offer", json("{offer_id:" + offer + "}"));
        BackendServer.call(101, "notify-accepted", json("{order_id:1002}"));
    }

    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Logs the driver in from the start, which opens his order. */
    private ProfileOrder logIn() {
        device.logIn(53.8974, 27.4852);
        return device.waitFor(ProfileOrder.class, 20000);
    }

    /** From the order, "Взял пассажира! Вкл. таксометр" opens the taximeter (the config of the data file starts it by hand). */
    private TaxometerActivity startMeter(ProfileOrder profile) {
        Button start = (Button) profile.findViewById(R.id.goToTaximeter);
        assertEquals(ProfileOrder.CAPTION_FOR_START_SESSION, start.getText().toString());
        start.performClick();
        TaxometerActivity meter = device.waitFor(TaxometerActivity.class, 5000);
        assertTrue(device.until(meter::isBinding, 5000));
        // once the city polygon is in, the meter counts (standing, until a fix says otherwise)
        assertTrue(device.until(() -> service().getSession().duration_stand > 0, 5000));
        return meter;
    }

    private TaxometerService service() {
        return (TaxometerService) device.service(TaxometerService.class);
    }

    /** The next GPS fix, ten seconds after the last one. */
    private void fix(double lat, double lng) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Device.gps(lat, lng);
        device.run(150);
    }

    /** Fixes every 10 s from the current one, in equal steps (0.001 degrees of latitude is 111.2 m). */
    private void drive(double lat, double lng, double dLat, double dLng, int steps) {
        for (int i = 1; i <= steps; i++) {
            fix(lat + i * dLat, lng + i * dLng);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen shows the session of every second
    }

    private static String price(TaxometerActivity meter) {
        return meter.priceFirstFract.getText() + "." + meter.priceSecondFract.getText();
    }

    private static String lastAlert() {
        return String.valueOf(Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private ProfileOrder finish(TaxometerActivity meter) {
        meter.findViewById(R.id.finishTaximeter).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return device.waitFor(ProfileOrder.class, 10000);
    }

    @Test
    public void driverMetersTheRideAndTheOrderShowsItsPrice() {
        TaxometerActivity meter = startMeter(logIn());
        Device.gps(53.8974, 27.4852);
        drive(53.8974, 27.4852, 0.001, 0, 25);
        // 25 x 111.2 m inside the city: minimal tariff 4 for 2 km, then 0.9 a km
        assertEquals("4.70", price(meter));
        assertTrue(Device.texts(meter), Device.texts(meter).contains("Движемся | По городу") && Device.texts(meter).contains("2.78 км."));
        assertEquals(2779.9, service().getSession().distance_inside, 0.5);
        assertEquals(26, meter.routePolyline.getPoints().size()); // the route on the map
        // the uploads of every 15 s reach the server, with the road distance to the pickup from the matrix request
        assertTrue(device.until(() -> BackendServer.order(ORDER).getAsJsonObject("_session").get("distance_inside").getAsDouble() > 2779, 20000));
        assertEquals(1301, BackendServer.order(ORDER).getAsJsonObject("_session").get("from_driver_to_where_from_distance").getAsDouble(), 1);
        assertTrue(ShadowLog.getLogsForTag("GOOGLE_API_START_URL").stream().anyMatch(log -> log.msg.startsWith(
                "https://maps.googleapis.com/maps/api/distancematrix/json?") && log.msg.contains("origins=53.8974,27.4852")));

        ProfileOrder profile = finish(meter);
        assertEquals("Итоговая стоимость поездки: 4.70 BYN", lastAlert());
        assertEquals("4.70 BYN", ((TextView) profile.findViewById(R.id.TextViewPrice)).getText().toString());
        assertEquals(1, BackendServer.order(ORDER).getAsJsonObject("_session").get("is_finishing").getAsInt());
        assertTrue(Session.getActiveSessionForOrderId(ORDER).isDone());
        assertNull(device.service(TaxometerService.class)); // it stopped itself
    }

    @Test
    public void aLocationAnotherAppSendsIsNotMetered() {
        startMeter(logIn());
        fix(53.8974, 27.4852);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // 111 m on in 10 s, as a real fix could be
        Device.otherApp().sendBroadcast(new Intent(OrderParsingService.NOTIFY_NEW_GPS_LOCATION_ACTION)
                .putExtra("location", Device.fix(53.8984, 27.4852)));
        device.run(150);
        assertEquals(0, service().getSession().distance_inside, 0.001);
    }

    @Test
    public void slowOutsideAndStandingArePricedByTheirOwnRules() {
        TaxometerActivity meter = startMeter(logIn());
        Device.gps(53.9, 27.69);
        drive(53.9, 27.69, 0.0002, 0, 3); // 22.2 m in 10 s: slow
        // east across the city border, which runs at 27.7028 here: 8 steps of 98.3 m inside, 8 outside
        drive(53.9006, 27.69, 0, 0.0015, 8);
        assertTrue(Device.texts(meter), Device.texts(meter).contains("Движемся | По городу"));
        drive(53.9006, 27.702, 0, 0.0015, 8);
        assertTrue(Device.texts(meter), Device.texts(meter).contains("Движемся | За городом"));
        fix(53.9006, 27.714);
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS); // standing three minutes
        Session session = service().getSession();
        assertEquals(66.7, session.distance_slowly_inside, 0.5);
        assertEquals(786.1, session.distance_inside, 0.5);
        assertEquals(786.1, session.distance_outside, 0.5);
        assertEquals(181, session.duration_stand, 1);
        // 4 for 2 km in the city, 0.9 a km more (here less) in it, slow or not; 1.1 a km outside; 0.2 a minute standing
        assertEquals("4.43", price(meter));
    }

    @Test
    public void aPriceTheServerSendsReplacesTheMetersToTheEnd() {
        TaxometerActivity meter = startMeter(logIn());
        Device.gps(53.8974, 27.4852);
        drive(53.8974, 27.4852, 0.001, 0, 5);
        assertEquals("4.00", price(meter));
        BackendServer.change("orders", ORDER, json("{_override_total_price: 12.29}"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(price(meter), device.until(() -> price(meter).equals("12.29"), 10000));
        BackendServer.change("orders", ORDER, json("{_override_total_price: 9.5}"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(device.until(() -> price(meter).equals("9.50"), 10000));
        drive(53.9024, 27.4852, 0.001, 0, 20); // the meter alone would now say 4.70
        assertEquals("9.50", price(meter));
        finish(meter);
        assertEquals("Итоговая стоимость поездки: 9.50 BYN", lastAlert());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("от сервера в 9.50 BYN"));
    }

    @Test
    public void pickingUpTheClientNeedsAFreshFixNearThePickup() {
        // the operator's settings for this driver: the service runs from the order on, and guards the switch
        BackendServer.change("drivers", 101, json("{_taxometerConfig: {enableDriverCarSupplyLogging: true, enableSafePressNotifyArriveButtonAlgo: true}}"));
        ProfileOrder profile = logIn();
        Button start = (Button) profile.findViewById(R.id.goToTaximeter);
        assertTrue(device.until(() -> ProfileOrder.CAPTION_FOR_START_SESSION.equals(start.getText().toString()), 5000));
        assertTrue(service().getSession().isMovingToClient());
        start.performClick();
        assertEquals("Нельзя совершить данную операцию, так как таксометр ни разу не обнаружил Вашего местоположения", lastAlert());

        Device.gps(53.8974, 27.4852); // 1 km from the pickup, 1.3 km by road
        device.run(300);
        start.performClick();
        assertTrue(device.until(() -> lastAlert().startsWith("Внимание!"), 5000));
        assertTrue(lastAlert(), lastAlert().contains("на расстоянии 1 километр и 301 метр до точки А"));

        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        start.performClick();
        assertTrue(lastAlert(), lastAlert().contains("прошло 1 минута") && lastAlert().contains("(это больше чем 1 минута)"));

        fix(53.906, 27.4852); // 44 m from the pickup
        start.performClick();
        device.waitFor(TaxometerActivity.class, 5000);
        Session session = service().getSession();
        assertTrue(session.isInWay() && session.notify_arrive_button_pressed);
        assertEquals(956.3, session.distance_supply, 0.5); // the way to the client
    }
}
