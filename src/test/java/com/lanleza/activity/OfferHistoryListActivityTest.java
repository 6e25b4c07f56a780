/*
 * Robolectric test of the offer history. Driver 101 makes two offers through the stub server, and
 * the client accepts another offer, so one of them is passed over. Both rows are then deleted
 * through their close buttons. The test checks each confirmation question, the adapter count and
 * the server's status for the offer that was still pending.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.taxi.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

public class OfferHistoryListActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        Device.gps(53.9, 27.56);
    }

    /**
     * Builds a request body with a single property.
     */
    private static JsonObject json(String key, Number value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /** Taps the close button of the row holding the offer on the given order, and answers the alert with OK. */
    private String remove(OfferHistoryListActivity history, long orderId) {
        // Clicks the close button of each row whose order matches. It takes the ListView's child
        // at the adapter's index, so the rows must be laid out with none scrolled away.
        for (int i = 0; i < history.offerListAdapter.getCount(); i++) {
            if (history.offerListAdapter.getItem(i).order_id == orderId) {
                history.listViewOffer.getChildAt(i).findViewById(R.id.closeButton).performClick();
            }
        }
        // The latest alert is taken to be the confirmation from that click. Its question is read
        // before OK closes it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(alert).getMessage().toString();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.step();
        return question;
    }

    @Test
    public void offersAreWithdrawnOrDeletedFromTheHistory() throws Exception {
        OrderListActivity list = ProfileActivityTest.logIn(device);
        JsonObject offer = json("order_id", 1001);
        offer.addProperty("tariff", 9);
        BackendServer.call(101, "accept-order", offer);
        offer = json("order_id", 1002);
        offer.addProperty("tariff", 7);
        long waiting = BackendServer.call(101, "accept-order", offer).getAsJsonObject("results").get("offer_id").getAsLong();
        // Accepting offer 701 for the client makes the history show "Клиент выбрал другого
        // водителя" for the offer on 1001.
        BackendServer.client("accept-offer", json("offer_id", 701));

        ProfileActivityTest.menu(list, "История");
        OfferHistoryListActivity history = device.waitFor(OfferHistoryListActivity.class, 5000);
        assertTrue(device.until(() -> history.listViewOffer.getChildCount() == 2
                && Device.texts(history).contains("Клиент выбрал другого водителя"), 15000));
        String texts = Device.texts(history);
        assertTrue(texts, texts.contains("пр. Независимости, 4") && texts.contains("Ожидаем ответа от клиента"));

        // Deleting the passed-over offer takes effect at once: the count is one right after step.
        assertTrue(remove(history, 1001).contains("будет удалено из истории"));
        assertEquals(1, history.offerListAdapter.getCount());

        // The pending offer on 1002 gets a different question and leaves the list only after the
        // server answers, hence the wait.
        assertTrue(remove(history, 1002).contains("рассматривается клиентом"));
        assertTrue(device.until(() -> history.offerListAdapter.getCount() == 0, 10000));
        assertEquals(history, device.top());
        // Code 11 from listen-status-offer means the pending offer is gone on the server too.
        assertEquals(11, BackendServer.call(101, "listen-status-offer", json("offer_id", waiting)).get("code").getAsInt());
    }
}
