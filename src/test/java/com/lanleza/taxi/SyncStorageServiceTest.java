/*
 * Tests the sync service for a stored driver. A first run stores order 1003, which driver 101
 * took. The client then cancels the order with a reason. A second run removes the stored row and
 * opens a notice showing the order number and the reason.
 */
package com.lanleza.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cytebex.db.DatabaseManager;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.StartTest;
import com.lanleza.dialog.SleepOrderCancelNotify;

import org.junit.Test;

import stubs.backend.BackendServer;

public class SyncStorageServiceTest extends AppTestBase {

    /**
     * Counts rows of the orders table with this _id, giving 1 if the order is stored and 0 if not.
     * The finally block closes the database even when the query throws.
     */
    private static long stored(long orderId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, "orders", "_id = ?", new String[]{String.valueOf(orderId)});
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void anOrderTheClientCancelledIsDroppedAndAnnounced() throws Exception {
        JsonObject order = new JsonObject();
        order.addProperty("order_id", 1003);
        // Code 0 is the server's success.
        assertEquals(0, BackendServer.call(101, "take-order", order).get("code").getAsInt());
        StartTest.storeDriver(101, "1111");
        Intent sync = new Intent(Device.app(), SyncStorageService.class);
        Device.app().startService(sync);
        // The client cancels only after the first sync has stored the row, so the second sync has
        // something to drop.
        assertTrue(device.until(() -> stored(1003) == 1, 10000));
        order.addProperty("reason", "Передумал");
        assertEquals(0, BackendServer.client("cancel-order", order).get("code").getAsInt());
        // The same intent starts the service again for the sync that follows the cancellation.
        Device.app().startService(sync);
        SleepOrderCancelNotify notice = device.waitFor(SleepOrderCancelNotify.class, 10000);
        assertTrue(Device.texts(notice), Device.texts(notice).contains("# 1003") && Device.texts(notice).contains("Передумал"));
        assertEquals(0, stored(1003));
    }
}
