/*
 * Checks that a driver without a city is asked to pick one, both after logging in and when the app
 * starts with a stored driver. The pick must reach the server as Минск for driver 102, and the app
 * must then go on to the order list. pickMinsk() drives the shared city alert and search screen
 * used by both paths.
 */
package com.cytebex.google.api.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.cytebex.R;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.EnterActivity;
import com.lanleza.activity.EnterActivityTest;
import com.lanleza.activity.IndexActivity;
import com.lanleza.activity.OrderListActivity;
import com.lanleza.activity.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

public class CityAutoCompleteActivityTest extends AppTestBase {

    /** Confirms the "choose your city" alert, types the start of Minsk's name and picks it (clearing the text once). */
    private void pickMinsk() {
        // Confirming the alert must open CityAutoCompleteActivity within five seconds.
        assertTrue(device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CityAutoCompleteActivity cities = device.waitFor(CityAutoCompleteActivity.class, 5000);
        EditText text = (EditText) cities.findViewById(R.id.placeEditText);
        ListView list = (ListView) cities.findViewById(R.id.resultListView);
        // Typing ми must leave exactly one matching city; clearing and retyping checks that the
        // list follows the text both ways before that one row is picked.
        text.setText("ми");
        assertTrue(device.until(() -> list.getAdapter().getCount() == 1, 5000));
        // clearing the text empties the list
        text.setText("");
        assertTrue(device.until(() -> list.getAdapter().getCount() == 0, 5000));
        text.setText("ми");
        assertTrue(device.until(() -> list.getAdapter().getCount() == 1, 5000));
        // The row view comes from the adapter so the click handler receives a real item view at
        // position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void driverWithoutCityPicksOneAndTheLogInGoesOn() {
        EnterActivity enter = EnterActivityTest.enter(device);
        EnterActivityTest.logIn(enter, "292222222", "2222");
        pickMinsk();
        device.waitFor(OrderListActivity.class, 20000);
        assertEquals("Минск", BackendServer.user(102).get("locality").getAsString());
    }

    @Test
    public void storedDriverWithoutCityPicksOneAndTheStartGoesOn() {
        // Driver 102 is stored on the device instead of logging in, and with a GPS fix in Minsk,
        // IndexActivity starts from that stored driver.
        StartTest.storeDriver(102, "2222");
        Device.gps(53.9, 27.56);
        device.launch(IndexActivity.class);
        pickMinsk();
        device.waitFor(OrderListActivity.class, 20000);
        assertEquals("Минск", BackendServer.user(102).get("locality").getAsString());
    }
}
