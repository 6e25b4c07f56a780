/*
 * Robolectric tests of the personal-order pop-up that driver 101 gets after logging in. They cover
 * taking an immediate order through the arrival-time picker, opening the order's details with back
 * disabled, and taking a personal pre-order that goes to sleep. Each test logs in through
 * OrderListActivityTest's helper and waits on the device for each next screen. The stub backend's
 * order record is then checked for the resulting status and driver.
 */
package com.lanleza.dialog;

import static com.lanleza.activity.OrderListActivityTest.clientOrder;
import static com.lanleza.activity.OrderListActivityTest.json;
import static com.lanleza.activity.OrderListActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.DetailsOrderActivity;
import com.lanleza.activity.DetailsOrderActivityTest;
import com.lanleza.activity.OrderListActivityTest;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

public class IndividualOrderModalTest extends AppTestBase {

    @Before
    public void setUp() {
        BackendServer.setHoldMillis(300);
    }

    @Test
    public void personalOrderPopsUpAndIsTakenAtOnce() throws Exception {
        logIn(device);
        // Order 1004 pops up on its own after login. The texts of all its views are joined, so
        // each address, the price and "Сейчас" can be found with one contains check.
        IndividualOrderModal modal = device.waitFor(IndividualOrderModal.class, 20000);
        String texts = Device.texts(modal);
        for (String shown : new String[]{"ул. Сурганова, 57", "ул. Якуба Коласа, 20", "6 BYN", "Сейчас"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // A repeat index of 0 makes the vibration pattern loop from its first element, so the
        // pop-up keeps vibrating rather than buzzing once.
        assertEquals(0, shadowOf((Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
        modal.findViewById(R.id.submitModal).performClick();
        EnterArrivedTimePicker picker = device.waitFor(EnterArrivedTimePicker.class, 10000);
        // The picker fills its value later, so the test polls for up to 10 s until the value ends
        // with the minutes suffix before confirming.
        assertTrue(device.until(() -> ((TextView) picker.findViewById(R.id.valueInput)).getText().toString().endsWith(" мин."), 10000));
        picker.findViewById(R.id.submitModal).performClick();
        device.waitFor(ProfileOrder.class, 10000);
        // Taking the order through the pop-up and the picker leaves it active on the server and
        // assigned to driver 101.
        assertEquals("active", BackendServer.order(1004).get("status").getAsString());
        assertEquals(101, BackendServer.order(1004).get("driver_id").getAsInt());
    }

    @Test
    public void detailsButtonOpensTheOrderWithBackDisabled() throws Exception {
        logIn(device);
        device.waitFor(IndividualOrderModal.class, 20000).findViewById(R.id.detailButton).performClick();
        DetailsOrderActivity details = device.waitFor(DetailsOrderActivity.class, 10000);
        assertTrue(Device.texts(details).contains("ул. Сурганова, 57"));
        // The back press must do nothing: after 200 ms of running, the details screen is still the
        // top activity.
        details.onBackPressed();
        device.run(200);
        assertEquals(details, device.top());
    }

    @Test
    public void personalPreOrderSleepsWithRemindersBeforeItsStart() throws Exception {
        // Order 1004 is removed first so that only the new pre-order pops up.
        BackendServer.client("remove-order", json("order_id", 1004));
        // The start is 3 × 3600 s ahead in epoch seconds, far enough to be a pre-order, and
        // for_driver 101 makes it personal.
        long id = clientOrder("rec_tariff", 6, "for_driver", 101, "start_date", System.currentTimeMillis() / 1000 + 3 * 3600);
        logIn(device);
        IndividualOrderModal modal = device.waitFor(IndividualOrderModal.class, 20000);
        // A timed start replaces "Сейчас", so the pop-up must show the pickup street and not that
        // word.
        assertTrue(Device.texts(modal), Device.texts(modal).contains("ул. Ленина, 10") && !Device.texts(modal).contains("Сейчас"));
        modal.findViewById(R.id.submitModal).performClick();
        // Confirming a pre-order shows an alert saying it went to sleep, and the server stores
        // status sleep instead of active.
        assertTrue(shadowOf(OrderListActivityTest.alert(device, null)).getMessage().toString().startsWith("Предварительный заказ перешел в спячку"));
        assertEquals("sleep", BackendServer.order(id).get("status").getAsString());
        DetailsOrderActivityTest.assertReminders(id);
    }
}
