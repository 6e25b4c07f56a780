/*
 * Drives the order list's menu in one logged-in session and checks what each item sends out of the
 * app. The call, share and review items are verified through the intents the Device records as
 * leaving the app, each read with lastOutside right after the action. The exit and sign-out items
 * are verified through the order parsing service and the stored user. The sign-out path also
 * checks that a stored instrument is cleared.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.Instrument;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.PhoneList;
import com.lanleza.taxi.OrderParsingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AbstractActivityTest extends AppTestBase {

    /**
     * Returns the newest intent the Device recorded as leaving the app, so each check must come
     * right after the action that sent it.
     */
    static Intent lastOutside(Device device) {
        return device.outside.get(device.outside.size() - 1);
    }

    @Test
    public void menuCallsSharesRatesAndExits() {
        // Telephony is declared present before logging in, because this test expects the phone
        // pick to end in an ACTION_CALL intent.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        OrderListActivity list = DriversMapTest.logIn(device);
        ProfileActivityTest.menu(list, "Call-Центр");
        ListActivity phones = device.waitFor(PhoneList.class, 5000);
        shadowOf(phones.getListView()).performItemClick(0);
        // Waiting for the order list again shows the phone list closed after the pick, before the
        // outgoing intent is read.
        device.waitFor(OrderListActivity.class, 5000);
        assertEquals(Intent.ACTION_CALL, lastOutside(device).getAction());
        assertEquals("tel:+375000000004", lastOutside(device).getDataString());
        ProfileActivityTest.menu(list, "Поделиться");
        // The share item first shows a dialog, and its positive button is what sends the chooser.
        // run(100) gives the chooser time to be posted before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(Intent.ACTION_CHOOSER, lastOutside(device).getAction());
        Intent shared = lastOutside(device).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/ref/101"));
        ProfileActivityTest.menu(list, "Отзывы");
        device.run(100);
        assertTrue(lastOutside(device).getDataString().startsWith("market://details?id=com.lanleza.taxi"));
        // While logged in, the parsing service is running. The exit item must stop it, as the last
        // assertion shows.
        assertTrue(device.service(OrderParsingService.class) != null);
        ProfileActivityTest.menu(list, "Выход");
        device.run(100);
        assertTrue(list.isFinishing());
        assertNull(device.service(OrderParsingService.class));
    }

    @Test
    public void signOutClearsTheDriverAndReturnsToTheLogIn() {
        OrderListActivity list = DriversMapTest.logIn(device);
        // An instrument is saved first so the assertions below prove that signing out clears it as
        // well as the user.
        User.saveInstrument(new Instrument(), list);
        ProfileActivityTest.menu(list, "Выйти из акк");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity enter = device.waitFor(EnterActivity.class, 5000);
        assertNull(User.get(enter));
        assertNull(User.getInstrument(enter));
        assertNull(device.service(OrderParsingService.class));
    }
}
