/*
 * Tests the pre-order list screen using helpers from SleepOrderNotifyServiceTest. take() gives the
 * driver a pre-order, preOrder() creates another and returns its id, logIn() reaches the order
 * list, and field() reads a server-side order value. tap() builds a row from the list's adapter
 * and clicks one part of it. The first test cancels one pre-order and then starts the other. The
 * second checks that a cancel the server refuses leaves the list unchanged.
 */
package com.lanleza.activity;

import static com.lanleza.alarm.SleepOrderNotifyServiceTest.field;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.json;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.logIn;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.preOrder;
import static com.lanleza.alarm.SleepOrderNotifyServiceTest.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanleza.AppTestBase;
import com.lanleza.alarm.SleepOrderNotifyServiceTest;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.dialog.EnterCancelNotice;
import com.lanleza.taxi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

public class SleepOrderActivityTest extends AppTestBase {

    /** Opens "Пред. Заказы" from the order list's menu. */
    private SleepOrderActivity openList() throws Exception {
        ProfileActivityTest.menu(logIn(device), "Пред. Заказы");
        return device.waitFor(SleepOrderActivity.class, 5000);
    }

    /** Taps a part of the list's row at this position. */
    private static void tap(SleepOrderActivity screen, int position, int part) {
        ListView listView = (ListView) screen.findViewById(R.id.listViewOrder);
        // Builds the row's view from the adapter instead of searching the laid-out list, then
        // clicks the part with the given id.
        listView.getAdapter().getView(position, null, listView).findViewById(part).performClick();
    }

    @Test
    public void aPreOrderIsCancelledWithAReasonAndAnotherActivatedFromAQuarterHourBefore() throws Exception {
        take(1005);
        long near = preOrder(10);
        SleepOrderActivity screen = openList();
        ListAdapter rows = ((ListView) screen.findViewById(R.id.listViewOrder)).getAdapter();
        // The pre-order created by preOrder sorts first, and 1005 second.
        assertEquals(near, rows.getItemId(0));
        assertEquals(1005, rows.getItemId(1));
        tap(screen, 1, R.id.bodyContentLinLayout);
        // The toast shows that 1005 cannot be entered yet.
        assertEquals("Зайти в заказ можно только за 15 минут до начала. Ожидайте оповещения. ", ShadowToast.getTextOfLatestToast());
        tap(screen, 1, R.id.closeButton);
        EnterCancelNotice notice = device.waitFor(EnterCancelNotice.class, 5000);
        notice.noticeEdit.setText("Сломалась машина");
        notice.submit.performClick();
        // The cancel is confirmed when the adapter drops to one row; only then is the server
        // record read.
        assertTrue(device.until(() -> rows.getCount() == 1, 10000));
        assertEquals("cancel", field(1005, "status"));
        assertEquals("Сломалась машина", field(1005, "cancel_reason"));
        // The alarm registered under the HOUR action must be gone once 1005 is cancelled.
        assertNull(SleepOrderNotifyServiceTest.alarm("com.lanleza.taxi.HOUR"));
        tap(screen, 0, R.id.bodyContentLinLayout);
        EnterArrivedTimePicker picker = device.waitFor(EnterArrivedTimePicker.class, 5000);
        View go = picker.findViewById(R.id.submitModal);
        // The picker's submit button appears only after a delay, hence the 15000 ms wait.
        assertTrue(device.until(() -> go.getVisibility() == View.VISIBLE, 15000));
        go.performClick();
        device.waitFor(ProfileOrder.class, 20000);
        // Submitting activates the remaining pre-order on the server and leaves the list screen
        // finishing.
        assertEquals("active", field(near, "status"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelTheServerRefusesKeepsThePreOrderAndSaysWhy() throws Exception {
        take(1005);
        SleepOrderActivity screen = openList();
        // The client cancels 1005 first, so the driver's cancel below hits an order that is
        // already cancelled.
        BackendServer.client("cancel-order", json("{order_id:1005}"));
        tap(screen, 0, R.id.closeButton);
        EnterCancelNotice notice = device.waitFor(EnterCancelNotice.class, 5000);
        notice.noticeEdit.setText("Не успеваю");
        notice.submit.performClick();
        // The server's coded error comes back as a toast, while the screen stays on top with its
        // one row.
        assertTrue(device.until(() -> "[CODE: 43] Заказ уже отменён".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(screen, device.top());
        assertEquals(1, ((ListView) screen.findViewById(R.id.listViewOrder)).getAdapter().getCount());
    }
}
