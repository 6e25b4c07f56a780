/*
 * Polls the server for the driver's orders and keeps an in-memory list of them in step with each
 * reply. preInitRequestParams sends the id, update timestamp and offer state of each held order,
 * plus the individual order. successReceivingData applies the reply's new, changed, deactivated
 * and accepted orders to that list and writes orders with offers to SQLite. It also works out
 * delivery distance and duration through a distance-matrix call from the driver's stored position,
 * and posts listener callbacks to the UI thread. Deactivated orders that still carry an offer wait
 * five seconds on a timer before removal, and they are left out of requests in the meantime. Both
 * hooks are synchronized on the task, and the waiting list has its own lock that the timer thread
 * also takes.
 */
package com.cytebex.datalayer.longtask.driver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.OrderDeliveryData;
import com.cytebex.datalayer.entity.ParseOrders;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerParserOrders;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.sync.GoogleMatrixDistance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overridden hooks supply the action name, the reply type and the request ids, and
 * successReceivingData casts each reply to ParseOrders to match getResponseClass.
 */
public class ParserOrdersTask extends LongTaskAbstract {
    /**
     * Orders held for the driver, in arrival order, with lookups by id done as linear scans. An
     * individual order is taken out before new orders are added, and removed when a change turns
     * an order individual. The list is changed only inside synchronized methods or, from the
     * timer, under the task's lock.
     */
    private final ArrayList<Order> storage = new ArrayList<>();

    private static final String ACTION = "parse-orders";
    /**
     * Request key for the JSON array of held-order descriptors; the key is removed when there is
     * nothing to send.
     */
    private static final String STORAGE_KEY = "id_orders";

    /**
     * The order for which isIndividualOrder is true, held apart from storage and sent in each
     * request with only its id and timestamp; null when there is none.
     */
    private Order individualOrder = null;

    /**
     * One Timer per delayed-deactivation batch. The list is copy-on-write so a timer thread can
     * remove itself while cancelDeactivateTimers iterates.
     */
    private List<Timer> deactivateTimers = new CopyOnWriteArrayList<>();
    /**
     * Orders already announced through willNotifyDeActivateOrders that are still in storage until
     * their timer fires. The list is guarded by its own monitor. A timer removes only the ids
     * still listed here, so taking an id off the list keeps that order.
     */
    private final List<Order> waiting_deactive_orders = new ArrayList<>();

    public ParserOrdersTask(Context context) {
        super(context);
    }

    /**
     * Cancelled timers never run their task, so orders already waiting stay in storage and get no
     * later didNotifyDeActivateOrders. Clearing the waiting list lets those ids be sent again in
     * the next request.
     */
    private void cancelDeactivateTimers() {
        for(Timer t: deactivateTimers){
            t.cancel();
            t.purge();
        }
        deactivateTimers.clear();
        waiting_deactive_orders.clear();
    }

    /**
     * With isDestroy false the timers keep running, so delayed removals and their callbacks can
     * still arrive after the task stops.
     */
    public void stopTask(boolean isDestroy) {
        if(isDestroy){
            cancelDeactivateTimers();
        }
        stopTask();
    }

    @Override
    protected String getAction() {
        return ACTION;
    }

    @Override
    protected OnListenerParserOrders getOnListenerParser() {
        // Returns null when no listener is set or it has another type, so every caller checks for
        // null before using it.
        return super.getOnListenerParser() instanceof OnListenerParserOrders ? (OnListenerParserOrders) super.getOnListenerParser() : null;
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        // Every action maps to ParseOrders, whatever name is passed in.
        return ParseOrders.class;
    }

    protected void startTask(OnListenerParserOrders onListenerParserOrders) {
        changeLocation(null, null);
        super.startTask(onListenerParserOrders);
    }

    /**
     * Only a non-null coordinate is added to the request data; a null adds nothing.
     */
    private void changeLocation(Double latitude, Double longitude) {
        if (latitude != null) {
            addDataParam("latitude", latitude);
        }

        if (longitude != null) {
            addDataParam("longitude", longitude);
        }
    }

