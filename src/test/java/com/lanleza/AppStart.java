package com.lanleza;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanleza.activity.EnterActivity;
import com.lanleza.activity.IndexActivity;
import com.lanleza.activity.OrderListActivity;
import com.lanleza.activity.ProfileOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): the backend stand-in comes up on this machine, Robolectric creates
 * LanleZa and launches IndexActivity with a GPS fix in Minsk, and each screen the app reaches is
 * printed with the texts it shows, until the log-in, the order list or an active order is open.
 * Not a test: Surefire runs it only when asked by name.
 */
@RunWith(LanleZaTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Device.backend();
        Device device = new Device();
        device.listener = AppStart::print;
        Device.gps(53.9, 27.56);
        device.launch(IndexActivity.class);
        AlertDialog[] lastDialog = {null};
        device.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != lastDialog[0] && dialog.isShowing()) {
                lastDialog[0] = dialog;
                System.out.println("  dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
            }
            Activity top = device.top();
            return top instanceof EnterActivity || top instanceof OrderListActivity || top instanceof ProfileOrder;
        }, 60000);
        device.run(500);
        System.out.println("== " + device.top().getClass().getSimpleName() + ": " + Device.texts(device.top()));
        device.close();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + Device.texts(activity));
    }
}
