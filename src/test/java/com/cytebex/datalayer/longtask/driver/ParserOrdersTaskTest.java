/*
 * Tests how ParserOrdersTask compares each parse-orders reply with the orders it already holds,
 * and how it reports new, changed, withdrawn and personal orders to its listener. setUp starts the
 * server, signs a driver in and sets a listener that records each notification as a short string
 * in heard. feed() hands one reply to the task, builds the parameters of the next request and
 * turns the main looper. It returns what was heard together with the id_orders that request would
 * carry, so a single assertion checks both the notifications and the task's stored state.
 */
package com.cytebex.datalayer.longtask.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.ParseOrders;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerParserOrders;
import com.google.gson.Gson;
import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;
import com.lanleza.activity.DetailsOrderActivityTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.backend.BackendServer;

/** The diff of parse-orders replies against the orders the driver already sees. */
@RunWith(LanleZaTestRunner.class)
public class ParserOrdersTaskTest {

    /**
     * Notifications from the current feed as a keyword plus ids, for example "new [1, 2, 3]";
     * cleared at the start of each feed.
     */
    private final List<String> heard = new ArrayList<>();
    private ParserOrdersTask task;

    @Before
    public void setUp() throws Exception {
        Device.backend();
        DetailsOrderActivityTest.signedIn();
        task = new ParserOrdersTask(Device.app());
        // The listener is put straight into the task's field, and startTask is never called here,
        // so the task only does what feed() drives it to do.
        ReflectionHelpers.setField(task, "onListenerParser", new OnListenerParserOrders() {
            public void notifyNewOrders(ParserOrdersTask t, ArrayList<Order> orders) { heard.add("new " + ids(orders)); }
            public void didNotifyDeActivateOrders(ParserOrdersTask t, int[] ids, ArrayList<Order> orders) { heard.add("gone " + java.util.Arrays.toString(ids)); }
            public void willNotifyDeActivateOrders(ParserOrdersTask t, int[] ids, ArrayList<Order> orders) { heard.add("going " + java.util.Arrays.toString(ids)); }
            public void notifyChangeOrders(ParserOrdersTask t, HashMap<Integer, Order> changed) { heard.add("changed " + changed.keySet()); }
            public void notifyIndividualOrder(ParserOrdersTask t, Order order) { heard.add("personal " + order.id); }
            public void notifyChangeIndividualOrder(ParserOrdersTask t, Order order) { heard.add("personal changed " + order.id); }
            public void notifyAcceptedOffer(ParserOrdersTask t, ParseOrders response) { heard.add("accepted"); }
            public void errorParsingTask(com.cytebex.datalayer.longtask.base.LongTaskAbstract t, int code, String message) { }
            public void notifySuccessAfterErrorConnection(com.cytebex.datalayer.longtask.base.LongTaskAbstract t) { }
        });
    }

    /**
     * Order ids in list order, rendered like [1, 2, 3].
     */
    static String ids(List<Order> orders) {
        List<Long> ids = new ArrayList<>();
        for (Order o : orders) ids.add(o.id);
        return ids.toString();
    }

    /**
     * Builds one order's JSON with the place name p plus the id and status wait. update_timestamp
     * versions the order, and for_driver is 0 for ordinary orders and 101 or 102 otherwise in
     * these tests. A non-null offer is added as the offer object, so order(3, 0, 10, offer) is
     * order 3 carrying offer 7.
     */
    static String order(long id, int forDriver, long stamp, String offer) {
        return "{\"id\":" + id + ",\"for_driver\":" + forDriver + ",\"update_timestamp\":" + stamp + ",\"status\":\"wait\",\"rec_tariff\":5,"
                + "\"where_from\":{\"latitude\":53.9,\"longitude\":27.55,\"place\":\"p" + id + "\"}" + (offer == null ? "" : ",\"offer\":" + offer) + "}";
    }

    /** Feeds one reply and returns what the listener heard; also the id_orders of the next request. */
    String feed(String reply) throws Exception {
        // Cleared first so the result shows only this reply's notifications.
        heard.clear();
        task.successReceivingData(new Gson().fromJson(reply, ParseOrders.class));
        // Builds dataParams for the next request from the stored orders; the main-looper turn lets
        // work posted by the reply run before the parameters are read.
        task.preInitRequestParams();
        ShadowLooper.idleMainLooper();
        JSONObject params = ReflectionHelpers.getField(task, "dataParams");
        List<String> sent = new ArrayList<>();
        JSONArray known = params.optJSONArray("id_orders");
        for (int i = 0; known != null && i < known.length(); i++) {
            JSONObject o = known.getJSONObject(i);
            // Each known order is listed by its id, followed by its offer id and offer status when
            // it carries an offer, for example "3 offer 7 wait".
            sent.add(o.getLong("id") + (o.has("offer_id") ? " offer " + o.getLong("offer_id") + " " + o.getString("offer_status") : ""));
        }
        return heard + " sent " + sent;
    }

    @Test
    public void newChangedAndWithdrawnOrdersUpdateWhatTheDriverSees() throws Exception {
        String offer = "{\"id\":7,\"status\":\"wait\"}";
        // All three orders are reported in one new notification, and only order 3 has offer data
        // in the next request.
        assertEquals("[new [1, 2, 3]] sent [1, 2, 3 offer 7 wait]",
                feed("{\"orders\":[" + order(1, 0, 10, null) + "," + order(2, 0, 10, null) + "," + order(3, 0, 10, offer) + "]}"));
        // Order 2 comes back with the newer timestamp 11 and is reported as changed; storage index
        // 1 holds order 2, so the stored copy now has timestamp 11.
        assertEquals("[changed [2]] sent [1, 2, 3 offer 7 wait]", feed("{\"changed_orders\":{\"2\":" + order(2, 0, 11, null) + "}}"));
        assertEquals(11, task.getStorage().get(1).update_timestamp);
        // without an offer an order goes at once; with one it stays five seconds, left out of the next request
        assertEquals("[gone [1], going [3]] sent [2]", feed("{\"deactive_id\":[1,3],\"deactive_orders\":[" + order(1, 0, 12, null) + "," + order(3, 0, 12, offer) + "]}"));
        // Order 1 has already left storage, while order 3 stays in it, although both are missing
        // from the request just built.
        assertEquals("[2, 3]", ids(task.getStorage()));
        // Real time must pass the five-second delay; the looper turn then runs the delayed
        // removal, and order 3 is reported as gone.
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        assertEquals("[2]", ids(task.getStorage()));
        assertTrue(heard.contains("gone [3]"));
    }

    @Test
    public void anOrderForThisDriverIsKeptApartAsPersonal() throws Exception {
        // Order 4, with for_driver 101, is reported as personal instead of new, while order 5, for
        // 102, is new; the request lists the ordinary order before the personal one.
        assertEquals("[new [5], personal 4] sent [5, 4]", feed("{\"orders\":[" + order(4, 101, 1, null) + "," + order(5, 102, 1, null) + "]}"));
        // an order that turns personal leaves the list and is reported as personal
        assertTrue(feed("{\"changed_orders\":{\"5\":" + order(5, 101, 2, null) + "}}").contains("personal changed 5"));
        // Order 5 turned personal, so the list storage ends empty.
        assertEquals("[]", ids(task.getStorage()));
        // With the stored user cleared, the same order 4 no longer counts as individual, so the
        // check depends on the signed-in driver.
        User.clearSharedPref(Device.app());
        assertFalse(new Gson().fromJson(order(4, 101, 1, null), Order.class).isIndividualOrder(Device.app()));
    }
}
