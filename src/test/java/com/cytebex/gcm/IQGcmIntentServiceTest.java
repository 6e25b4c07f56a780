/*
 * Tests the driver app's GCM push path: the registration token reaching the server, and pushed
 * messages being shown as notifications, stored as read and acknowledged. It also checks that an
 * alarm command starts the pre-order reminder service. The shadow makes Play services look
 * installed, and push() broadcasts messages as Play services would. received(), shown() and
 * readNotifications() then read the outcome from user 101's record on the server, the notification
 * manager and the notification table.
 */
package com.cytebex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.cytebex.db.DatabaseManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonArray;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.DriversMapTest;
import com.lanleza.alarm.SleepOrderNotifyService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

@Config(shadows = IQGcmIntentServiceTest.PlayServicesInstalled.class)
public class IQGcmIntentServiceTest extends AppTestBase {

    /** A phone with Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A GCM message as Play services broadcasts it to the app. */
    static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lanleza.taxi");
        // Extras come as alternating key and value: push("message", "x", "i", "77") sets message
        // to x and i to 77.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Device.app().sendOrderedBroadcast(intent, null);
        // A main-looper turn delivers the ordered broadcast to the app.
        ShadowLooper.idleMainLooper();
    }

    static boolean received(String key, String value) {
        // True when user 101's server record has an array under key that contains the value as a
        // JSON string; a missing key gives false.
        JsonArray values = BackendServer.user(101).getAsJsonArray(key);
        return values != null && values.toString().contains("\"" + value + "\"");
    }

    /** The shown notification's extra, or (extra null) the message its content intent opens with. */
    static String shown(int id, String extra) {
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // With extra null, reads the message extra of the intent the notification's content intent
        // would open; otherwise reads a notification extra such as the title or text.
        return extra == null ? shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message") : n.extras.getString(extra);
    }

    static long readNotifications() {
        try {
            // Counts notification rows marked as read; the finally balances the open so the
            // manager's count returns to zero.
            return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "notification", "is_notify_reading = 1");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void tokenIsSavedAndMessagesAreShownStoredAndAcknowledged() {
        DriversMapTest.logIn(device);
        // The registration id must be non-empty and reach the server under _save-token within ten
        // seconds of logging in.
        String token = new GCMAvailable(Device.app()).getRegistrationId(Device.app());
        assertTrue(device.until(() -> token.length() > 0 && received("_save-token", token), 10000));

        // The pushed i values 77 and 78 come back as the acknowledged ids and serve as the
        // notification ids read below.
        push("message", "Первое сообщение", "i", "77");
        push("message", "Второе сообщение", "i", "78");
        assertTrue(device.until(() -> received("_receive-push-message", "77") && received("_receive-push-message", "78"), 10000));
        assertEquals("LanleZa Водитель", shown(77, Notification.EXTRA_TITLE));
        assertEquals("Первое сообщение", shown(77, Notification.EXTRA_TEXT));
        assertEquals("Первое сообщение", shown(77, null));
        assertEquals("Второе сообщение", shown(78, null));
        // Both messages must end up stored as read.
        assertTrue(device.until(() -> readNotifications() == 2, 5000));
    }

    @Test
    public void alarmCommandGoesToThePreOrderReminder() {
        // The alarm command must start SleepOrderNotifyService, which is the next started service,
        // passing the message on and marking the type as gcm.
        push("cmd", "alarm_sleep_order", "message", "Напоминание о заказе", "order_id", "1005");
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(SleepOrderNotifyService.class.getName(), started.getComponent().getClassName());
        assertEquals("Напоминание о заказе", started.getStringExtra("message"));
        assertEquals("gcm", started.getStringExtra("type"));
    }
}