    /**
     * Builds the id list for each request: one object per stored order that is not awaiting
     * delayed deactivation, then the individual order last. For example, stored orders 7 and 9
     * with 9 waiting, plus individual order 12, give [{id 7}, {id 12}], each with its
     * update_timestamp. A JSONException is rethrown unchecked.
     */
    @Override
    protected synchronized void preInitRequestParams() {
        try {
            Log.d("HTTP_TEST", "preInitRequestParams() call");
            JSONArray idOrders = new JSONArray();
            for (Order o : storage) {
                // The waiting list is locked for each stored order because the timer thread
                // changes it. Matching is by id, not by reference.
                synchronized (waiting_deactive_orders){
                    //Проверка на то, что в основном массиве не остался объект, который позже становится дективирован с задержкой
                    boolean isFounded = false;
                    for(Order searching:waiting_deactive_orders){
                        if(searching.getId() == o.getId()) {
                            isFounded = true;
                            break;
                        }
                    }
                    if(isFounded) continue;
                }


                JSONObject dict = new JSONObject();
                dict.put("id", o.id);
                dict.put("update_timestamp", o.update_timestamp);

                // The offer fields are tested against a non-null offer, so an order whose offer
                // object exists still sends offer_id and offer_status.
                if (o.offer != null) {
                    dict.put("offer_id", o.offer.id);
                    dict.put("offer_status", o.offer.status);
                }

                idOrders.put(dict);
            }

            // The individual order never carries offer fields, even when it has an offer.
            if(individualOrder != null){
                JSONObject dict = new JSONObject();
                dict.put("id", individualOrder.id);
                dict.put("update_timestamp", individualOrder.update_timestamp);

                idOrders.put(dict);
            }


            // An empty array is never sent, so a request with no held orders carries no id list at
            // all.
            if (idOrders.length() > 0) {
                addDataParam(STORAGE_KEY, idOrders);
            } else {
                removeParam(STORAGE_KEY);
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Uses the coordinates saved in the stored AuthInfo rather than a fresh location fix. Missing
     * user info throws NullPointerException, which propagates out of successReceivingData.
     */
    private void calculateDeliveryProcessFromCurrentDriverLocation(List<Order> orderList){
        AuthInfo authInfo = User.get(context);
        if(authInfo == null){
            throw new NullPointerException("authInfo == null");
        }

        calculateDeliveryProcess(authInfo.latitude, authInfo.longitude, orderList);
    }

    /**
     * Copies the distance and duration saved earlier in OrderDeliveryData rows, keyed by order id,
     * onto the matching orders. Orders without a row stay as they are. The rows found, possibly
     * none, are then passed to sendToBackEnd.
     */
    private void attachDeliveryData(List<Order> orderList){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        List<OrderDeliveryData> orderDeliveryDataList = new ArrayList<>();
        for(Order order:orderList){
            // The order id is passed as a string key to find.
            OrderDeliveryData orderDeliveryData = OrderDeliveryData.find(OrderDeliveryData.class, database, String.valueOf(order.getId()));
            if(orderDeliveryData != null) {
                order.delivery_distance = orderDeliveryData.delivery_distance;
                order.delivery_duration = orderDeliveryData.delivery_duration;

                orderDeliveryDataList.add(orderDeliveryData);
            }
        }
        DatabaseManager.getInstance().closeDatabase();

        OrderDeliveryData.sendToBackEnd(orderDeliveryDataList, context);
    }

    /**
     * Queries routes from the driver's point to each order's pickup point (where_from), one result
     * row per order. Column 0 is read as distance and column 1 as duration. Each pair is written
     * to the order and to a new OrderDeliveryData row that is saved and then sent. An empty list
     * makes no call. On IOException or GoogleResponseException the trace is printed and nothing is
     * saved or sent, so the orders keep what attachDeliveryData gave them.
     */
    private void calculateDeliveryProcess(double d_latitude, double d_longitude, List<Order> orderList){
        GoogleMatrixDistance googleMatrixDistance = new GoogleMatrixDistance(context);

        if(!orderList.isEmpty()) {
            double[][] destinationMatrixToOrders = getDestinationMatrixFrom(orderList);


            try {
                double[][] result_matrix = googleMatrixDistance.getDistanceAndDurationSyncWithWrapperCallingIfClientError(
                        d_latitude,
                        d_longitude,
                        destinationMatrixToOrders);

                List<OrderDeliveryData> orderDeliveryDataList = new ArrayList<>();
                // Row i goes with orderList index i, so the result must keep the order of the
                // destinations built by getDestinationMatrixFrom from this same list.
                for(int i = 0;i<result_matrix.length;i++){
                    Order order = orderList.get(i);

                    // For example, a row {1250.0, 300.0} gives delivery_distance 1250 and
                    // delivery_duration 300, narrowed to float, in the units the matrix returns.
                    order.delivery_distance = (float) result_matrix[i][0];
                    order.delivery_duration = (float) result_matrix[i][1];

                    OrderDeliveryData orderDeliveryData = new OrderDeliveryData();
                    orderDeliveryData.order_id = order.getId();

                    orderDeliveryData.delivery_distance = (float)result_matrix[i][0];
                    orderDeliveryData.delivery_duration = (float)result_matrix[i][1];

                    orderDeliveryData.driver_latitude = d_latitude;
                    orderDeliveryData.driver_longitude = d_longitude;

                    // The client position stored with the row is the pickup point that was used as
                    // the destination.
                    orderDeliveryData.client_latitude = order.where_from.latitude;
                    orderDeliveryData.client_longitude = order.where_from.longitude;

                    // Wall-clock milliseconds, taken separately for each row.
                    orderDeliveryData.timestamp = System.currentTimeMillis();

                    orderDeliveryData.saveWithAutoDatabase();

                    orderDeliveryDataList.add(orderDeliveryData);
                }


                OrderDeliveryData.sendToBackEnd(orderDeliveryDataList, context);
            } catch (IOException | GoogleResponseException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Builds one {latitude, longitude} pair per order from where_from, in list order, so two
     * orders give a 2x2 array. An order with a null where_from throws NullPointerException.
     */
    private double[][] getDestinationMatrixFrom(List<Order> orderList){
        double[][] destinationMatrixToOrders = new double[orderList.size()][];
        for(int i = 0;i<orderList.size();i++){
            Order order = orderList.get(i);
            destinationMatrixToOrders[i] = new double[]{order.where_from.latitude, order.where_from.longitude};
        }

        return destinationMatrixToOrders;
    }

    /**
     * Collects the map's values in keySet iteration order. Because the same list feeds both the
     * destination matrix and the result loop, their indexes stay aligned whatever that order is.
     */
    private List<Order> getListFromHashMap(HashMap<Integer, Order> hashMap){
        List<Order> returnList = new ArrayList<>(hashMap.size());

        Set<Integer> keySet = hashMap.keySet();
        for(int k:keySet){
            Order o = hashMap.get(k);
            returnList.add(o);
        }

        return returnList;
    }

    /**
     * Returns the given list unchanged, so every order passed in goes to the distance calculation.
     */
    private List<Order> filteringCalculateDeliveryData(List<Order> fromOrderList){
        return fromOrderList;
    }

    /**
     * Applies one reply in four independent steps, in this order: new orders, changed orders,
     * deactivated orders, accepted offer. Each step runs only when its field is present and
     * non-empty. Delivery lookups and the distance-matrix call run inline while the task lock is
     * held. Every listener call is posted to the UI thread and made under listenerLock after a
     * null check.
     */
    @Override
    protected synchronized void successReceivingData(final EntityObject entityObject) {
        final ParseOrders parseOrders = (ParseOrders) entityObject;

        if (parseOrders.orders != null && !parseOrders.orders.isEmpty()) {
            // The first individual order is taken out of the new list before that list is added to
            // storage. It is then kept only in individualOrder and is never reported through
            // notifyNewOrders.
            final Order newIndividual = searchAngGetIndividual(parseOrders.orders);
            if(newIndividual != null){
                individualOrder = newIndividual;
                individualOrder.saveWithAutoDatabase();
            }

            // Every new order goes into storage, but only those with an offer are written to
            // SQLite.
            storage.addAll(parseOrders.orders);
            commitOrdersWithOnlyOffers(parseOrders.orders);
            // An id that arrives again as new is taken off the waiting list. When its timer fires,
            // that order is not removed from storage.
            synchronized (waiting_deactive_orders) {
                for (Order newOrder : parseOrders.orders) {
                    for (Order searchingOrder : waiting_deactive_orders) {
                        if (newOrder.getId() == searchingOrder.getId()) {
                            waiting_deactive_orders.remove(searchingOrder);
                            break;
                        }
                    }
                }
            }

            attachDeliveryData(parseOrders.orders);
            calculateDeliveryProcessFromCurrentDriverLocation(filteringCalculateDeliveryData(parseOrders.orders));

            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            // The list can be empty here when the only new order was the
                            // individual one; then only notifyIndividualOrder fires.
                            if (!parseOrders.orders.isEmpty()) {
                                getOnListenerParser().notifyNewOrders(ParserOrdersTask.this, parseOrders.orders);
                            }

                            if (newIndividual != null) {
                                getOnListenerParser().notifyIndividualOrder(ParserOrdersTask.this, newIndividual);
                            }
                        }
                    }
                }
            });
        }

        if (parseOrders.changed_orders != null && parseOrders.changed_orders.size() > 0) {
            // This list is built before the loop below removes individual orders from the map.
            // Individual orders therefore also get delivery data looked up and calculated.
            final List<Order> listForCalculatingDelivery = getListFromHashMap(parseOrders.changed_orders);
            final Set<Integer> orderIdIndexes = parseOrders.changed_orders.keySet();
            List<Order> collecting_changed_orders = new ArrayList<>();
            for (int orderId : orderIdIndexes) {
                final Order newOrder = parseOrders.changed_orders.get(orderId);

                // Non-individual changed orders are committed together in one transaction below,
                // and only those with offers. Each individual one is saved on its own here.
                if(newOrder.isIndividualOrder(context) == false) {
                    collecting_changed_orders.add(newOrder);
                    continue;
                }

                newOrder.saveWithAutoDatabase();
            }

            commitOrdersWithOnlyOffers(collecting_changed_orders);

            attachDeliveryData(listForCalculatingDelivery);
            calculateDeliveryProcessFromCurrentDriverLocation(filteringCalculateDeliveryData(listForCalculatingDelivery));

            // iterate over a copy of the keys, entries may be removed inside the loop
            for(int orderId:new ArrayList<>(parseOrders.changed_orders.keySet())) {
                final Order newOrder = parseOrders.changed_orders.get(orderId);

                // An individual order leaves storage and becomes individualOrder. isUpdate picks
                // notifyChangeIndividualOrder when one was already held and notifyIndividualOrder
                // otherwise. Removing the map entry keeps the order out of the final
                // notifyChangeOrders call.
                if (newOrder.isIndividualOrder(context)) {
                    // The position is taken before removal. The listener is told by order id.
                    final int atIndex = getPos(orderId);
                    if (atIndex != -1) {
                        storage.remove(atIndex);
                        runCodeInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listenerLock) {
                                    if (getOnListenerParser() != null) {
                                        getOnListenerParser().didNotifyDeActivateOrders(ParserOrdersTask.this, new int[]{orderId}, null);
                                    }
                                }
                            }
                        });
                    }
                    // orderId is boxed to an Integer key, so this removes the map entry rather
                    // than an index.
                    parseOrders.changed_orders.remove(orderId);

                    final boolean isUpdate = individualOrder != null;
                    individualOrder = newOrder;

                    runCodeInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (listenerLock) {
                                if (getOnListenerParser() != null) {
                                    if (isUpdate) {
                                        getOnListenerParser().notifyChangeIndividualOrder(ParserOrdersTask.this, newOrder);
                                    } else {
                                        getOnListenerParser().notifyIndividualOrder(ParserOrdersTask.this, newOrder);
                                    }
                                }
                            }
                        }
                    });

                    continue;
                }


                // A changed order not yet in storage is appended. If it carried the held
                // individual id, it no longer counts as individual, so individualOrder is cleared
                // and the listener is told that id was deactivated.
                if (!replaceObject(orderId, newOrder)) {
                    storage.add(newOrder);

                    if (individualOrder != null && (individualOrder.id == orderId)) {
                        individualOrder = null;

                        runCodeInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listenerLock) {
                                    if (getOnListenerParser() != null) {
                                        getOnListenerParser().didNotifyDeActivateOrders(ParserOrdersTask.this, new int[]{orderId}, null);
                                    }
                                }
                            }
                        });
                    }
                }


            }

            // Runs once after the loop, with the map now holding only non-individual changed
            // orders. The map is read when the runnable runs on the UI thread.
            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyChangeOrders(ParserOrdersTask.this, parseOrders.changed_orders);
                        }
                    }
                }
            });
        }

        if (parseOrders.deactive_id != null
                && parseOrders.deactive_id.length > 0) {

            final ArrayList<Order> did_deactive_orders = new ArrayList<>();
            final ArrayList<Order> will_deactive_orders = new ArrayList<>();

            // Splits deactivations three ways. Orders without an offer leave storage now and go to
            // the did list. Orders with an offer replace their stored copy and go to the will list
            // for delayed removal. The held individual order is only cleared, with no callback.
            for (int i = 0; i < parseOrders.deactive_orders.size(); i++) {
                Order currentOrder = parseOrders.deactive_orders.get(i);

                if (individualOrder == null
                        || individualOrder.getId() != currentOrder.getId()) {

                    if (currentOrder.isHasOffer() == false) {
                        // The id is narrowed to int because getPos takes an int.
                        int indexStorage = getPos((int) currentOrder.getId());
                        if (indexStorage != -1) {
                            storage.remove(indexStorage);
                        }

                        did_deactive_orders.add(currentOrder);
                    } else {
                        replaceObject(currentOrder.getId(), currentOrder);

                        will_deactive_orders.add(currentOrder);
                    }
                } else {
                    individualOrder = null;
                }
            }


            if (did_deactive_orders.size() > 0) {
                runCodeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listenerLock) {
                            if (getOnListenerParser() != null) {
                                // The ids are built on the UI thread, in the same order as the
                                // list passed alongside them.
                                int[] did_deactive_ids = new int[did_deactive_orders.size()];
                                for (int i = 0; i < did_deactive_ids.length; i++) {
                                    did_deactive_ids[i] = (int) did_deactive_orders.get(i).getId();
                                }

                                getOnListenerParser().
                                        didNotifyDeActivateOrders(ParserOrdersTask.this, did_deactive_ids,
                                                did_deactive_orders);
                            }
                        }
                    }
                });
            }

            // Delayed flow: the orders join the waiting list first, so any request built before
            // the timer fires leaves them out. They are saved and announced with
            // willNotifyDeActivateOrders now. After 5000 ms they are removed and reported with
            // didNotifyDeActivateOrders.
            if (will_deactive_orders.size() > 0) {
                synchronized (waiting_deactive_orders) {
                    waiting_deactive_orders.addAll(will_deactive_orders);
                }

                // Every order in this list has an offer, so all of them are committed.
                commitOrdersWithOnlyOffers(will_deactive_orders);

                runCodeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listenerLock) {
                            if (getOnListenerParser() != null) {
                                int[] will_deactive_ids = new int[will_deactive_orders.size()];
                                for (int i = 0; i < will_deactive_ids.length; i++) {
                                    will_deactive_ids[i] = (int) will_deactive_orders.get(i).getId();
                                }

                                getOnListenerParser().
                                        willNotifyDeActivateOrders(ParserOrdersTask.this, will_deactive_ids,
                                                will_deactive_orders);
                            }
                        }
                    }
                });

                // Each batch gets its own Timer, and so its own thread. It is registered so
                // cancelDeactivateTimers can stop it before it fires.
                final Timer deactivateTimer = new Timer();
                deactivateTimers.add(deactivateTimer);
                deactivateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // After its single run the timer unregisters and cancels itself, which
                        // ends its thread.
                        deactivateTimers.remove(deactivateTimer);
                        deactivateTimer.cancel();

                        // Takes the task lock before the waiting-list lock, the same order that
                        // preInitRequestParams and successReceivingData use. Storage changes here
                        // therefore do not interleave with request building or reply handling.
                        synchronized (ParserOrdersTask.this) {
                            synchronized (waiting_deactive_orders) {
                                ex1:
                                for (int i = 0; i < will_deactive_orders.size(); i++) {
                                    // An order is removed only while it is still in storage and
                                    // its id is still in the waiting list. For example, with batch
                                    // {5, 8}, if order 8 has since come back as new, only 5 is
                                    // removed.
                                    int indexStorage = getPos((int) will_deactive_orders.get(i).getId());
                                    if (indexStorage == -1) {
                                        continue;
                                    }
                                    for (Order searching : waiting_deactive_orders) {
                                        if (searching.getId() == will_deactive_orders.get(i).getId()) {
                                            storage.remove(indexStorage);
                                            continue ex1;
                                        }
                                    }
                                }
                            }
                        }


                        // Takes this batch's ids off the waiting list so they are no longer held
                        // back from requests.
                        synchronized (waiting_deactive_orders) {
                            for (Order order : will_deactive_orders) {
                                for (Order searching : waiting_deactive_orders) {
                                    if (order.getId() == searching.getId()) {
                                        waiting_deactive_orders.remove(searching);
                                        break;
                                    }
                                }
                            }
                        }

                        // The callback lists every order in the batch, whether or not the step
                        // above removed it.
                        runCodeInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listenerLock) {
                                    if (getOnListenerParser() != null) {
                                        int[] will_deactive_ids = new int[will_deactive_orders.size()];
                                        for (int i = 0; i < will_deactive_ids.length; i++) {
                                            will_deactive_ids[i] = (int) will_deactive_orders.get(i).getId();
                                        }

                                        getOnListenerParser().
                                                didNotifyDeActivateOrders(ParserOrdersTask.this, will_deactive_ids,
                                                        will_deactive_orders);
                                    }
                                }
                            }
                        });
                    }
                }, 5000);
            }

        }

        // For an accepted offer, saved delivery data is attached first. The distance matrix is
        // queried only when the order still has no delivery data. The listener then receives the
        // whole reply.
        if (parseOrders.accepted != null) {
            Order order = parseOrders.accepted.order;
            ArrayList<Order> orders = new ArrayList<>();
            orders.add(order);

            attachDeliveryData(orders);

            if(order.isHasDeliveryData() == false){
                calculateDeliveryProcessFromCurrentDriverLocation(orders);
            }

            runCodeInUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listenerLock) {
                        if (getOnListenerParser() != null) {
                            getOnListenerParser().notifyAcceptedOffer(ParserOrdersTask.this, parseOrders);
                        }
                    }
                }
            });
        }

    }

    /**
     * Only orders whose isHasOffer is true reach SQLite through this task.
     */
    private void commitOrdersWithOnlyOffers(List<Order> storage){
        commitOrdersInLocalStorage(getOrdersWithOffers(storage));
    }

    /**
     * Saves each order, and its offer if it has one, in a single transaction. Before saving, an
     * order with a positive id takes distance and duration from its stored row when that row has
     * them, so a fresh server copy does not overwrite values calculated earlier. The database is
     * set on each object only for its save. An empty list opens nothing.
     */
    private void commitOrdersInLocalStorage(List<Order> storage){
        if(storage.isEmpty() == false) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.beginTransaction();
            for (Order order : storage) {
                order.setDatabase(database);

                if(order.getId() > 0){
                    Order localOrder = Order.find(Order.class, database, String.valueOf(order.getId()));
                    if(localOrder != null && localOrder.isHasDeliveryData()){
                        order.delivery_duration = localOrder.delivery_duration;
                        order.delivery_distance = localOrder.delivery_distance;
                    }
                }

                order.save();
                order.setDatabase(null);

                if (order.isHasOffer()) {
                    order.offer.setDatabase(database);
                    order.offer.save();
                    order.offer.setDatabase(null);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Keeps the input order and leaves the input list unchanged.
     */
    private List<Order> getOrdersWithOffers(List<Order> storage){
        List<Order> returnList = new ArrayList<>();
        for(Order order:storage){
            if(order.isHasOffer()){
                returnList.add(order);
            }
        }
        return returnList;
    }

    /**
     * Swaps the first stored order with this id for the new one at the same position. Returns
     * false and leaves storage as it was when no order matches.
     */
    private boolean replaceObject(long orderId, Order newOrder) {
        int size = storage.size();
        for (int i = 0; i < size; i++) {
            if (storage.get(i).id == orderId) {
                storage.set(i, newOrder);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the stored object itself, or null when no order has this id.
     */
    protected Order get(int orderId) {
        for (Order o : storage) {
            if (o.id == orderId) {
                return o;
            }
        }

        return null;
    }

    /**
     * Index of the first stored order with this id, or -1. Callers pass the index straight to
     * remove(int), so storage must not change between the two calls.
     */
    private int getPos(int orderId) {
        int size = storage.size();
        for (int i = 0; i < size; i++) {
            if (storage.get(i).id == orderId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes and returns the first individual order from the given list, which changes the
     * caller's list; returns null when there is none. The method returns right after the removal,
     * so the shifted indexes are never read.
     */
    private Order searchAngGetIndividual(List<Order> set) {
        int size = set.size();
        for (int i = 0; i < size; i++) {
            Order o1 = set.get(i);
            if (o1.isIndividualOrder(context)) {
                set.remove(i);
                return o1;
            }
        }

        return null;
    }

    /**
     * Returns a new list, so callers can iterate it while storage changes. The Order objects
     * inside are shared with storage.
     */
    public ArrayList<Order> getStorage() {
        return new ArrayList<>(storage);
    }

}
