/*
 * Covers the start path from the loading screen IndexActivity. With no stored driver, it imports
 * the city data and opens the log-in screen. With a stored driver, it logs in and opens either the
 * order list or the active order. With a wrong stored password, it clears that password and
 * returns to the log-in screen with an error. storeDriver() fills an AuthInfo from the stub
 * server's user record, so these tests begin as if an earlier log-in had happened.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.db.DatabaseManager;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.taxi.LanleZa;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

public class StartTest extends AppTestBase {

    /** Stores a driver of the data file as a previous log-in would have (password as given). */
    public static void storeDriver(int id, String password) {
        JsonObject driver = BackendServer.user(id);
        AuthInfo auth = new AuthInfo();
        auth.id = id;
        auth.phone = driver.get("phone").getAsString();
        auth.auth_token = driver.get("auth_token").getAsString();
        // locality may be absent from the user record, so it is copied only when present and left
        // null otherwise.
        auth.locality = driver.has("locality") ? driver.get("locality").getAsString() : null;
        // The password comes from the caller, not from the server, which lets a test store one
        // that the server will reject.
        auth.setPassword(password);
        User.save(auth, Device.app());
    }

    @Test
    public void newDriverIsSentFromTheLoadingScreenToTheLogIn() {
        // Confirms that Robolectric created the app's own Application class.
        assertTrue(Device.app() instanceof LanleZa);
        Device.gps(53.9, 27.56);
        IndexActivity index = device.launch(IndexActivity.class);
        assertEquals(index, device.top());
        EnterActivity enter = device.waitFor(EnterActivity.class, 20000);
        // The loading screen must finish once it forwards to the log-in; its texts appear in the
        // failure message.
        assertTrue(Device.texts(enter), index.isFinishing());
        // the first run imported the city data
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            assertEquals(5, DatabaseUtils.queryNumEntries(db, "country"));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "region", "_id = 3 AND country_id = 2 AND name = ?", new String[]{"Минская область"}));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "city", "_id = 2561 AND region_id = 3 AND name = ?", new String[]{"Минск"}));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void storedDriverIsLoggedInWithTheFixSyncedAndSeesTheOrderList() {
        storeDriver(101, "1111");
        Device.gps(53.91, 27.57);
        device.launch(IndexActivity.class);
        // the driver's personal order may pop up over the list
        assertTrue(device.until(() -> device.shown.stream().anyMatch(OrderListActivity.class::isInstance), 20000));
        // The stub server must hold the location set before launch, which shows that the start
        // syncs it.
        assertEquals(53.91, BackendServer.user(101).get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void storedDriverWithAnActiveOrderIsTakenToIt() throws Exception {
        JsonObject take = new JsonObject();
        take.addProperty("order_id", 1003);
        // Code 0 confirms the take before the driver's data is stored.
        assertEquals(0, BackendServer.call(101, "take-order", take).get("code").getAsInt());
        storeDriver(101, "1111");
        Device.gps(53.9, 27.56);
        device.launch(IndexActivity.class);
        // ProfileOrder asks for the arrival time of the dispatcher's order at once
        device.waitFor(EnterArrivedTimePicker.class, 20000);
        // The picker is on top, so ProfileOrder is found among the shown screens and its intent is
        // checked for order 1003.
        ProfileOrder profile = (ProfileOrder) device.shown.stream().filter(ProfileOrder.class::isInstance).findFirst().get();
        assertEquals(1003, ((Order) profile.getIntent().getParcelableExtra("orderInfo")).id);
        // The order list must not have opened on this path.
        assertTrue(device.shown.stream().noneMatch(OrderListActivity.class::isInstance));
    }

    @Test
    public void rejectedStoredPasswordIsClearedAndTheLogInSaysWhy() {
        storeDriver(101, "9999");
        Device.gps(53.9, 27.56);
        device.launch(IndexActivity.class);
        EnterActivity enter = device.waitFor(EnterActivity.class, 20000);
        // The rejected password is cleared from the stored user, while the phone stays in the
        // log-in field.
        assertNull(User.get(enter).getPassword());
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Неверный телефон или пароль"));
        assertEquals("291111111", enter.userPhoneNumber.getText().toString());
    }
}
