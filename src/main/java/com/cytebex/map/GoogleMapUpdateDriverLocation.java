/*
 * Tracks the driver assigned to an order on a map view and relays the order's live events to a
 * listener. A ListenActiveOrderTask reports driver positions, status, invoice, tariff and
 * taximeter changes through onListenerActiveOrder. Each position moves the driver marker and
 * updates distance travelled on the shared Offer, and may start a GoogleMatrixDistance request for
 * a fresh driver-to-client estimate. While a countdown runs, a one-second scheduled tick derives
 * seconds and meters left from timestamps stored on the Offer. Call startRequest to begin, pause
 * to halt polling only, and stop or destroy to end everything; getJsonForSave and the JSON
 * constructor carry state across recreation.
 */
package com.cytebex.map;

import android.content.Context;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.gson.Gson;
import com.cytebex.datalayer.entity.Invoice;
import com.cytebex.datalayer.entity.ListenOrder;
import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.client.ListenActiveOrderTask;
import com.cytebex.datalayer.longtask.client.listeners.OnListenerActiveOrder;
import com.cytebex.google.api.google.sync.GoogleDirections;
import com.cytebex.google.api.google.sync.GoogleMatrixDistance;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates position driver, showing clientDrawable and driver on map;
 */
public class GoogleMapUpdateDriverLocation extends GoogleMapBase {

    /**
     * Passed as the duration to willChangeDistanceAndDuration when only the distance is new,
     * because the countdown tick supplies the seconds.
     */
    public static final int IGNORE_DURATION_REFRESH = -2;
    /**
     * Latest driver coordinates in degrees; each location update overwrites them, and they are
     * saved in the JSON state and sent to each startTask call.
     */
    private double driverLat = 0.0, driverLng = 0.0;

    // variables for start GETRequest
    private int orderId = -1;
    private int driverId = -1;
    /**
     * Set once a tariff has arrived; sent to every later startTask call and kept in the JSON
     * state.
     */
    private boolean isReceiveTariff = false;
    /**
     * Makes the zoom-and-center framing happen only for the first driver position; it is not
     * saved, so a restored object frames again once.
     */
    private boolean isSpaninig = false;
    /**
     * When true, location updates only pan to the driver and no countdown is started; set by a
     * taximeter session or by disableCalcRadius(), and kept in the JSON state.
     */
    private boolean disableCalcRadius = false;
    private ListenActiveOrderTask listenActiveOrderTask = null;

    /**
     * Guards creating, starting and releasing listenActiveOrderTask across startRequest, pause and
     * stop.
     */
    private final Object lockObject = new Object();

    /**
     * Non-null only while a matrix request is pending, because every callback clears it;
     * startUpdateDeliveryDataIfNotRunning uses this to avoid parallel requests.
     */
    private GoogleMatrixDistance googleMatrixDistance = null;

    public interface GoogleMapUpdateAcceptDriverListener {

        void notifyError(String error);

        void changeStatusDriver(String newStatus, String notice);

        boolean changeInvoice(Invoice invoice);

        void notifyTariff(Double tariff);

        void didChangeDistanceAndDuration(double driverLat, double driverLng);

        /**
         * Distance and duration arrive cast to int; the duration may be IGNORE_DURATION_REFRESH.
         */
        void willChangeDistanceAndDuration(int driverClientDistance, int driverClientDuration);

        void errorChangeDistanceAndDuration(String message);

        void notifyTaximeterSession(ListenOrder.Taximeter taximeter);

        /**
         * First value is seconds left on the first estimate, negative once late; second is seconds
         * left on the continued estimate, or Long.MIN_VALUE when there is none.
         */
        void decrementDeliveryDurationValue(int arrivalSecondsLeft, long arrivalLateSeconds);
    }

    private GoogleMapUpdateAcceptDriverListener listener;
    private Offer offer;

