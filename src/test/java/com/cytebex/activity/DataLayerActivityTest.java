/*
 * Drives the client side of the data layer end to end against the local BackendServer: an auth
 * command signs client 501 in, a prepare-order command creates an order, and a ParseOffersLongTask
 * then watches that order for offers. The web-service callback and the offer listener both append
 * to one shared replies list, and next() waits for that list to grow and returns the first new
 * entry. Each assertion therefore reads the reply caused by the call just before it. The steps
 * must run in this sequence because each one uses the previous result: the order id feeds the
 * offer task and the driver's offer, and that offer id is what gets cancelled.
 */
package com.cytebex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.cytebex.datalayer.commands.clients.IQPrepareOrderCmd;
import com.cytebex.datalayer.commands.general.IQAuthCmd;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.DetailOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.client.ParseOffersLongTask;
import com.cytebex.datalayer.longtask.client.listeners.OnListenerParseOffers;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.google.gson.JsonObject;
import com.lanleza.AppTestBase;
import com.lanleza.Device;
import com.lanleza.activity.EnterActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

public class DataLayerActivityTest extends AppTestBase {

    /**
     * Shared inbox for every asynchronous answer, read by position in next(): entities on success,
     * error messages as Strings, offers and arrays of removed offer ids from the offer task.
     */
    private final List<Object> replies = new ArrayList<>();

    /**
     * Callback handed to both commands; an error is stored as its String message so that next()
     * can tell it apart from an entity and fail on it.
     */
    private final IQWebServiceProtocol reply = new IQWebServiceProtocol() {
        @Override
        public void successResult(IQWebService sender, EntityObject entity) {
            replies.add(entity);
        }

        @Override
        public void errorResult(IQWebService sender, int code, String message) {
            replies.add(message);
        }
    };

    /**
     * Records the size at the call and steps the device for up to ten seconds until one more reply
     * exists, then returns the entry at that old size. For example, with 2 replies stored, had is
     * 2 and replies.get(2) is returned once a third arrives. A String there is a server error, and
     * the assertion fails with its text as the message.
     */
    private Object next() {
        int had = replies.size();
        assertTrue(device.until(() -> replies.size() > had, 10000));
        assertTrue(String.valueOf(replies.get(had)), !(replies.get(had) instanceof String));
        return replies.get(had);
    }

    @Test
    public void clientCallsReachTheServerAndReturnTheirEntities() throws Exception {
        // Signs in with a phone number, password and version; the server must answer with client
        // 501.
        new IQAuthCmd(Device.app()).auth("5293333333", "3333", "1.0", reply);
        AuthInfo client = (AuthInfo) next();
        assertEquals(501, client.id);
        client.setPassword("3333");
        client.save(Device.app());

        // The order JSON gives pickup and destination as latitude, longitude and place name; the
        // reply is a DetailOrder that must be in status wait.
        new IQPrepareOrderCmd(Device.app()).prepareOrder("{\"where_from\": {\"latitude\": 53.8965, \"longitude\": 27.547, \"place\": \"пр. Независимости, 4\"},"
                + " \"where_to\": {\"latitude\": 53.9023, \"longitude\": 27.5511, \"place\": \"ул. Немига, 5\"}}", reply);
        DetailOrder order = (DetailOrder) next();
        assertEquals("wait", order.status);

        ParseOffersLongTask offers = new ParseOffersLongTask(Device.app(), order);
        // Starts watching offers for the new order with an empty list of known offers; new offers
        // and deactivated offer ids go into replies, and the other notifications are ignored.
        offers.startTask((int) order.id, new ArrayList<>(), new OnListenerParseOffers() {
            public void notifyNewOffers(ParseOffersLongTask task, ArrayList<Offer> list) {
                replies.addAll(list);
            }

            public void notifyChangeOffers(ParseOffersLongTask task, ArrayList<Offer> list) {
            }

            public void notifyDeActivateOffers(ParseOffersLongTask task, int[] removed) {
                replies.add(removed);
            }

            public void errorParsingTask(LongTaskAbstract task, int code, String message) {
            }

            public void notifySuccessAfterErrorConnection(LongTaskAbstract task) {
            }
        });
        // Driver 102 accepts the order directly on the server at the order's recommended tariff;
        // the offer_id under results is the offer the watching task must report next.
        JsonObject offer = new JsonObject();
        offer.addProperty("order_id", order.id);
        offer.addProperty("tariff", order.rec_tariff);
        long offerId = BackendServer.call(102, "accept-order", offer).getAsJsonObject("results").get("offer_id").getAsLong();
        Offer made = (Offer) next();
        assertEquals(offerId, made.id);
        assertEquals(102, made.driver_id);

        // EnterActivity is launched with a GPS location extra so that its cancelOffer can be
        // called; the offer task must then report exactly that offer id as removed.
        EnterActivity host = device.launch(new Intent(Device.app(), EnterActivity.class).putExtra("location", new Location("gps")));
        host.cancelOffer((int) offerId, 1);
        assertArrayEquals(new int[]{(int) offerId}, (int[]) next());
        offers.stopTask();
    }
}
