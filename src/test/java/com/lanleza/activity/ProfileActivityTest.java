/*
 * Runs the profile screen end to end against the stub backend. The driver logs in, the test
 * changes his car on the server, then opens the profile from the order-list menu. It checks the
 * shown fields, the locally stored user and the group-details alert. The static helper menu() is
 * also used by other screen tests; it needs a screen whose menu button opens a popup window.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

public class ProfileActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // Places the emulated device at the coordinates that logIn later passes to device.logIn,
        // before any screen starts.
        Device.gps(53.9, 27.56);
    }

    /** The data file's driver logs in from the start (IndexActivity, EnterActivity) and reaches the order list;
     *  the client first withdraws the personal order 1004, whose pop-up would cover the list. */
    static OrderListActivity logIn(Device device) throws Exception {
        JsonObject personal = new JsonObject();
        personal.addProperty("order_id", 1004);
        // The removal goes through the client side of the stub server, so order 1004 is gone
        // before the driver's session begins.
        BackendServer.client("remove-order", personal);
        device.logIn(53.9, 27.56);
        // The log-in passes through the loading and log-in screens first, hence the long 20000 ms
        // wait.
        return device.waitFor(OrderListActivity.class, 20000);
    }

    /** Stores the data file's driver as a finished log-in does (for screens started from the host). */
    static void storeDriver() throws Exception {
        JsonObject reply = BackendServer.call(101, "get-profile", null);
        // The "results" object of the profile reply has the AuthInfo shape, so Gson maps it
        // directly. The password is then set by hand, so the stored user matches one who typed
        // 1111.
        AuthInfo driver = new Gson().fromJson(reply.get("results"), AuthInfo.class);
        driver.setPassword("1111");
        User.save(driver, Device.app());
    }

    /** Opens the screen's QuickAction menu and taps the item with the given title. */
    static void menu(Activity screen, String title) {
        screen.findViewById(R.id.btnMenu).performClick();
        // The menu is read from the latest popup window Robolectric recorded. Each child of its
        // content view is one item, and the item's second child is the title TextView.
        ViewGroup track = (ViewGroup) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < track.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) track.getChildAt(i);
            if (((TextView) item.getChildAt(1)).getText().toString().equals(title)) {
                item.performClick();
                return;
            }
        }
        // Fails the test instead of returning quietly, so a renamed menu title gives a clear
        // error.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void profileShowsTheServersDriverAndHisGroup() throws Exception {
        OrderListActivity list = logIn(device);
        JsonObject change = new JsonObject();
        change.addProperty("car_mark", "Kia Rio");
        // The car changes on the server after log-in, so the profile can only show it by fetching
        // fresh data, not from the stored user.
        BackendServer.call(101, "change-data", change);

        menu(list, "Профиль");
        ProfileActivity profile = device.waitFor(ProfileActivity.class, 5000);
        // Waits for the new car text first, because the screen fills in later from the server. The
        // other fields are read only after that.
        assertTrue(device.until(() -> Device.texts(profile).contains("Kia Rio"), 10000));
        String texts = Device.texts(profile);
        for (String shown : new String[]{"Иван", "Петров", "Сергеевич", "1234 AB-7", "4.80", "Проголосовало: 100", "25.5", "40.0",
                "Процент (10.0%)", "Стандарт", "Минск", "Минская область"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // The refresh updates the saved car but keeps the password that log-in stored.
        assertEquals("Kia Rio", User.get(Device.app()).car_mark);
        assertEquals("1111", User.get(Device.app()).getPassword());

        profile.findViewById(R.id.detailGroupBtn).performClick();
        // The group details are read from the message of the latest AlertDialog that Robolectric's
        // shadow keeps.
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("Группа:     Стандарт") && details.contains("Радиус:     10 км."));
        assertTrue(details, details.contains("По городу:  0.90") && details.contains("- 1") && details.contains("+ 5"));
    }
}
