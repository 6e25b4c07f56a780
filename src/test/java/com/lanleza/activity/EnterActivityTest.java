/*
 * Robolectric tests of the log-in screen: choosing a country from CountryList, logging driver 101
 * in to reach the order list, failed log-ins that keep the screen with an alert, and the register
 * button opening a web form. The static helpers enter, logIn, pickCountry and alertMessage make up
 * the path the tests take. The tests expect CountryList positions 0 and 1 to be Belarus and
 * Kazakhstan.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytebex.datalayer.User;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.dialog.CountryList;
import com.lanleza.dialog.IndividualOrderModal;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EnterActivityTest extends AppTestBase {

    /** From the start to the log-in screen, with a GPS fix in Minsk. */
    public static EnterActivity enter(Device device) {
        Device.gps(53.9, 27.56);
        device.launch(IndexActivity.class);
        return device.waitFor(EnterActivity.class, 20000);
    }

    /** Types the phone (without the country's code fix) and password and presses "enter". */
    public static void logIn(EnterActivity enter, String phone, String password) {
        enter.userPhoneNumber.setText(phone);
        enter.userPass.setText(password);
        enter.btnEnter.performClick();
    }

    /** Picks a country (position in CountryList) from the open CountryList. */
    static void pickCountry(Device device, int position) {
        ListView list = device.waitFor(CountryList.class, 5000).getListView();
        // Clicks the row at position, using a view the adapter builds. It then waits for
        // EnterActivity to be shown again after the choice.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        device.waitFor(EnterActivity.class, 5000);
    }

    /** The message of the latest alert, once one is shown. */
    static String alertMessage(Device device) {
        // Fails the test if no alert appears within ten seconds. Any earlier alert also counts,
        // which is why the wrong-password test resets ShadowAlertDialog between attempts.
        assertTrue(device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> places(OrderListActivity list) {
        List<String> places = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Collects each row's pick-up label in list order.
            places.add(list.getAdapter().getItem(i).getWhereFromLabel());
        }
        return places;
    }

    @Test
    public void driverChoosesTheCountryLogsInAndSeesTheWaitingOrdersOfHisCity() {
        EnterActivity enter = enter(device);
        enter.findViewById(R.id.countryAnchor).performClick();
        pickCountry(device, 1);
        assertEquals("Казахстан", ((TextView) enter.findViewById(R.id.countryAnchor)).getText().toString());
        assertEquals("+7", ((TextView) enter.findViewById(R.id.countryCode)).getText().toString());
        // The flag is checked through the resource id its drawable was created from, flag_kz for
        // Kazakhstan.
        assertEquals(com.cytebex.R.drawable.flag_kz,
                shadowOf(((ImageView) enter.findViewById(R.id.countryFlag)).getDrawable()).getCreatedFromResId());
        enter.findViewById(R.id.countryAnchor).performClick();
        pickCountry(device, 0);
        // The label and the code are joined so that one assertion checks both "Беларусь" and
        // "+375".
        assertEquals("Беларусь (+375)", ((TextView) enter.findViewById(R.id.countryAnchor)).getText() + " ("
                + ((TextView) enter.findViewById(R.id.countryCode)).getText() + ")");
        // typed without the leading "5" (Belarus' code fix) of 5291111111
        logIn(enter, "291111111", "1111");
        // The order list is searched among all shown activities, not only the top one, because a
        // personal-order pop-up may cover it.
        assertTrue(device.until(() -> device.shown.stream().anyMatch(OrderListActivity.class::isInstance), 20000));
        OrderListActivity list = (OrderListActivity) device.shown.stream().filter(OrderListActivity.class::isInstance).findFirst().get();
        assertTrue(device.until(() -> {
            if (device.top() instanceof IndividualOrderModal) {
                device.top().finish(); // the driver's personal order pops up over the list: put it aside
            }
            // The pop-up check runs on every poll in case it appears late; both pick-up addresses
            // must be listed before the wait ends.
            return places(list).contains("пр. Независимости, 4, под. 2") && places(list).contains("ул. Притыцкого, 29");
        }, 20000));
        // A successful log-in stores the user locally with the id of the driver whose phone was
        // typed.
        assertEquals(101, User.get(list).id);
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheServersMessageAndStays() {
        EnterActivity enter = enter(device);
        logIn(enter, "291111111", "0000");
        // The message is also the assertion's text, so a failure shows what the server said.
        assertTrue(alertMessage(device), alertMessage(device).contains("Неверный телефон или пароль"));
        // Clears the recorded alerts so the next alertMessage waits for the second attempt's alert
        // instead of returning the first.
        ShadowAlertDialog.reset();
        // An empty phone gets a different server message than a wrong password.
        logIn(enter, "", "1111");
        assertTrue(alertMessage(device), alertMessage(device).contains("Пользователь не найден"));
        assertEquals(enter, device.top());
        // No user may be stored after failed attempts.
        assertFalse(User.isExists(enter));
    }

    @Test
    public void registerButtonOpensTheDriverFormOfTheApiHost() {
        EnterActivity enter = enter(device);
        enter.btnReg.performClick();
        pickCountry(device, 0);
        // Registration goes through a country choice and then sends a VIEW intent. The expected
        // URL points at the test API host on localhost, port 18080.
        assertTrue(device.until(() -> !device.outside.isEmpty(), 5000));
        Intent view = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18080/index/for-drivers#formReqDriver", view.getDataString());
    }
}