    /** Use this constructor for fresh creation. */
    public GoogleMapUpdateDriverLocation(MapView mapView, Context context, int currentOrderID,
                                         Offer offerDriver,
                                         double defaultLat, double defaultLng, double driverLat, double driverLng,
                                         GoogleMapUpdateAcceptDriverListener listener) {
        super(mapView, context);
        this.orderId = currentOrderID;
        // offerDriver must not be null, since the driver id and later the delivery data come from
        // it.
        driverId = offerDriver.driver_id;

        defaultLatitude = defaultLat;
        defaultLongitude = defaultLng;
        this.listener = listener;
        this.driverLat = driverLat;
        this.driverLng = driverLng;
        this.offer = offerDriver;

        // Both markers are set here, and the driver call also frames the map, notifies the
        // listener and may start a matrix request during construction.
        changeClientPosition(defaultLatitude, defaultLongitude, false, false, -1);
        changeLocationDriver(driverLat, driverLng);
    }

    /** Use this constructor for recreate from data from bundle. */
    public GoogleMapUpdateDriverLocation(MapView mapView, Context context, String jsonFromBundleData,
                                         GoogleMapUpdateAcceptDriverListener listener) {
        super(mapView, context);
        try {
            // A parse failure is rethrown unchecked, so construction fails rather than leaving a
            // half-restored object.
            parseFromJson(jsonFromBundleData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.listener = listener;

        changeClientPosition(defaultLatitude, defaultLongitude, false, false, -1);
        changeLocationDriver(driverLat, driverLng);
    }

    public Offer getOffer(){
        return this.offer;
    }

    public void disableCalcRadius() {
        disableCalcRadius = true;
        // Stopping the timer here means startRequest won't restart it, because it checks the flag
        // first.
        stopScheduledExecutorForCountdownDeliveryTimer();
    }

    private void changeLocationDriver(double driverLat, double driverLng) {
        this.driverLat = driverLat;
        this.driverLng = driverLng;
        // Overlay coordinates are integer microdegrees, e.g. 50.45 degrees becomes 50450000.
        getDriverItemOverlay().movedItem((int) (driverLat * 1E6), (int) (driverLng * 1E6), 1, "free");

        if (!isSpaninig) {
            isSpaninig = true;
            spanZoom();
            spanMoveCenter();
        }

        if(listener != null){
            listener.didChangeDistanceAndDuration(this.driverLat, this.driverLng);
        }

        if(!disableCalcRadius) {
            calcRadius();
        } else {
            // Without the countdown the map simply follows the driver.
            mapController.animateTo(new GeoPoint((int) (driverLat * 1E6), (int) (driverLng * 1E6)));
        }

        gMap.invalidate();
    }

    /**
     * Records movement first so travelled_distance is current, then requests an estimate only when
     * the Offer has no delivery data yet.
     */
    private void calcRadius(){
        driverIsMoving();

        if(!offer.isHasDeliveryData()) {
            startUpdateDeliveryData();
        }
    }

    private void startUpdateDeliveryData(){
        googleMatrixDistance = new GoogleMatrixDistance(getContext());
        // The estimate is requested from the driver's position to the client's position.
        googleMatrixDistance.getDistanceAndDurationAsyncWithWrapperCallingIfClientError(driverLat, driverLng, defaultLatitude, defaultLongitude, new GoogleMatrixDistance.ResponseListener() {
            @Override
            public void error(Exception exception) {
                googleMatrixDistance = null;
            }

            @Override
            public void success(double[][] resultMatrix) {
                googleMatrixDistance = null;
            }

            @Override
            public void success(double distance, double duration) {
                googleMatrixDistance = null;
                offer.delivery_distance = distance;
                offer.delivery_duration = duration;

                // The first estimate sets the countdown parameters. Later ones check whether the
                // first estimate has run out, e.g. 600 seconds estimated and 700 passed gives
                // -100. In that case a continued estimate starts now with the new duration. The
                // distance baseline resets so meters left count from the new distance.
                boolean isFirstReceiveDelivery = offer.isFirstReceiveDelivery();
                if(isFirstReceiveDelivery){
                    offer.setDeliveryParamsForCountdownTimer();
                } else {
                    long passedSecondsFromStartDelivery = (System.currentTimeMillis() - offer.start_delivery_timestamp) / 1000;
                    if((int) offer.started_delivery_duration - passedSecondsFromStartDelivery < 0){
                        offer.continue_delivery_timestamp = System.currentTimeMillis();
                        offer.continue_delivery_duration = offer.delivery_duration;
                    }
                    offer.started_delivery_distance = offer.delivery_distance;
                    offer.travelled_distance = 0;
                }
                offer.last_delivery_timestamp = System.currentTimeMillis();
                offer.saveWithAutoDatabase();

                // Only the first estimate sends its duration; later ones send
                // IGNORE_DURATION_REFRESH so the listener keeps the running countdown.
                if(isFirstReceiveDelivery) {
                    if (listener != null) {
                        listener.willChangeDistanceAndDuration((int) distance, (int) duration);
                    }
                } else {
                    if (listener != null) {
                        listener.willChangeDistanceAndDuration((int) distance, IGNORE_DURATION_REFRESH);
                    }
                }
            }
        });
    }

    /**
     * Runs on the executor thread and posts its work to handler, so the Offer and listener are
     * used on the thread that created this object.
     */
    class ContinueCountdownRunnable implements Runnable {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the post because stop may clear the runnable after the
                    // post was queued, making the tick a no-op.
                    if(isRunningCountdownDeliveryTimer()) {

                        // last_delivery_timestamp is set only after a successful estimate, so
                        // ticks before the first one do nothing.
                        if (offer.last_delivery_timestamp > 0) {
                            if(!offer.isHasDeliveryData()){
                                startUpdateDeliveryDataIfNotRunning();
                            } else {
                                // With 600 seconds estimated and 130 passed, 470 seconds are left;
                                // with 3000 meters estimated and 800 travelled, 2200 meters are
                                // left.
                                long passedSecondsFromStartDelivery = (System.currentTimeMillis() - offer.start_delivery_timestamp) / 1000;
                                long passedSecondsToClient = (int) offer.started_delivery_duration - passedSecondsFromStartDelivery;
                                long passedMetersToClient = (long) offer.started_delivery_distance - offer.travelled_distance;
                                long passedSecondsToClientAfterBeLate = Long.MIN_VALUE;

                                // Once late, a missing continued estimate triggers a new request;
                                // otherwise time left counts from the continued start, e.g. 300
                                // seconds minus 50 passed gives 250.
                                if(passedSecondsToClient < 0){
                                    if(offer.continue_delivery_duration == 0){
                                        startUpdateDeliveryDataIfNotRunning();
                                    } else {
                                        passedSecondsFromStartDelivery = (System.currentTimeMillis() - offer.continue_delivery_timestamp) / 1000;
                                        passedSecondsToClientAfterBeLate = (long) (offer.continue_delivery_duration - passedSecondsFromStartDelivery);
                                    }
                                }

                                if(listener != null) {
                                    listener.decrementDeliveryDurationValue((int) passedSecondsToClient, (passedSecondsToClientAfterBeLate));
                                }

                                // At zero or fewer meters left the distance estimate is spent, so
                                // a fresh one is requested.
                                if(passedMetersToClient > 0) {
                                    if (listener != null) {
                                        listener.willChangeDistanceAndDuration((int) passedMetersToClient, IGNORE_DURATION_REFRESH);
                                    }
                                } else { // updating
                                    startUpdateDeliveryDataIfNotRunning();
                                }

                            }
                        }
                    }
                }
            });
        }

    }

    // <------ Countdown timer by delivery data
    private ContinueCountdownRunnable continueCountdownRunnable;
    ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledExecutorService = null;
    private final Handler handler = new Handler();

    private void startScheduledExecutorForCountdownDeliveryTimer(){
        // Stopping first keeps repeated startRequest calls from leaving an older executor ticking;
        // ticks start at once and repeat every second.
        stopScheduledExecutorForCountdownDeliveryTimer();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(getContinueCountdownRunnable(), 0, 1, TimeUnit.SECONDS);
    }

    private void stopScheduledExecutorForCountdownDeliveryTimer(){
        // Clearing the runnable first turns any tick already posted to the handler into a no-op.
        continueCountdownRunnable = null;
        if(scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if(scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
    }

    private boolean isRunningCountdownDeliveryTimer(){
        return continueCountdownRunnable != null;
    }

    private ContinueCountdownRunnable getContinueCountdownRunnable(){
        if(continueCountdownRunnable == null) {
            continueCountdownRunnable = new ContinueCountdownRunnable();
        }
        return continueCountdownRunnable;
    }
    // ------>

    private void startUpdateDeliveryDataIfNotRunning(){
        if(googleMatrixDistance == null) {
            startUpdateDeliveryData();
        }
    }

    private boolean isNeedUpdateDeliveryData(){
        // True when more than 60000 ms have passed since the last successful estimate.
        return System.currentTimeMillis() - offer.last_delivery_timestamp > 60000; // 1 minute
    }

    /**
     * Compares the driver with the last stored position and returns true when it moved by more
     * than 45 in GoogleDirections.distance units; the first call just stores the position and
     * returns true. Smaller moves leave the stored point unchanged, so they add up until the
     * threshold is crossed.
     */
    boolean driverIsMoving(){
        boolean driverMoveIsOnNewPosition = true;
        if(offer.driverLongitude != null && offer.driverLatitude != null){
            double distanceFromPrevious = GoogleDirections.distance(offer.driverLatitude, offer.driverLongitude,
                    driverLat, driverLng, 0, 0);
            driverMoveIsOnNewPosition = distanceFromPrevious > 45;

            if(driverMoveIsOnNewPosition){
                offer.travelled_distance += distanceFromPrevious;
                offer.driverLatitude = driverLat;
                offer.driverLongitude = driverLng;
                offer.saveWithAutoDatabase();
            }
        } else {
            offer.driverLatitude = driverLat;
            offer.driverLongitude = driverLng;
            offer.saveWithAutoDatabase();
        }
        return driverMoveIsOnNewPosition;
    }

    @Override
    public void startRequest() {
        synchronized (lockObject) {
            // The task is reused if present; pause and stop clear it, so the next start creates a
            // new one.
            if (listenActiveOrderTask == null) {
                listenActiveOrderTask = new ListenActiveOrderTask(getContext());
            }

            // The invoice sent is whatever setInvoice stored beforehand, possibly null.
            listenActiveOrderTask.startTask(orderId, driverId, driverLat, driverLng, isReceiveTariff, invoice, onListenerActiveOrder);
            if(!disableCalcRadius) {
                startScheduledExecutorForCountdownDeliveryTimer();
            }
        }
    }

    private Invoice invoice;
    /**
     * Receives the task's callbacks and forwards them, dropping each when no listener is set.
     */
    private OnListenerActiveOrder onListenerActiveOrder = new OnListenerActiveOrder() {

        @Override
        public void notifyChangeDriverLocation(ListenActiveOrderTask sender, ListenOrder listenOrder) {
            driverLat = listenOrder.latitude;
            driverLng = listenOrder.longitude;
            changeLocationDriver(driverLat, driverLng);
        }

        @Override
        public void notifyChangeStatus(ListenActiveOrderTask sender, ListenOrder listenOrder) {
            if (listener != null) {
                listener.changeStatusDriver(listenOrder.status, listenOrder.notice);
            }
        }

        @Override
        public boolean notifyChangeInvoice(ListenActiveOrderTask sender, Invoice invoice) {
            return listener != null && listener.changeInvoice(invoice);
        }

        @Override
        public void notifyTariff(ListenActiveOrderTask sender, Double tariff) {
            // Recorded before forwarding so later startTask calls carry it even with no listener.
            isReceiveTariff = true;
            if (listener != null) {
                listener.notifyTariff(tariff);
            }
        }

        @Override
        public void notifyTaximeterSession(ListenActiveOrderTask sender, ListenOrder.Taximeter taximeter) {
            // A taximeter session switches to pan-only mode and ends the countdown before the
            // listener hears of it.
            disableCalcRadius();
            if(listener != null){
                listener.notifyTaximeterSession(taximeter);
            }
        }

        @Override
        public void errorParsingTask(LongTaskAbstract sender, int httpCode, String mess) {
            notifyError(mess);
        }

        @Override
        public void notifySuccessAfterErrorConnection(LongTaskAbstract sender) {
            //nothing do.
        }

    };

    /**
     * Unlike stop, the countdown and any pending matrix request keep running.
     */
    public void pause() {
        synchronized (lockObject) {
            if (listenActiveOrderTask != null) {
                listenActiveOrderTask.pauseTask();
                listenActiveOrderTask = null;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lockObject) {
            if (listenActiveOrderTask != null) {
                listenActiveOrderTask.stopTask();
                listenActiveOrderTask = null;
            }
            stopScheduledExecutorForCountdownDeliveryTimer();
            if (googleMatrixDistance != null){
                googleMatrixDistance.abort();
                googleMatrixDistance = null;
            }
        }
    }

    @Override
    public void destroy() {
        // Stop runs while the listener is still set, then the reference is dropped so late
        // callbacks go nowhere.
        stop();
        listener = null;
        super.destroy();
    }

    private void spanZoom() {
        // The span is twice the microdegree gap so both points fit with margin, e.g. a 0.01 degree
        // gap gives 10000 and a span of 20000.
        double FIT_FACTOR = 2;
        int latSpan = (int) Math.abs(((driverLat * 1E6 - defaultLatitude * 1E6) * FIT_FACTOR));
        int lngSpan = (int) Math.abs(((driverLng * 1E6 - defaultLongitude * 1E6) * FIT_FACTOR));
        mapController.zoomToSpan(latSpan, lngSpan);
    }

    private void spanMoveCenter() {

        GeoPoint geoPointClient = new GeoPoint((int) (defaultLatitude * 1E6), (int) (defaultLongitude * 1E6));
        GeoPoint geoPointDriver = new GeoPoint((int) (driverLat * 1E6), (int) (driverLng * 1E6));

        // Midpoint of the two points in microdegrees, e.g. 50000000 and 50010000 give 50005000.
        int moveToLat = (geoPointClient.getLatitudeE6() + (geoPointDriver.getLatitudeE6() - geoPointClient.getLatitudeE6()) / 2);
        int moveToLong = (geoPointClient.getLongitudeE6() + (geoPointDriver.getLongitudeE6() - geoPointClient.getLongitudeE6()) / 2);

        mapController.animateTo(new GeoPoint(moveToLat, moveToLong));

    }

    public boolean isRunning() {
        return listenActiveOrderTask != null && listenActiveOrderTask.isRunning();
    }

    private void notifyError(String message) {
        if (listener != null) {
            listener.notifyError(message);
        }
    }

    //********* Save and Restore object *************************************************************
    public String getJsonForSave() throws JSONException {
        // Keys must match parseFromJson; the Offer goes through Gson, while isSpaninig, the
        // invoice and the listener are not saved.
        JSONObject jsonObject = new JSONObject();

        // variables for start GETRequest
        jsonObject.put("order_id", orderId);
        jsonObject.put("driver_id", driverId);

        jsonObject.put("driver_lat", driverLat);
        jsonObject.put("driver_lng", driverLng);

        jsonObject.put("client_lat", defaultLatitude);
        jsonObject.put("client_lng", defaultLongitude);

        jsonObject.put("isReceiveTariff", isReceiveTariff);
        jsonObject.put("offer", new JSONObject(new Gson().toJson(offer)));
        jsonObject.put("disableCalcRadius", disableCalcRadius);

        return jsonObject.toString();
    }

    private void parseFromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        // variables for start GETRequest
        this.orderId = jsonObject.getInt("order_id");
        this.driverId = jsonObject.getInt("driver_id");
        this.driverLat = jsonObject.getDouble("driver_lat");
        this.driverLng = jsonObject.getDouble("driver_lng");
        this.defaultLatitude = jsonObject.getDouble("client_lat");
        this.defaultLongitude = jsonObject.getDouble("client_lng");
        this.isReceiveTariff = jsonObject.getBoolean("isReceiveTariff");
        this.disableCalcRadius = jsonObject.getBoolean("disableCalcRadius");
        // The offer entry must be present; it is decoded back into an Offer with Gson.
        this.offer = new Gson().fromJson(jsonObject.optJSONObject("offer").toString(), Offer.class);
    }
    //***********************************************************************************************

    @Override
    public Context getContext() {
        return context;
    }

    public ListenActiveOrderTask getListenActiveOrderTask() {
        return listenActiveOrderTask;
    }

    /**
     * Read only in startRequest, so it must be set before that call to reach the task.
     */
    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

}
