package com.lanleza.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.OrderListActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.dialog.SleepOrderInfoModal;
import com.lanleza.taxi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.backend.BackendServer;

public class SleepOrderNotifyServiceTest extends AppTestBase {

    /** Logs the data file's driver in from the start (his personal order hidden, so that no pop-up covers the list;
     *  the phone's sounds playable); the start's sync brings his taken pre-orders. */
    public static OrderListActivity logIn(Device device) throws Exception {
        BackendServer.call(101, "add-order-in-filter", json("{order_id:1004}"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        device.logIn(53.9, 27.56);
        return device.waitFor(OrderListActivity.class, 20000);
    }

    /** Driver 101 takes the order on the server; a start more than 7 minutes ahead makes it a pre-order. */
    public static void take(long orderId) throws Exception {
        JsonObject r = BackendServer.call(101, "take-Order", json("{order_id:" + orderId + "}"));
        assertEquals(r.toString(), "sleep", r.getAsJsonObject("results").get("status").getAsString());
    }

    /** A dispatcher order of the data file's client starting in the given minutes, taken by driver 101. */
    public static long preOrder(int minutes) throws Exception {
        JsonObject r = BackendServer.client("prepare-order", json("{is_dispatcher:1, start_date:" + (System.currentTimeMillis() / 1000 + minutes * 60)
                + ", where_from:{latitude:53.8985, longitude:27.556, place:'ул. Ленина, 10'}, where_to:{latitude:53.9023, longitude:27.5511, place:'ул. Немига, 5'}}"));
        long id = r.getAsJsonObject("results").get("id").getAsLong();
        take(id);
        return id;
    }

    public static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    public static String field(long orderId, String key) {
        JsonObject o = BackendServer.order(orderId);
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The alarm whose intent has this action or target class, null if none is set. */
    public static ScheduledAlarm alarm(String key) {
        AlarmManager am = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (key.equals(intent.getAction()) || key.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Goes off as the phone's alarm manager would make it at its time. */
    public static void fire(String key) throws Exception {
        alarm(key).operation.send();
    }

    @Test
    public void theFifteenMinuteReminderActivatesThePreOrder() throws Exception {
        long id = preOrder(10), before = System.currentTimeMillis();
        logIn(device);
        // every reminder time has passed: one goes off 5 s after the sync as the fifteen-minute one
        long at = alarm("com.lanleza.taxi.FIFTEEN_MINUTES").triggerAtTime;
        assertTrue(at >= before + 5000 && at <= System.currentTimeMillis() + 5000);
        assertNull(alarm("com.lanleza.taxi.HOUR"));
        fire("com.lanleza.taxi.FIFTEEN_MINUTES");
        SleepOrderInfoModal modal = device.waitFor(SleepOrderInfoModal.class, 10000);
        assertTrue(device.until(() -> "fifteen_minutes".equals(field(id, "notify_state")), 10000));
        SleepOrderNotifyService service = (SleepOrderNotifyService) device.service(SleepOrderNotifyService.class);
        assertTrue(service.mp3.isPlaying() && service.mp3.isLooping());
        Button go = (Button) modal.findViewById(R.id.submitModal);
        assertTrue(device.until(() -> go.getVisibility() == View.VISIBLE, 15000));
        assertEquals("Выезжаю", go.getText().toString());
        go.performClick();
        device.waitFor(ProfileOrder.class, 20000);
        assertEquals("active", field(id, "status"));
        assertTrue(device.until(() -> device.service(SleepOrderNotifyService.class) == null, 5000));
    }

    @Test
    public void anEarlierReminderOnlyRemindsAndIsShownOnce() throws Exception {
        take(1005);
        OrderListActivity list = logIn(device);
        fire("com.lanleza.taxi.HOUR");
        SleepOrderInfoModal modal = device.waitFor(SleepOrderInfoModal.class, 10000);
        assertTrue(device.until(() -> "hour".equals(field(1005, "notify_state")), 10000));
        assertFalse(((SleepOrderNotifyService) device.service(SleepOrderNotifyService.class)).mp3.isLooping());
        Button ok = (Button) modal.findViewById(R.id.submitModal);
        assertEquals("Спасибо, что напомнили", ok.getText().toString());
        ok.performClick();
        assertEquals(list, device.waitFor(OrderListActivity.class, 5000));
        assertEquals("sleep", field(1005, "status"));
        // the same reminder again (e.g. its push) is not shown a second time
        int shown = device.shown.size();
        fire("com.lanleza.taxi.HOUR");
        device.run(2000);
        assertEquals(shown, device.shown.size());
    }
}
