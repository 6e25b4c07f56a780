/*
 * Tests what firing CheckSleepOrdersAlarm does with the driver's pre-orders. setUp gives the
 * driver pre-order 1005 and logs in. Each test cancels it on the server, fires the alarm by class
 * name, and counts the local rows through stored(). A cancel by the client must remove the row and
 * announce it. A cancel by the driver removes it silently, and firing again with nothing left
 * removes the alarm.
 */
package com.lanleza.alarm;

import static com.lanleza.alarm.SleepOrderNotifyServiceTest.alarm;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.fire;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.json;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.logIn;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.cytebex.db.DatabaseManager;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.SleepOrderCancelNotify;

import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

public class CheckSleepOrdersServiceTest extends AppTestBase {

    private static final String WATCH = CheckSleepOrdersAlarm.class.getName();
    @Before
    public void setUp() throws Exception {
        take(1005);
        logIn(device);
    }

    private static long stored() {
        try {
            // Counts the local rows for order 1005; the database is closed in finally, also when
            // the query throws.
            return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().openDatabase(), "orders", "_id = 1005");
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void aPreOrderTheClientCancelledIsDroppedAndAnnounced() throws Exception {
        assertEquals(1, stored());
        BackendServer.client("cancel-order", json("{order_id:1005, reason:'Планы изменились'}"));
        fire(WATCH);
        SleepOrderCancelNotify notice = device.waitFor(SleepOrderCancelNotify.class, 10000);
        String texts = Device.texts(notice);
        assertTrue(texts, texts.contains("предварительный заказ # 1005 был отменен") && texts.contains("Причина: Планы изменились"));
        // The announced pre-order must also be gone from the local table.
        assertEquals(0, stored());
    }

    @Test
    public void oneTheDriverCancelledGoesSilentlyAndTheWatchStopsWhenNoneIsLeft() throws Exception {
        BackendServer.call(101, "cancel-order", json("{order_id:1005, reason:'С другого телефона'}"));
        fire(WATCH);
        assertTrue(device.until(() -> stored() == 0, 10000));
        // Runs one more second so that a late notice would have time to appear before checking
        // that none did.
        device.run(1000);
        assertFalse(device.shown.stream().anyMatch(a -> a instanceof SleepOrderCancelNotify));
        // The second firing finds no pre-order left, and the alarm is then expected to be gone.
        fire(WATCH);
        assertTrue(device.until(() -> alarm(WATCH) == null, 10000));
    }
}
