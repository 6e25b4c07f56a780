/*
 * Checks the update prompt shown at start when the server reports a newer version. An optional
 * update can be put off, and the start then goes on to EnterActivity. A required update hides the
 * later button and hands a store link to the system. setUp fixes GPS in Minsk, and offered() sets
 * the server's versions, launches IndexActivity and waits for the prompt.
 */
package com.cytebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cytebex.R;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.EnterActivity;
import com.lanleza.activity.IndexActivity;

import org.junit.Before;
import org.junit.Test;

import stubs.backend.BackendServer;

public class NewVersionActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        Device.gps(53.9, 27.56);
    }

    /** Starts the app while the stand-in's newest version is latest (and min the lowest allowed). */
    private NewVersionActivity offered(String latest, String min) {
        // Sets the latest and minimum versions before launch; the prompt must appear within 20
        // seconds, with a change log that contains the first-version entry.
        BackendServer.setVersion(latest, min);
        device.launch(IndexActivity.class);
        NewVersionActivity offer = device.waitFor(NewVersionActivity.class, 20000);
        assertTrue(shadowOf((WebView) offer.findViewById(R.id.changeLog)).getLastLoadDataWithBaseURL().data.contains("Первая версия"));
        return offer;
    }

    @Test
    public void laterLetsTheStartGoOn() {
        NewVersionActivity offer = offered("2.0", "1.0");
        offer.findViewById(R.id.cancelUpdate).performClick();
        device.waitFor(EnterActivity.class, 20000);
    }

    @Test
    public void requiredUpdateHandsTheLinkOnAndEndsTheStart() {
        // The only change from the first test is a minimum of 1.5 instead of 1.0, and with it the
        // prompt must hide the cancel button.
        NewVersionActivity offer = offered("2.0", "1.5");
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.cancelUpdate).getVisibility());
        offer.findViewById(R.id.continueUpdate).performClick();
        // The store intent is not one of the app's screens, so Device records it in outside; the
        // last such intent must be a view of the store page, and no screen may remain on top.
        assertTrue(device.until(() -> !device.outside.isEmpty(), 5000));
        Intent view = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.lanleza.taxi", view.getDataString());
        assertNull(device.top());
    }
}
