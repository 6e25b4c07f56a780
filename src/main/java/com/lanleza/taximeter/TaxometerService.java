/*
 * Turns a stream of GPS fixes for one order into taximeter totals: distance and duration split by
 * speed band and by inside or outside a city polygon, written to SQLite and sent to the server at
 * intervals. onStart loads the order, driver group and tariff config, restores the stored session
 * and route points, and shows the foreground notification. Once the polygon request finishes,
 * either way, it starts location intake, a one-second duration timer and a fifteen-second
 * uploader. Each fix is screened in _onLocationChanged, updates mSession and is buffered; the
 * timer commits the buffered points and refreshes the notification, and the uploader sends points
 * with session counters. setTaximeterSessionToDoneState makes a final upload and then stops the
 * service.
 */
package com.lanleza.taximeter;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.commands.drivers.IQLoadPolygon;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.DriverGroup;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.IQPolygonResponse;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.entity.TaxometerConfig;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.entity.taximeter.StateMessage;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.sync.GoogleMatrixDistance;
import com.cytebex.google.api.models.Country;
import com.cytebex.map.routes.Point;
import com.lanleza.activity.IndexActivity;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;
import com.lanleza.taximeter.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class TaxometerService extends Service implements LocationListener {
    public static final String IQ_TAXOMETER_LOCK_TAG = "iq.taxometer";
    private static final int STOP_REQUEST_GPS_LOCATION_UPDATES = 2;
    private static final int START_REQUEST_GPS_LOCATION_UPDATES = 1;
    private static final int STOPLOOPER = 3;
    private static final int NOTIFICATION_ID = 999;
    private static final long MS_TO_SEC_DIVIDER = 1000L;
    public static final int ABORTED_GNNS_LOCATION_UPDATES_NOTIFICATION_ID = 999;
    private static final String TAG = "IQ.Taxometer";
    private static final int SECOND_PER_MINUTE = 60;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Shortest segment, in meters, between the distance anchor and a new fix that is added to the
     * session distance; shorter moves leave the anchor in place, so they add up until they pass
     * this length.
     */
    private static final float MIN_CALC_DISTANCE = 5;
    private static final long LOCATION_MIN_TIME = 1000L;
    private static final float LOCATION_MIN_DISTANCE = 0F;
    private static final float FINE_ACCURACY = 20F;
    private static final long FINE_INTERVAL = 1000L;
    private static final float FINE_DISTANCE = 0F;
    private static final int MAX_REASONABLE_ALTITUDECHANGE = 200;
    private static final double MAX_DIFFENET_FOR_FIX_IN_METTERS = 150.0;
    private static final float LOCATION_MIN_ACCURACY = 3F * 9.5F;
    private static final double MIN_DISTANCE_FOR_CHANGE_STATUS = 6000;
    private static final double AVG_SPEED_MOVNIG = 5.555555555555555;
    private static final int MAX_GAP_DISTANCE_FOR_RESTARTER = 500;
    private static final short ROUTE_DISTANCE_FIX_UPDATE_INTERVAL = 20000;
    private static final int MAX_GAP_DISTANCE = 200;
    /**
     * Speed-band limits in km/h. getSpeedStatus multiplies the fix speed in m/s by
     * SPEED_PER_KM_HOUR before comparing: below 2 km/h is standing (0), below 20 km/h is slow (1),
     * otherwise moving (2).
     */
    public static final float MAX_SPEED_FOR_STAND = 2.0f;
    public static final float MAX_SPEED_FOR_SLOWLY_MOVING = 20.0f;
    public static final float SPEED_PER_KM_HOUR = 3.6f;
    private static final int MAX_REASONABLE_SPEED = 90; // meters per second
    /**
     * When true, distance() sets the height term to zero, so every distance is the plain
     * great-circle length whatever altitudes are passed.
     */
    private static final boolean IGNORING_ALTITUDE = true;

    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    /**
     * 15000 ms between the end of one upload and the start of the next; repeat() uses it after
     * both success and error.
     */
    public static final int DELAY_BETWEEN_UPLOAD_TAXIMETER_DATA_REQUESTS = 1000 * 15;
    public static final String UPLOADING_TAXIMETER_DATA_API_METHOD = "update-taximeter-data";
    /**
     * Holds 60000 and is compared against location_age_ms, so it is a count of milliseconds, one
     * minute.
     */
    private static final long LOCATION_ACTUALLY_TIME_LAST_LOCATION_SEC = 1000 * 60 * 1;
    /**
     * Counted failed distance-matrix attempts allowed before the driver-to-pickup distance is
     * marked as given up (-3.0).
     */
    private static final int GOOGLE_MATRIX_MAX_ATTEMPTS_FOR_STOP_REPEAT_FETCHING = 20;
    private static final long GOOGLE_MATRIX_AFTER_ERROR_REPEAT_TIMEOUT = 5 * 1000;
    private static final String LOG_TAG = "TaxometerService";
    private static final double NANO_TO_SEC_DIVIDER = 1000000000d;
    private static final double ZERO_ALTITUDE = 0.0;
    /**
     * Bound to the main looper, so the location-restart watchdog runs on the main thread whatever
     * thread schedules it.
     */
    final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private Order mOrder = null;
    private DriverGroup mDriverGroup = null;
    private Session mSession = null;
    /**
     * Becomes true once the server returns an override price. After that saveState skips
     * recalculateTotalPrice, so the local tariff math cannot overwrite the server price for the
     * rest of this service instance.
     */
    private boolean disableLocalSessionTotalPrice = false;
    private StateMessage mStateMessage = new StateMessage();
    private Point[] mPolygon;
    /**
     * Every accepted point of the current order, loaded from the database at start and appended in
     * _onLocationChanged; its size is used as the arrival index and its last element as the
     * driver's latest position.
     */
    private List<com.cytebex.datalayer.entity.taximeter.Location> bundleLocations = new ArrayList<>();
    /**
     * Points accepted since the last committed save; saveState(true) writes them and moves them to
     * the upload buffer.
     */
    private List<com.cytebex.datalayer.entity.taximeter.Location> bufferLocationsForCommitInDb = new ArrayList<>();
    /**
     * Points written to the database but not yet confirmed by the server; a successful upload
     * removes the ones it sent.
     */
    private List<com.cytebex.datalayer.entity.taximeter.Location> bufferLocationsForUploading = new ArrayList<>();
    /**
     * Copy of the upload buffer taken when a request starts, so points added while it runs are not
     * marked uploaded by its response.
     */
    private List<com.cytebex.datalayer.entity.taximeter.Location> snapshotLocationsForUploading = new ArrayList<>();
    private GoogleMatrixDistance mGoogleMatrixDistance = null;
    private LocationManager mLocMng = null;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mNotificationBuilder = null;
    private NotificationCompat.Builder mNotificationAbortedGnnsLocationUpdates = null;
    private AuthInfo mAuthInfo;
    private TaxometerConfig mTaxometerConfig;
    private PowerManager mPowerManager = null;
    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    /**
     * Last fix that passed screening, used for speed, bearing and ordering checks; it moves on
     * every accepted fix.
     */
    private Location mPreviousLocation;
    /**
     * Anchor for distance counting: it moves only when a segment longer than MIN_CALC_DISTANCE is
     * counted, unlike mPreviousLocation.
     */
    private Location mPreviousLocationDistance;
    private Handler handlerForTimerTask = null;
    private Handler handlerForUploaderTaximeterDataTask = null;
    private Handler handlerForGoogleMatrixRepeatFetching = null;
    private boolean mIsRunningTimerDurationTask = false;
    private MockLocation mMockLocation;
    private boolean mIsRunningUploadingTaximeterDataTask = false;
    private boolean mIsStartingFromDriverToWhereFromDistanceCalculatingProcess = false;
    private boolean mIsMockLocationEnabled = false;
    private boolean mIsAbortedGnnsLocationUpdateByPowerSavingCause = false;
    /**
     * Fixes rejected for implausible speed; addBadLocation collects them and returns the best one
     * on the third.
     */
    private Vector<Location> mWeakLocations;
    private Queue<Double> mAltitudes;
    private long mMockEmulateRemoteOrderId = 1299523l;
    private boolean mSpeedSanityCheck = false;
    private boolean mIsStartGPSTracker = false;
    /**
     * Speed band (0, 1 or 2) of the previous accepted fix; updateSessionByAcceptNewLocation
     * compares it with the current band to discard standing jitter.
     */
    private short mPreviousStatusMoving = 0;
    private long lastFixRouteDistanceUpdateAt = 0;


    private static final String BATTERY_SAVER_GPS_MODE = "batterySaverGpsMode";
    /**
     * Value of the battery-saver GPS setting for which power-save mode with the screen off counts
     * as stopping location updates; also the default when the setting is absent.
     */
    private static final int BATTERY_SAVER_MODE_DISABLED_WHEN_SCREEN_OFF = 1;
    private static final boolean RUN_LOCATION_UPDATES_IN_LOOP_MODE = false;
    /**
     * Bounds, in seconds, for how long the watchdog waits for the next fix before asking for a
     * location restart.
     */
    private static final short MIN_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES = 20;
    private static final short MAX_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES = 50;
    protected final UploaderTask uploaderTaximeterDataTask = new UploaderTask();
    protected final Runnable timerTaskRunnable = new TimerTask();

    /**
     * Asks the location-producing service to restart its updates. Every processed fix reschedules
     * it, so it only fires after a stretch with no fix.
     */
    final Runnable restarterLocationUpdatesTask = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.FORCE_RESTART_LOCATION_UPLOADING_ACTION"));
        }
    };

    /**
     * Re-evaluates the power-saving state on power-save, device-idle and screen on/off broadcasts;
     * registered only on the non-mock tracking path.
     */
    private BroadcastReceiver mGnnsLocationUpdatesBroacastReceivers = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action) || ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
                updatePowerSavingModeState();
            }
        }
    };


    private void updatePowerSavingModeState() {
    }

    public List<com.cytebex.datalayer.entity.taximeter.Location> getBundleLocations() {
        return bundleLocations;
    }

    public StateMessage getStateMessage() {
        return mStateMessage;
    }

    public Session getSession() {
        return mSession;
    }

    public Order getOrder() {
        return mOrder;
    }

    /**
     * Fixed-tariff orders count in the moving-to-client, waiting and in-way states; all other
     * orders count only while in way.
     */
    private boolean isNeedUpdateSession() {
        return mOrder.isFixTariff2() ? mSession.isMovingToClient() || mSession.isWaitingClient() || mSession.isInWay() : mSession.isInWay();
    }

    /**
     * Returns false here, so the one-second timer adds standing time and
     * updateSessionByAcceptNewLocation may move standing time to moving time; a subclass can
     * override it to stop that.
     */
    protected boolean isDisablingStandDurationTick() {
        return false;
    }

    protected boolean isEnablingStandDurationTick() {
        return !isDisablingStandDurationTick();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Capacity 3 matches the three weak fixes that addBadLocation gathers before choosing one.
        mWeakLocations = new Vector<Location>(3);

        mLocMng = (LocationManager) getSystemService(LOCATION_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mGoogleMatrixDistance = new GoogleMatrixDistance(getApplicationContext());
        // Locks taken here are held for the service's whole life and released in onDestroy.
        acquireWakeLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT makes the system restart the service with the same intent, which
        // onStart needs because the order comes only from its extras.
        onStart(intent, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(intent != null) {
            // Extras are read only when an intent exists; with a null intent mOrder keeps the
            // value from an earlier start, and if there is none the check below throws.
            mIsMockLocationEnabled = intent.getBooleanExtra("is_mock", false);
            mMockEmulateRemoteOrderId = intent.getLongExtra("mock_order_id", mMockEmulateRemoteOrderId);
            mOrder = intent.getParcelableExtra("order");
        }
        if(mOrder == null) {
            throw new IllegalStateException("Bundle Extras onStart Service: " + (intent == null || intent.getExtras() == null ? " extras or intent is nil" : intent.getExtras().toString()));
        }
        mDriverGroup = getDriverGroup();
        if(mDriverGroup == null) {
            throw new IllegalStateException("mDriverGroup is null");
        }
        // The tariff config must be loaded before initSessionAndRouteLocations, because creating a
        // new session reads mTaxometerConfig to choose its first state.
        mTaxometerConfig = User.get(getApplicationContext()).getTaxometerTariff(mOrder);
        // Clearing runs before the session is loaded, so is_clear makes the following load create
        // a fresh session with no route points.
        if(intent != null && intent.getBooleanExtra("is_clear", false)) {
            clearAllSessionData(mOrder.id);
        }
        initSessionAndRouteLocations();
        // The foreground notification is built after the session is loaded because its text and
        // tap action read mSession.
        startForeground(isDisablePerformContentIntent(mSession));
        // The runnable runs after both a loaded polygon and a failed load; on failure mPolygon is
        // null and every point counts as inside the city.
        loadPolygon(new Runnable() {
            @Override
            public void run() {
                // A session restored in the DONE state starts nothing, so a redelivered intent for
                // a finished order leaves only the notification.
                if(!mSession.isDone()) {
                    startGPSTracker();
                    if(isNeedRunningTimerDurationMovingTask()) {
                        startTimerDurationMovingTask();
                    }
                    if(isNeedRunningUploaderTaximeterDataTask()) {
                        startUploaderTaximeterDataTask();
                    }
                    // After a restart with stored points, the driver-to-pickup distance request is
                    // resumed from the first stored point if the session still needs it.
                    if (bundleLocations.size() > 0 && isNeedFetchingDistanceFromDriverToWhereFrom()) {
                        startFromDriverToWhereFromDistanceCalculatingProcess(bundleLocations.get(0).getNativeLocationObject(LocationManager.GPS_PROVIDER));
                    }
                }
            }
        });
    }

    protected boolean isNeedRunningTimerDurationMovingTask() {
        return !mSession.isDone();
    }

    protected boolean isNeedCalcDuration() {
        return mSession.isInWay();
    }

    /**
     * In moving-to-client the uploader stays off only when the arrive button is on, distance
     * counting to the client is off and supply logging is off; in every other state it runs until
     * the session is done.
     */
    protected boolean isNeedRunningUploaderTaximeterDataTask() {
        return mSession.isMovingToClient()
                ?
                !(mTaxometerConfig.enableNotifyArriveButton
                    && !mTaxometerConfig.enableMovingToClientCountingDistanceAlgo
                && !mTaxometerConfig.enableDriverCarSupplyLogging)
                :
                !mSession.isDone();
    }

    protected boolean isNeedFetchingDistanceFromDriverToWhereFrom() {
        return mSession.isNeedFetchingDistanceFromWhereFromToDriver();
    }

    /**
     * Restores the session and its stored points; the last stored point becomes both the previous
     * fix and the distance anchor, so distance continues from there after a restart and its speed
     * band and inside flag seed the state message.
     */
    protected void initSessionAndRouteLocations() {
        mSession = getSession(mOrder.id);
        bundleLocations = getBundlePointsByCurrentSession(mOrder.id);
        if(bundleLocations.size() > 0) {
            mPreviousLocation = bundleLocations.get(bundleLocations.size()-1).getNativeLocationObject(LocationManager.GPS_PROVIDER);
            mPreviousLocationDistance = mPreviousLocation;
            mPreviousStatusMoving = getSpeedStatus(mPreviousLocation);
            mStateMessage.mStatusMoving = mPreviousStatusMoving;
            mStateMessage.mIsInsideCityMoving = isInsideMoving(mPreviousLocation);
        }
        // Points stored with is_uploading == 0 were never confirmed by the server, so they are
        // queued again for the uploader.
        bufferLocationsForUploading.clear();
        for (com.cytebex.datalayer.entity.taximeter.Location loc : bundleLocations) {
            if(loc.is_uploading == 0) {
                bufferLocationsForUploading.add(loc);
            }
        }
    }

    /**
     * Returns the active stored session or inserts a new one that starts in MOVING_TO_CLIENT when
     * auto start is configured, else in IN_WAY.
     */
    protected Session getSession(long orderId) {
        Session session = Session.getActiveSessionForOrderId(orderId);
        if(session == null) {
            session = createSession(orderId, mTaxometerConfig.isAutoStartTaxometerService() ? Session.TaximeterState.MOVING_TO_CLIENT : Session.TaximeterState.IN_WAY);
        }
        return session;
    }

    /**
     * Drops the in-memory points, deletes the stored ones for the order, then resets the session
     * object itself.
     */
    protected void resetSession() {
        bundleLocations.clear();
        clearRoutes(mOrder.id);
        mSession.reset();
    }

    /**
     * Deletes the stored session and every stored point for the order; each helper opens and
     * closes the shared database on its own.
     */
    public static void clearAllSessionData(long orderId) {
        clearSession(orderId);
        clearRoutes(orderId);
    }

    private static void clearSession(long orderId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        Session.remove(sqLiteDatabase, orderId, Session.class);
        DatabaseManager.getInstance().closeDatabase();
    }

    public static void clearRoutes(long orderId) {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        // Removes only the points whose order_id matches; other orders' points stay.
        sqLiteDatabase.delete("order_location", "order_id = ?", new String[]{String.valueOf(orderId)});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * The database handle is attached only for insertOrQueryFill and detached afterwards, so the
     * returned session holds no reference to the connection closed below.
     */
    protected Session createSession(long orderId, Session.TaximeterState startState) {
        SQLiteDatabase sharedDb = DatabaseManager.getInstance().openDatabase();
        Session session = new Session(startState);
        session.setId(orderId);
        session.setDatabase(sharedDb);
        session.insertOrQueryFill();
        session.setDatabase(null);
        DatabaseManager.getInstance().closeDatabase();
        return session;
    }

    /**
     * Loads every stored point of the order through the shared database manager, balancing
     * openDatabase with closeDatabase.
     */
    public static List<com.cytebex.datalayer.entity.taximeter.Location> getBundlePointsByCurrentSession(long orderId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        List<com.cytebex.datalayer.entity.taximeter.Location> items =
                com.cytebex.datalayer.entity.taximeter.Location.fetchAll(
                    com.cytebex.datalayer.entity.taximeter.Location.class,
                    database,
                    "order_id = ?",
                    new String[]{
                            String.valueOf(orderId)
                    },
                    null);
        DatabaseManager.getInstance().closeDatabase();
        return items;
    }

    /**
     * Besides returning the driver group, this caches the auth info and turns on the speed sanity
     * flag when m_speed_check is positive; it returns null when either the user info or its group
     * is missing.
     */
    protected DriverGroup getDriverGroup() {
        mAuthInfo = User.get(this);
        if(mAuthInfo !=null) {
            mSpeedSanityCheck = mAuthInfo.m_speed_check > 0;
        }
        return mAuthInfo != null && mAuthInfo.group_info != null ? mAuthInfo.group_info : null;
    }

    /**
     * Runs the runnable exactly once per completed request, from success or error, after mPolygon
     * has been set.
     */
    protected void loadPolygon(final Runnable runnable) {
        IQLoadPolygon iqLoadPolygon = new IQLoadPolygon(this);
        iqLoadPolygon.start(new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entityObject) {
                mPolygon = ((IQPolygonResponse)entityObject).getPolygon();
                runnable.run();
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String msg) {
                mPolygon = null;
                runnable.run();
            }
        });
    }

    /**
     * With no polygon or an empty one, every location is treated as inside the city.
     */
    protected boolean isInsideMoving(Location location) {
        return mPolygon == null || mPolygon.length <= 0 || Utils.pointInPolygon(mPolygon, location);
    }

    /**
     * mHandler is assigned only in GPSLoggerServiceThread.run, so these senders need that thread
     * to have run and released its ready semaphore; until then mHandler is null.
     */
    protected void send_startGPSTracker() {
        Message msg = Message.obtain();
        msg.what = TaxometerService.START_REQUEST_GPS_LOCATION_UPDATES;
        mHandler.sendMessage(msg);
    }

    protected void send_stopGPSTracker() {
        Message msg = Message.obtain();
        msg.what = TaxometerService.STOP_REQUEST_GPS_LOCATION_UPDATES;
        mHandler.sendMessage(msg);
    }

    protected void send_stopLooperGPSTracker() {
        Message msg = Message.obtain();
        msg.what = TaxometerService.STOPLOOPER;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the thread that owns mHandler; STOPLOOPER quits that thread's looper, ending its
     * message loop.
     */
    void _handleMessage(Message msg) {
        switch (msg.what) {
            case TaxometerService.START_REQUEST_GPS_LOCATION_UPDATES:
                this.startGPSTracker();
                break;
            case TaxometerService.STOP_REQUEST_GPS_LOCATION_UPDATES:
                this.stopGPSTracker();
                break;
            case TaxometerService.STOPLOOPER:
                Looper.myLooper().quit();
        }
    }

    /**
     * Prepare the Looper to take some messages.
     */
    private class GPSLoggerServiceThread extends Thread {
        /**
         * Starts with no permits and is released once mHandler exists, so a caller can acquire it
         * to wait until the handler is ready.
         */
        public Semaphore ready = new Semaphore(0);

        GPSLoggerServiceThread () {
            this.setName("GPSLoggerServiceThread");
        }

        @Override
        public void run () {
            // The looper must be prepared before the Handler is created so the handler binds to
            // this thread; Looper.loop then blocks until quit.
            Looper.prepare();
            TaxometerService.this.mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    _handleMessage(msg);
                }
            };
            this.ready.release();
            Looper.loop();
        }
    }

    /**
     * The flag makes repeated calls no-ops until stopGPSTracker clears it. The mock path registers
     * this service as listener for a test provider with no time or distance limits; the normal
     * path requests nothing from LocationManager and takes fixes broadcast by another component
     * instead.
     */
    protected void startGPSTracker() {
        if(!mIsStartGPSTracker) {
            mIsStartGPSTracker = true;
            if(mIsMockLocationEnabled) {
                mMockLocation = new MockLocation(mLocMng, this);
                mMockLocation.setStartPosition(mSession.start_mock_location);
                if(mMockLocation.startMockingLocation(mMockEmulateRemoteOrderId)) {
                    mLocMng.requestLocationUpdates("TEST", 0, 0f, this);
                } else {
                    Toast.makeText(
                        this,
                        "У Вас в настройках выключено разрешение на использования фиктивного местоположения",
                        Toast.LENGTH_SHORT).show();
                }
            } else {
                // The watchdog is armed with the longest delay before the first fix, so a silent
                // start still triggers a location restart.
                updatePowerSavingModeState();
                registerUpdateLowPowerModeGnssLocationProviderBroadcasts();
                restartLocationUpdatesAfterDefaultDelay();
                // Only senders holding OrderParsingService.BROADCAST_PERMISSION can deliver fixes
                // to this receiver.
                registerReceiver(mNewGpsLocationReceiver, new IntentFilter("com.lanleza.taxi.OrderParsingService.NOTIFY_NEW_GPS_LOCATION"), OrderParsingService.BROADCAST_PERMISSION, null);
            }
        }
    }

    protected void registerUpdateLowPowerModeGnssLocationProviderBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        // The power-save broadcast action exists from API 21, so older devices register only the
        // idle and screen actions.
        if (Build.VERSION.SDK_INT >= 21) {
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }
        intentFilter.addAction(ACTION_DEVICE_IDLE_MODE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mGnnsLocationUpdatesBroacastReceivers, intentFilter);
    }

    /**
     * Unregistering a receiver that was never registered throws, which is why errors here are
     * swallowed.
     */
    protected void unregisterUpdateLowPowerModeGnssLocationProviderBroadcasts() {
        try {
            unregisterReceiver(mGnnsLocationUpdatesBroacastReceivers);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        _onLocationChanged(location);
        mLastSystemTimeLocation = System.currentTimeMillis();
    }

    /**
     * Screening and accounting pipeline for one fix: drop out-of-order fixes, infer missing speed,
     * hold back implausibly fast fixes, fill bearing, rearm the watchdog, update the speed band
     * and city flag, count distance and duration, store the point, persist the session and
     * broadcast.
     */
    public void _onLocationChanged(Location location) {

        // This is the screening step, and we will apply our snapshot rules here.
        if (mPreviousLocation != null) {
            // Drop out-of-order points:
            if (Build.VERSION.SDK_INT >= 17 && location.getElapsedRealtimeNanos() < mPreviousLocation.getElapsedRealtimeNanos()
                    || location.getTime() < mPreviousLocation.getTime())
                return;

            // fail common case with bad/missing times
            if (location.getTime() <= 0L)
                location.setTime(System.currentTimeMillis());
            // Before API 17 the realtime clock is not available, so only wall-clock time is
            // repaired there.
            if (Build.VERSION.SDK_INT >= 17 && location.getElapsedRealtimeNanos() <= 0l)
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        }
        // NaN when there is no previous fix. If the two fixes share a timestamp but differ in
        // position, the result is infinite, which fails the speed limit below; zero distance over
        // zero time gives NaN and skips the check.
        double speed = calcSpeed(location);
        if (!Double.isNaN(speed)) {
            if(!location.hasSpeed()) {
                location.setSpeed((float)speed);
            }
            // Both the derived and the reported speed are checked. For example, 200 m covered in 2
            // s gives 100 m/s, above the 90 m/s limit, so the fix goes to the weak list.
            if (speed > MAX_REASONABLE_SPEED || location.getSpeed() > MAX_REASONABLE_SPEED) {
                Log.w(LOG_TAG, "A strange location was received, a really high speed of " + speed + " m/s, prob wrong...");
                // Returns null for the first and second weak fixes, so they are dropped; the third
                // returns the most accurate of the three, which then continues through the
                // pipeline.
                location = addBadLocation(location);
                // Speeds above 180 m/s also ask the location service to restart its updates, in
                // addition to the weak-fix handling.
                if(speed > MAX_REASONABLE_SPEED * 2 || (location != null && location.getSpeed() > MAX_REASONABLE_SPEED * 2)) {
                    sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.FORCE_RESTART_LOCATION_UPLOADING_ACTION"));
                }
                if(location == null) {
                    return;
                }
            }
        }


        fixBearing(location);

        // Every processed fix pushes the watchdog further out, with a delay based on its speed.
        restartLocationUpdatesAfterLocation(location);

        mStateMessage.mStatusMoving = getSpeedStatus(location);
        mStateMessage.mIsInsideCityMoving = isInsideMoving(location);

        boolean isUpdatedSession = false;
        // The first fix processed in IN_WAY records the index this point will get in
        // bundleLocations, since it is appended only further down.
        if (mSession.isInWay() && mSession.arrived_location_index < 0) {
            mSession.arrived_location_index = bundleLocations.size();
            isUpdatedSession = true;
        }
        // The very first fix of an order starts the request for the road distance from the driver
        // to the pickup point.
        if(bundleLocations.size() == 0) {
            startFromDriverToWhereFromDistanceCalculatingProcess(location);
        }
        if(mTaxometerConfig.enableNotifyArriveButton && !mTaxometerConfig.enableMovingToClientCountingDistanceAlgo && mSession.isMovingToClient()) {
        }

        boolean disableCalcDistance = false;

        if(!disableCalcDistance) {
            // Counts distance and duration for this fix and moves the previous-fix references
            // forward.
            updateSessionByAcceptNewLocation(location);
            isUpdatedSession = true;
        }

        // Points are not kept in the same configuration that keeps the uploader off while moving
        // to the client, so nothing is stored that would never be sent.
        boolean enableUpdateForMovingToClientStatus = (mSession.isMovingToClient() && mTaxometerConfig.enableNotifyArriveButton && !mTaxometerConfig.enableMovingToClientCountingDistanceAlgo && !mTaxometerConfig.enableDriverCarSupplyLogging);
        if(!enableUpdateForMovingToClientStatus) {
            com.cytebex.datalayer.entity.taximeter.Location bundleLocation = new com.cytebex.datalayer.entity.taximeter.Location(location);
            bundleLocation.order_id = mSession.order_id;
            bundleLocations.add(bundleLocation);
            // The point goes into memory now and into the commit buffer, which the one-second
            // timer writes to the database.
            bufferLocationsForCommitInDb.add(bundleLocation);
        }

        // Saves the mock route position so a restarted mock session continues from the same place.
        if(mMockLocation != null) {
            mSession.start_mock_location = mMockLocation.getStartPosition();
        }

        if(isUpdatedSession) {
            // A false flag saves only the session row; points wait for the timer's committing
            // save.
            saveState(false);
        }

        // Broadcasts the screened fix with the current speed band and city flag.
        AbstractTaximeterServiceBroadcast.sendLocation(getApplicationContext(), location, mStateMessage);
    }

    /**
     * Straight-line meters from the previous accepted fix, ignoring altitude, divided by elapsed
     * seconds from durationTimeSeconds.
     */
    double calcSpeed(Location location) {
        double speed = Double.NaN;
        if (mPreviousLocation != null) {
            double distance = distance(mPreviousLocation.getLatitude(), mPreviousLocation.getLongitude(), location.getLatitude(), location.getLongitude(), 0, 0);
            double duration = durationTimeSeconds(mPreviousLocation, location);
            speed = distance / duration;
        }
        return speed;
    }

    void fixBearing(Location location) {
        if(mPreviousLocation != null) {
            // A fix without its own bearing gets the bearing from the previous fix to this one.
            if (!location.hasBearing()) {
                location.setBearing(mPreviousLocation.bearingTo(location));
            }
        }
    }

    /**
     * Collects weak fixes and, once there are three, starts from the newest and walks all three,
     * taking any with a smaller accuracy value or any with accuracy when the current pick has
     * none. For accuracies 30, 12 and 50 the pick goes from 50 to 30 to 12, and the 12 m fix is
     * returned. The list is cleared for the next round.
     */
    private Location addBadLocation(Location location) {
        mWeakLocations.add(location);
        Location oldOne = null;
        if(mWeakLocations.size() >= 3) {
            // store the current best wrong location..
            oldOne = mWeakLocations.lastElement();
            // Search for a better location..
            for(Location loc : mWeakLocations) {
                if(loc.hasAccuracy() && oldOne.hasAccuracy() && loc.getAccuracy() < oldOne.getAccuracy()) {
                    oldOne = loc;
                } else if(loc.hasAccuracy() && !oldOne.hasAccuracy()) {
                    oldOne = loc;
                }
            }
            synchronized (mWeakLocations) {
                mWeakLocations.clear();
            }
        }

        // return the best bad one.
        return oldOne;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
        }
    };

    /**
     * Called only for providers this service registered as listener on; restarts the timer and
     * uploader under the same conditions as onStart.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (isNeedRunningTimerDurationMovingTask()) {
            startTimerDurationMovingTask();
        }
        if (isNeedRunningUploaderTaximeterDataTask()) {
            startUploaderTaximeterDataTask();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider stops duration counting and uploading until the provider is enabled
        // again.
        stopTimerDurationMovingTask();
        stopUploaderTaximeterDataTask();
        Toast.makeText(getApplicationContext(), "У Вас в настройках выключен GPS", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the system battery-saver GPS setting, defaulting to 1; for that value updates count as
     * stopped when power-save mode is on and the screen is not interactive. The result is OR-ed
     * with the device-idle check.
     */
    boolean isAbortedLocationUpdatesByPowerSavingPolice() {
        boolean isAbortedGnnsLocationUpdates = false;
        final boolean isAbortedByDeviceIdleMode = isDeviceIdleMode();
        isAbortedGnnsLocationUpdates = isAbortedByDeviceIdleMode;
        switch (Settings.Secure.getInt(getContentResolver(), BATTERY_SAVER_GPS_MODE, BATTERY_SAVER_MODE_DISABLED_WHEN_SCREEN_OFF)) {
            case BATTERY_SAVER_MODE_DISABLED_WHEN_SCREEN_OFF: {
                isAbortedGnnsLocationUpdates |= isPowerSaveMode() && !isInteractive();
                break;
            }
            default:
                break;
        }
        return isAbortedGnnsLocationUpdates;
    }

    boolean isInteractive() {
        // isInteractive exists from API 20; earlier versions use isScreenOn.
        return Build.VERSION.SDK_INT >= 20 ? mPowerManager.isInteractive() : mPowerManager.isScreenOn();
    }

    boolean isPowerSaveMode() {
        // Power-save mode exists from API 21, so older devices always report false.
        return Build.VERSION.SDK_INT >= 21 ? mPowerManager.isPowerSaveMode() : false;
    }

    boolean isDeviceIdleMode() {
        if(Build.VERSION.SDK_INT >= 23) {
            try {
                Class powerManagerClass = mPowerManager.getClass();
                Method isDeviceIdle = powerManagerClass.getMethod("isDeviceIdleMode");
                // the idle state is queried but not used; the device is always reported as not idle
                isDeviceIdle.invoke(mPowerManager);
            } catch (SecurityException | NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
            }
        }
        return false;
    }

    /**
     * Clearing the flag allows a later startGPSTracker to register again; receivers that may not
     * be registered are unregistered inside catches, and the power-saving notification is removed.
     */
    protected void stopGPSTracker() {
        if(mIsStartGPSTracker) {
            mIsStartGPSTracker = false;
            try {
                unregisterReceiver(mNewGpsLocationReceiver);
            } catch (Exception e) {
            }
            if (mMockLocation != null) {
                mMockLocation.stopMockingLocation();
            }
            unregisterUpdateLowPowerModeGnssLocationProviderBroadcasts();
            stopAbortedLocationUpdatesNotification();
        }
    }

    /**
     * Watchdog delay is the time to cover 500 m at the fix speed, clamped to 20–50 s, plus 1 ms.
     * At 20 m/s it is 25 s, so 25001 ms; at 5 m/s the 100 s result is capped to 50 s; at 50 m/s
     * the 10 s result is raised to 20 s. Fixes without speed use 50 s.
     */
    void restartLocationUpdatesAfterLocation(Location location) {
        double delayOfReceiveLocationInSeconds = (double) MAX_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES;
        if(location.hasSpeed() && location.getSpeed() > 0) {
            delayOfReceiveLocationInSeconds = Math.max(
                    Math.min(
                            (double) MAX_GAP_DISTANCE_FOR_RESTARTER / (double) location.getSpeed(),
                            (double) MAX_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES),
                    (double) MIN_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES);
        }
        long delayOfReceiveLocationInMilliseconds = (long) ((delayOfReceiveLocationInSeconds * MILLISECONDS_PER_SECOND) + 1);
        restartLocationUpdatesAfterDelay(delayOfReceiveLocationInMilliseconds);
    }

    void restartLocationUpdatesAfterDefaultDelay() {
        // 50 s plus 1 ms, the same as a fix with no speed.
        restartLocationUpdatesAfterDelay((MILLISECONDS_PER_SECOND * MAX_TIME_WITHOUT_GPS_SIGNAL_FOR_RESTART_LOCATION_UPDATES) + 1);
    }

    void restartLocationUpdatesAfterDelay(long delayInMilliseconds) {
        // Removing first keeps at most one pending restart, so each call pushes the deadline out
        // instead of adding another run.
        mainThreadHandler.removeCallbacks(restarterLocationUpdatesTask); //We don't want to call it twice or more times.
        mainThreadHandler.postDelayed(restarterLocationUpdatesTask, delayInMilliseconds);
    }

    /**
     * The Handler binds to the calling thread's looper; the flag prevents a second tick chain, and
     * the first tick comes after one second.
     */
    protected void startTimerDurationMovingTask() {
        if(!mIsRunningTimerDurationTask) {
            mIsRunningTimerDurationTask = true;
            handlerForTimerTask = new Handler();
            handlerForTimerTask.postDelayed(timerTaskRunnable, MILLISECONDS_PER_SECOND);
        }
    }

    protected void stopTimerDurationMovingTask() {
        // Clearing the flag stops a tick that is already running from posting the next one, and
        // removing callbacks drops a pending one.
        mIsRunningTimerDurationTask = false;
        if(handlerForTimerTask != null) {
            handlerForTimerTask.removeCallbacks(timerTaskRunnable);
            handlerForTimerTask = null;
        }
    }

    /**
     * One tick per second: while in way, adds one second to the counter chosen by the speed band
     * and city flag (standing, slow inside or outside, moving inside or outside), then commits
     * session and buffered points, broadcasts the session and refreshes the notification.
     */
    private class TimerTask implements Runnable {
        @Override
        public void run() {
            switch (mStateMessage.mStatusMoving) {
                case 0:
                    if(isNeedCalcDuration() && isEnablingStandDurationTick()) {
                        mSession.duration_stand++;
                    }
                    break;
                case 1:
                    if(isNeedCalcDuration()) {
                        if (mStateMessage.mIsInsideCityMoving) {
                            mSession.duration_slowly_inside++;
                        } else {
                            mSession.duration_slowly_outside++;
                        }
                    }
                    break;
                case 2:
                    if(isNeedCalcDuration()) {
                        if (mStateMessage.mIsInsideCityMoving) {
                            mSession.duration_inside++;
                        } else {
                            mSession.duration_outside++;
                        }
                    }
                    break;
                default:
                    // getSpeedStatus returns only 0, 1 or 2, so other values can come only from
                    // outside this flow.
                    throw new IllegalStateException("mStatusMoving in no defined constant value");
            }

            // This committing save is what writes buffered points to the database and queues them
            // for upload.
            saveState(true);

            AbstractTaximeterServiceBroadcast.sendSession(getApplicationContext(), mSession);

            updateForegroundFromSession(mSession, mStateMessage);

            // Reposting only while the flag is set makes stopTimerDurationMovingTask take effect
            // even from inside a tick.
            if(mIsRunningTimerDurationTask) {
                handlerForTimerTask.postDelayed(timerTaskRunnable, MILLISECONDS_PER_SECOND);
            }
        }
    }

    /**
     * Clearing both previous fixes makes the next fix a new anchor, so no segment from before the
     * reset is counted.
     */
    public void resetSessionState() {
        mSession.reset();
        mPreviousLocation = null;
        mPreviousLocationDistance = null;
        mPreviousStatusMoving = 0;
    }

    public void updateSessionByAcceptNewLocation(Location location) {
        updateSessionByAcceptNewLocation(location, false);
    }

    /**
     * Core distance accounting. When both the previous and current fixes are standing and the
     * segment is at most 70 m, it is discarded as jitter and the anchor stays. Otherwise, in way,
     * a jump over 70 m lasting between 0 and 3600 s has its time added by state and taken out of
     * standing time when enough is there. Segments over 5 m are then added to supply distance
     * while moving to the client, or by state while in way, and the anchor moves.
     */
    public void updateSessionByAcceptNewLocation(Location location, boolean isConsiderDuration) {
        if(mPreviousLocationDistance != null) {
            double distance = distance(mPreviousLocationDistance, location);
            boolean isSlowlyStatusForDistance = mPreviousStatusMoving == 0 && mStateMessage.mStatusMoving == 0;
            // A gap over 70 m counts as real movement even between two standing fixes, such as
            // after missed fixes.
            boolean isGapDistanceMoving = distance > 70.0;
            boolean discardingLocation = isSlowlyStatusForDistance && !isGapDistanceMoving;
            boolean isConditionalMoving = !discardingLocation;
            if (isConditionalMoving) {
                if(mSession.isInWay() && isGapDistanceMoving) {
                    double durationInSeconds = durationTimeSeconds(mPreviousLocationDistance, location);
                    if(durationInSeconds > 0 && durationInSeconds < 3600) {
                        // The timer has already counted these seconds as standing, so they are
                        // moved from standing to the state counter instead of being counted twice.
                        if(isEnablingStandDurationTick() && mSession.duration_stand >= durationInSeconds) {
                            mSession.duration_stand -= durationInSeconds;
                        }
                        mSession.addDurationByTaximeterState((int) durationInSeconds, mStateMessage);
                    }
                }
                final double minRequiredDistanceForDistanceCount = MIN_CALC_DISTANCE; // 5 metters
                // With an anchor A, a fix 3 m away is not counted and A stays; a next fix 6 m from
                // A is counted in full and becomes the anchor.
                if(distance > minRequiredDistanceForDistanceCount) {
                    if(mSession.isMovingToClient()) {
                        mSession.distance_supply += distance;
                    } else if(mSession.isInWay()) {
                        mSession.addDistanceByTaximeterState(distance, mStateMessage);
                    }
                    // In the waiting state the distance is counted nowhere, but the anchor still
                    // moves.
                    mPreviousLocationDistance = location;
                }
            }
        } else {
            mPreviousLocationDistance = location;
        }
        // mPreviousLocation advances even for discarded fixes, unlike the distance anchor.
        mPreviousLocation = location;
        mPreviousStatusMoving = mStateMessage.mStatusMoving;
    }

    /**
     * Uses the monotonic elapsed-realtime clock on API 17+ when both fixes carry it, otherwise
     * wall-clock milliseconds; a difference of 2.5e9 ns gives 2.5 s. The result can be zero or
     * negative and is not clamped.
     */
    public static double durationTimeSeconds(Location fromLocation, Location toLocation) {
        double differentTimeSeconds;
        if(Build.VERSION.SDK_INT >= 17 && toLocation.getElapsedRealtimeNanos() > 0 && fromLocation.getElapsedRealtimeNanos() > 0) {
            differentTimeSeconds = (double)(toLocation.getElapsedRealtimeNanos() - fromLocation.getElapsedRealtimeNanos());
            differentTimeSeconds /= NANO_TO_SEC_DIVIDER;
        } else {
            differentTimeSeconds = (toLocation.getTime() - fromLocation.getTime());// in milliseconds
            differentTimeSeconds /= 1000d;
        }
        return differentTimeSeconds;
    }

    public static double distance(com.cytebex.datalayer.entity.taximeter.Location fromLocation, com.cytebex.datalayer.entity.taximeter.Location toLocation) {
        return distance(fromLocation.latitude, fromLocation.longitude, toLocation.latitude, toLocation.longitude, fromLocation.altitude, toLocation.altitude);
    }

    public static double distance(Location fromLocation, Location toLocation) {
        return distance(fromLocation.getLatitude(), fromLocation.getLongitude(), toLocation.getLatitude(), toLocation.getLongitude(), fromLocation.getAltitude(), toLocation.getAltitude());
    }

    public static double distance(double fromLat, double fromLon, double toLat, double toLong) {
        return distance(fromLat, fromLon, toLat, toLong, 0, 0);
    }

    /**
     * Haversine formula on a 6371 km sphere, returned in meters; 0.001 degrees of latitude gives
     * about 111 m. Height is combined with Pythagoras, but IGNORING_ALTITUDE sets it to zero, so
     * altitudes have no effect.
     */
    public static double distance(double fromLat, double fromLon, double toLat, double toLong, double fromAltitude, double toAltitude) {
        Double latDistance = Math.toRadians(toLat - fromLat);
        Double lonDistance = Math.toRadians(toLong - fromLon);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = 6371 * c * 1000; // convert to meters
        double height = IGNORING_ALTITUDE ? 0 : fromAltitude - toAltitude;
        distance = Math.pow(distance, 2) + Math.pow(height, 2);
        return Math.sqrt(distance);
    }

    /**
     * Recomputes the price unless the server has overridden it, then saves the session. With
     * isCommitToDatabase the session and buffered points are written in one transaction and the
     * points move to the upload buffer; without it the session is saved alone and points stay
     * buffered.
     */
    private void saveState(boolean isCommitToDatabase) {

        if(!disableLocalSessionTotalPrice) {
            recalculateTotalPrice();
        }

        SQLiteDatabase sharedDatabase = DatabaseManager.getInstance().openDatabase();
        if(isCommitToDatabase) {
            sharedDatabase.beginTransaction();
        }

        commitSession(mSession, sharedDatabase);

        boolean isNeedUploadBufferLocations = isCommitToDatabase && bufferLocationsForCommitInDb.size() > 0;
        if(isNeedUploadBufferLocations) {
            commitSnapshotLocations(bufferLocationsForCommitInDb, sharedDatabase, true);
            bufferLocationsForUploading.addAll(bufferLocationsForCommitInDb);
            bufferLocationsForCommitInDb.clear();
        }
        if(isCommitToDatabase) {
            sharedDatabase.setTransactionSuccessful();
            sharedDatabase.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * When a transfer price applies it becomes the total; once total distance reaches the
     * transfer's 55000 m limit, a one-time dump is taken and distance past it plus standing time
     * past the dump and free time are charged on top. Otherwise the driver group tariff sets the
     * price. The fixed-tariff check runs either way.
     */
    private void recalculateTotalPrice() {
        Float transferPrice = getTransferPrice();
        if (transferPrice != null) {
            mSession.total_price = transferPrice;
            if(mSession.getTotalDistance() >= Transfer.GetNationalMinskAirPortTransferInBy().maxDistanceMeters) {
                mSession.dumpIfNotDumped();
                Session rawSession = mSession.snapshotObjectWithConvertedValues();
                // Both inside and outside distance past the dump are charged at the outside
                // tariff.
                double addPrice = rawSession.getTotalDistanceInsideWithoutDump() * mDriverGroup.tariff_outside;
                addPrice += rawSession.getTotalDistanceOutsideWithoutDump() * mDriverGroup.tariff_outside;
                double duration_stand_all = rawSession.duration_stand - rawSession.dump_duration_stand - rawSession.duration_stand_free;

                addPrice += mDriverGroup.minute_of_idle * duration_stand_all;

                mSession.total_price += addPrice;
            }

        } else {
            Session.calculateTotalPriceByDriverGroup(mSession, mDriverGroup, mOrder);
        }
        checkDidOverFixTariffCost();
    }

    /**
     * Returns a flat price when a point lies in the airport transfer zone, or null so the normal
     * tariff applies. In-city orders check the pickup first (order tariff if positive, else the
     * from price), then the driver's last point (to price). Other orders use the order tariff for
     * a pickup or destination in the zone, else the to price for the driver's last point. A pickup
     * 1.5 km from the zone center is inside its 2000 m radius.
     */
    private Float getTransferPrice() {
        Float price = null;
        boolean isInByCityOrder = mOrder.isInByCity();

        Place whereToPlaceByDriver = null;
        if(bundleLocations.size() > 0) {
            com.cytebex.datalayer.entity.taximeter.Location lastLocationByDriver = bundleLocations.get(bundleLocations.size() - 1);
            whereToPlaceByDriver = new Place(lastLocationByDriver.latitude, lastLocationByDriver.longitude);
        }

        if(isInByCityOrder) {
            // if order in inby Taxi and where_from has transfer, so transfer price will be by where_from !
            Transfer transferByWhereFrom = checkPlaceOnAirportInMinsk(mOrder.where_from);
            if (transferByWhereFrom != null) {
                price = mOrder.tariff > 0 ? mOrder.tariff : transferByWhereFrom.priceIfFrom;
            } else if (whereToPlaceByDriver != null) { // if where_from has not transfer and last driver location then check transfer on where_to point
                Transfer transferByWhereTo = checkPlaceOnAirportInMinsk(whereToPlaceByDriver);
                if (transferByWhereTo != null) {
                    price = transferByWhereTo.priceIfTo;
                }
            }
        } else {
            // if has transfer in where_from, where_to or last driver point, so price transfer will be in order.tariff
            Transfer transferByWhereFrom = checkPlaceOnAirportInMinsk(mOrder.where_from);
            if (transferByWhereFrom != null) {
                price = mOrder.tariff;
            } else {
                Transfer transferByWhereTo = checkPlaceOnAirportInMinsk(mOrder.where_to);
                if (transferByWhereTo != null) {
                    price = mOrder.tariff;
                } else if (whereToPlaceByDriver != null) {
                    Transfer transferByLastPointLocation = checkPlaceOnAirportInMinsk(whereToPlaceByDriver);
                    if (transferByLastPointLocation != null) {
                        price = transferByLastPointLocation.priceIfTo;
                    }
                }
            }
        }
        return price;
    }

    /**
     * A circular pricing zone: center, radius in meters, prices for trips starting or ending
     * there, and the distance from which extra charging starts.
     */
    public static class Transfer {
        public static final double NATIONAL_AIRPORT_MINSK_TRANSFER_LATITUDE = 53.8880522;
        public static final double NATIONAL_AIRPORT_MINSK_TRANSFER_LONGITUDE = 28.0321528;
        public static final float NATIONAL_AIRPORT_MINSK_TRANSFER_PRICE = 30;
        public static final short NATIONAL_AIRPORT_MINSK_TRANSFER_RADIUS = 2000;
        public static final int NATIONAL_AIRPORT_MINSK_TRANSFER_MAX_DISTANCE = 55000;
        public double lat;
        public double lng;
        public short radius;
        public Float priceIfFrom = null;
        public Float priceIfTo = null;
        public double maxDistanceMeters;

        public Transfer(double lat, double lng, short radius, Float priceIfFrom, Float priceIfTo, double maxDistanceMeters) {
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
            this.priceIfFrom = priceIfFrom;
            this.priceIfTo = priceIfTo;
            this.maxDistanceMeters = maxDistanceMeters;
        }

        /**
         * Builds a new instance each call, with the same price for trips from and to the zone.
         */
        public static Transfer GetNationalMinskAirPortTransferInBy() {
            return new Transfer(NATIONAL_AIRPORT_MINSK_TRANSFER_LATITUDE, NATIONAL_AIRPORT_MINSK_TRANSFER_LONGITUDE, NATIONAL_AIRPORT_MINSK_TRANSFER_RADIUS, NATIONAL_AIRPORT_MINSK_TRANSFER_PRICE, NATIONAL_AIRPORT_MINSK_TRANSFER_PRICE, NATIONAL_AIRPORT_MINSK_TRANSFER_MAX_DISTANCE);
        }
    }

    public static Transfer checkPlaceOnAirportInMinsk(Place place) {
        return checkPlaceOnTransfer(place, Transfer.GetNationalMinskAirPortTransferInBy());
    }

    /**
     * Straight-line distance from the zone center; a place exactly on the radius still counts as
     * inside and gets the same Transfer back.
     */
    protected static Transfer checkPlaceOnTransfer(Place place, Transfer transfer) {
        double fromDriverToWhereFromDistance = distance(transfer.lat, transfer.lng, place.latitude, place.longitude);
        return fromDriverToWhereFromDistance > transfer.radius ? null : transfer;
    }

    /**
     * For fixed-tariff orders in silent mode, broadcasts once when the running price exceeds the
     * fixed price; did_over_fix_tariff_cost set to 1 blocks repeats and is saved with the session.
     * In moving-to-client the check is skipped when the arrive button is on and distance counting
     * is off.
     */
    private void checkDidOverFixTariffCost() {
        if(mOrder.isFixTariff2()) {
            if (mTaxometerConfig.enableSilentModeForFixOrder) {
                boolean enableCheckForMovingToClientStatus =
                        !(!mTaxometerConfig.enableMovingToClientCountingDistanceAlgo
                                && mTaxometerConfig.enableNotifyArriveButton);
                if((mSession.isInWay() || mSession.isWaitingClient() || (mSession.isMovingToClient() && enableCheckForMovingToClientStatus)) && mSession.did_over_fix_tariff_cost == 0) {
                    if(mSession.totalPriceIsAboveThanOrderFixPrice(mOrder, mTaxometerConfig)) {
                        AbstractTaximeterServiceBroadcast.notifyOpenTaxometerForOrderFixedTariff(getApplicationContext());
                        mSession.did_over_fix_tariff_cost = 1;
                    }
                }
            }
        }
    }

    /**
     * The flag keeps one schedule; the first upload comes after 15 s. The broadcast asks
     * OrderParsingService to stop its own location uploading, and onDestroy sends the matching
     * start action.
     */
    private void startUploaderTaximeterDataTask() {
        if(!mIsRunningUploadingTaximeterDataTask) {
            mIsRunningUploadingTaximeterDataTask = true;
            handlerForUploaderTaximeterDataTask = new Handler();
            handlerForUploaderTaximeterDataTask.postDelayed(uploaderTaximeterDataTask, DELAY_BETWEEN_UPLOAD_TAXIMETER_DATA_REQUESTS);
            sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.FORCE_STOP_LOCATION_UPLOADING_ACTION"));
        }
    }

    /**
     * An upload already in flight is not cancelled, but its repeat() sees the cleared flag and
     * does not reschedule.
     */
    private void stopUploaderTaximeterDataTask() {
        mIsRunningUploadingTaximeterDataTask = false;
        if (handlerForUploaderTaximeterDataTask != null) {
            handlerForUploaderTaximeterDataTask.removeCallbacks(uploaderTaximeterDataTask);
        }
    }

    /**
     * Sends the session counters and pending points, then schedules the next run whether the
     * request succeeded or failed.
     */
    private class UploaderTask implements Runnable {
        /**
         * The request in flight, or null after it completed; abort() closes it before a new one
         * starts.
         */
        IQWebService iqWebService;
        /**
         * Session hash recorded after the last successful non-final upload, -1 before any; lets a
         * run with no new points and an unchanged session skip the request.
         */
        int lashUploadingHashSession = -1;

        @Override
        public void run() {
            startRequest(new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject entityObject) {
                    repeat();
                }

                @Override
                public void errorResult(IQWebService sender, int errorCode, String msg) {
                    repeat();
                }
            });
        }

        /**
         * Closes any earlier request, snapshots the upload buffer and attaches the counters. A run
         * that is not final, has no points and sees a session hash equal to the last uploaded one
         * sends nothing and only reschedules; in that case callbacks are not called. A final
         * upload is always sent.
         */
        void startRequest(final IQWebServiceProtocol callbacks, final boolean is_finishing) {
            abort();
            snapshotLocationsForUploading.clear();
            if (bufferLocationsForUploading.size() > 0) {
                snapshotLocationsForUploading.addAll(bufferLocationsForUploading);
            }
            iqWebService = new IQWebService(TaxometerService.this.getApplicationContext()) {
                @Override
                protected Class<? extends EntityObject> getResponseClass(String action) {
                    return UploaderTaskResponse.class;
                }
            };
            final long order_id = mOrder.id;
            final Session uploadingSession = mSession;
            iqWebService = attachTaximeterData(iqWebService, uploadingSession, order_id);
            if (is_finishing)
                iqWebService.addDataParam("is_finishing", 1);
            final boolean wasUploadingLocations = snapshotLocationsForUploading.size() > 0;
            if(!(!is_finishing
                    && !wasUploadingLocations
                    && lashUploadingHashSession != -1
                    && lashUploadingHashSession == uploadingSession.hashCode())) {
                if (wasUploadingLocations) {
                    try {
                        // Points are sent gzip-compressed and Base64-encoded; a conversion failure
                        // leaves the points parameter out of the request.
                        iqWebService.addDataParam("points", convertLocationBundleToStringForRequest(snapshotLocationsForUploading));
                    } catch (JSONException | IOException e) {
                    }
                }
                iqWebService.setProtocol(
                        new IQWebServiceProtocol() {
                            @Override
                            public void successResult(IQWebService sender, EntityObject entityObject) {
                                // Clearing the reference keeps abort() from closing a request that
                                // has already completed.
                                iqWebService = null;
                                UploaderTaskResponse uploaderTaskResponse = (UploaderTaskResponse) entityObject;
                                if (uploaderTaskResponse != null) {
                                    // A positive override price replaces the session total, is
                                    // saved, and switches off local price recomputation; the UI is
                                    // refreshed and, on the final upload, the driver is told the
                                    // server price differs. Once overridden, later
                                    // server_total_price values keep the session in step.
                                    if (uploaderTaskResponse.override_total_price > 0) {
                                        uploadingSession.total_price = uploaderTaskResponse.override_total_price;
                                        uploadingSession.saveWithAutoDatabase();
                                        disableLocalSessionTotalPrice = true;
                                        AbstractTaximeterServiceBroadcast.sendSession(getApplicationContext(), mSession);

                                        updateForegroundFromSession(mSession, mStateMessage);
                                        if(is_finishing) {
                                            Toast.makeText(
                                                    TaxometerService.this.getApplicationContext(),
                                                    String.format(
                                                        "Стоимость поездки в таксометре существенно отличается от стоимости полученной от сервера в %s",
                                                        Country.getCountryBySharedPref(TaxometerService.this.getApplicationContext()).formatPrice(uploaderTaskResponse.override_total_price)),
                                                    Toast.LENGTH_LONG
                                                ).show();
                                        }
                                    } else if (disableLocalSessionTotalPrice && uploaderTaskResponse.server_total_price > 0) {
                                        uploadingSession.total_price = uploaderTaskResponse.server_total_price;
                                        uploadingSession.saveWithAutoDatabase();
                                    }
                                }

                                // Sent points are marked uploaded in one transaction, so after a
                                // restart initSessionAndRouteLocations does not queue them again,
                                // and only the snapshot is removed from the buffer.
                                if (wasUploadingLocations) {
                                    SQLiteDatabase sharedDatabase = DatabaseManager.getInstance().openDatabase();
                                    sharedDatabase.beginTransaction();
                                    for (com.cytebex.datalayer.entity.taximeter.Location loc : snapshotLocationsForUploading) {
                                        loc.is_uploading = 1;
                                        loc.setDatabase(sharedDatabase);
                                        loc.save();
                                        loc.setDatabase(null);
                                    }
                                    sharedDatabase.setTransactionSuccessful();
                                    sharedDatabase.endTransaction();
                                    DatabaseManager.getInstance().closeDatabase();
                                    bufferLocationsForUploading.removeAll(snapshotLocationsForUploading);
                                }
                            /* === if finished activity */
                                if (is_finishing) {
                                    // The final upload deletes all stored points of the order;
                                    // other uploads record the session hash for the skip check.
                                    clearRoutes(order_id);
                                } else {
                                    lashUploadingHashSession = uploadingSession.hashCode();
                                }
                                callbacks.successResult(sender, entityObject);
                            }

                            @Override
                            public void errorResult(IQWebService sender, int errorCode, String msg) {
                                // On error the points stay in the upload buffer, so the next run
                                // sends them again.
                                iqWebService = null;
                                callbacks.errorResult(sender, errorCode, msg);
                            }
                        });
                iqWebService.push(UPLOADING_TAXIMETER_DATA_API_METHOD);
            } else {
                repeat();
            }
        }

        void startRequest(final IQWebServiceProtocol callbacks) {
            startRequest(callbacks, false);
        }

        void repeat() {
            // Reschedules only while the uploader is running, so stopping it ends the cycle after
            // the current request.
            if (mIsRunningUploadingTaximeterDataTask) {
                handlerForUploaderTaximeterDataTask.postDelayed(uploaderTaximeterDataTask, DELAY_BETWEEN_UPLOAD_TAXIMETER_DATA_REQUESTS);
            }
        }

        void abort() {
            if(iqWebService != null) {
                iqWebService.close();
            }
        }
    }

    /**
     * Adds the order id and every session counter to the request; the state is sent as its enum
     * ordinal, and the dump fields are added only after a dump has been taken.
     */
    public static IQWebService attachTaximeterData(IQWebService iqWebService, Session mSession, long orderId) {
        iqWebService.addDataParam("order_id", orderId);
        iqWebService.addDataParam("total_price", mSession.total_price);
        iqWebService.addDataParam("state", mSession.state.ordinal());
        iqWebService.addDataParam("distance_inside", mSession.distance_inside);
        iqWebService.addDataParam("distance_slowly_inside", mSession.distance_slowly_inside);

        iqWebService.addDataParam("distance_outside", mSession.distance_outside);
        iqWebService.addDataParam("distance_slowly_outside", mSession.distance_slowly_outside);


        if(mSession.dumped_flag) {
            iqWebService.addDataParam("dumped_flag", true);

            iqWebService.addDataParam("dump_distance_inside", mSession.dump_distance_inside);
            iqWebService.addDataParam("dump_distance_slowly_inside", mSession.dump_distance_slowly_inside);

            iqWebService.addDataParam("dump_distance_outside", mSession.dump_distance_outside);
            iqWebService.addDataParam("dump_distance_slowly_outside", mSession.dump_distance_slowly_outside);

            iqWebService.addDataParam("dump_duration_stand", mSession.dump_duration_stand);
        }

        iqWebService.addDataParam("distance_supply", mSession.distance_supply);

        iqWebService.addDataParam("duration_inside", mSession.duration_inside);
        iqWebService.addDataParam("duration_slowly_inside", mSession.duration_slowly_inside);

        iqWebService.addDataParam("duration_outside", mSession.duration_outside);
        iqWebService.addDataParam("duration_slowly_outside", mSession.duration_slowly_outside);

        iqWebService.addDataParam("duration_stand", mSession.duration_stand);
        iqWebService.addDataParam("duration_stand_before_moving", mSession.duration_stand_before_moving);

        iqWebService.addDataParam("notify_arrive_button_pressed", mSession.notify_arrive_button_pressed);


        iqWebService.addDataParam("arrived_location_index", mSession.arrived_location_index);
        iqWebService.addDataParam("auto_changed_to_in_way_location_index", mSession.auto_changed_to_in_way_location_index);
        iqWebService.addDataParam("auto_changed_to_waiting_client_location_index", mSession.auto_changed_to_waiting_client_location_index);

        iqWebService.addDataParam("arrived_timestamp", mSession.arrived_timestamp);
        iqWebService.addDataParam("auto_changed_to_waiting_client_timestamp", mSession.auto_changed_to_waiting_client_timestamp);

        iqWebService.addDataParam("from_driver_to_where_from_distance", mSession.from_driver_to_where_from_distance);

        return iqWebService;
    }

    /**
     * Response of the upload call; a positive override_total_price replaces the local price and
     * server_total_price keeps an overridden price current.
     */
    static class UploaderTaskResponse extends EntityObject {
        public UploaderTaskResponse() {
        }

        float override_total_price;
        float server_total_price;

        public UploaderTaskResponse(Parcel parcel) {
            super(parcel);
        }

        /**
         * Fields are written and read in the same order, override first, which the Parcel format
         * requires.
         */
        @Override
        public void writeToParcel(Parcel out, int flag) {
            out.writeFloat(override_total_price);
            out.writeFloat(server_total_price);
        }

        @Override
        protected void readFromParcel(Parcel in) {
            override_total_price = in.readFloat();
            server_total_price = in.readFloat();
        }

        public static final Parcelable.Creator<UploaderTaskResponse> CREATOR = new Parcelable.Creator<UploaderTaskResponse>() {
            @Override
            public UploaderTaskResponse createFromParcel(Parcel source) {
                return new UploaderTaskResponse(source);
            }

            @Override
            public UploaderTaskResponse[] newArray(int size) {
                return new UploaderTaskResponse[size];
            }
        };
    }


    /**
     * Each point becomes its own JSON array inside an outer array; the resulting string is
     * gzip-compressed and Base64-encoded.
     */
    public static String convertLocationBundleToStringForRequest(List<com.cytebex.datalayer.entity.taximeter.Location> locations) throws JSONException, IOException {
        JSONArray jsonArray = new JSONArray();
        for(com.cytebex.datalayer.entity.taximeter.Location location : locations) {
            jsonArray.put(location.getJSONArray());
        }
        String stringForEncoding = jsonArray.toString();
        return compressString(stringForEncoding);
    }

    protected static String compressString(String str) throws IOException {
        // Null and empty strings come back unchanged, without compression or encoding.
        if (str == null || str.length() == 0) {
            return str;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        // getBytes() uses the platform default charset; Base64.DEFAULT inserts line breaks into
        // long output.
        gzip.write(str.getBytes());
        gzip.close();
        out.close();

        str = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

        return str;
    }

    /**
     * Converts m/s to km/h and picks the band: 0.5 m/s is 1.8 km/h, band 0; 3 m/s is 10.8 km/h,
     * band 1; 10 m/s is 36 km/h, band 2. Fixes without speed read 0 and count as standing.
     */
    protected short getSpeedStatus(Location location) {
        return location.getSpeed() * SPEED_PER_KM_HOUR < MAX_SPEED_FOR_STAND ? (short) 0 : (location.getSpeed() * SPEED_PER_KM_HOUR < MAX_SPEED_FOR_SLOWLY_MOVING ? (short) 1 : (short) 2);
    }

    /**
     * Equal bands return that band. A change that involves the moving band (0 to 2, 1 to 2, 2 to
     * 0) returns 2, and other changes return 1; any value outside 0–2 throws.
     */
    protected short getCalculateMethod(short mStatusMoving, short currentStatus) {
        short distanceCalculateMethod;
        if(mStatusMoving != currentStatus) {
            if (mStatusMoving == 0 && currentStatus == 1) {
                distanceCalculateMethod = 1;
            } else if (mStatusMoving == 0 && currentStatus == 2) {
                distanceCalculateMethod = 2;
            } else if (mStatusMoving == 1 && currentStatus == 2) {
                distanceCalculateMethod = 2;
            } else if (mStatusMoving == 1 && currentStatus == 0) {
                distanceCalculateMethod = 1;
            } else if (mStatusMoving == 2 && currentStatus == 1) {
                distanceCalculateMethod = 1;
            } else if (mStatusMoving == 2 && currentStatus == 0) {
                distanceCalculateMethod = 2;
            } else {
                throw new IllegalStateException("mStatusMoving != currentStatus");
            }
        } else {
            distanceCalculateMethod = mStatusMoving;
        }
        return distanceCalculateMethod;
    }


    /**
     * Opens its own transaction only when the caller has none, so it can take part in saveState's
     * transaction.
     */
    protected void commitSnapshotLocations(List<com.cytebex.datalayer.entity.taximeter.Location> locations, SQLiteDatabase sharedDatabase, boolean isActiveTransaction) {
        if(!isActiveTransaction) {
            sharedDatabase.beginTransaction();
        }
        for(final com.cytebex.datalayer.entity.taximeter.Location location : locations) {
            location.setDatabase(sharedDatabase);
            location.save();
            location.setDatabase(null);
        }
        if(!isActiveTransaction) {
            sharedDatabase.setTransactionSuccessful();
            sharedDatabase.endTransaction();
        }
    }

    protected void commitSession(Session session) {
        commitSession(session, null);
    }

    /**
     * Opens and closes the shared database only when no handle is passed; a passed handle stays
     * open for the caller.
     */
    protected void commitSession(Session session, SQLiteDatabase sharedDatabase) {
        boolean mustCloseDatabase = false;
        if(sharedDatabase == null) {
            mustCloseDatabase = true;
        }
        sharedDatabase = mustCloseDatabase ? DatabaseManager.getInstance().openDatabase() : sharedDatabase;
        session.setDatabase(sharedDatabase);
        session.save();
        session.setDatabase(null);
        if(mustCloseDatabase) {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    protected void insertLocation(android.location.Location location, long order_id) {
        insertLocation(location, order_id, null);
    }

    /**
     * Same ownership rule as commitSession: a handle is opened and closed here only when the
     * caller passes null.
     */
    protected void insertLocation(android.location.Location location, long order_id, SQLiteDatabase sharedDatabase) {

        boolean mustCloseDatabase = false;
        if(sharedDatabase == null) {
            mustCloseDatabase = true;
        }
        sharedDatabase = mustCloseDatabase ? DatabaseManager.getInstance().openDatabase() : sharedDatabase;

        com.cytebex.datalayer.entity.taximeter.Location locationDb = new com.cytebex.datalayer.entity.taximeter.Location(location);
        locationDb.order_id = order_id;
        locationDb.setDatabase(sharedDatabase);
        locationDb.save();
        locationDb.setDatabase(null);
        if(mustCloseDatabase) {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    protected void sendLastActualLocation(@Nullable android.location.Location previsionLocation) {
        Location location = mLocMng.getLastKnownLocation("gps");
        if(location != null) {
            if (location_age_ms(location) < LOCATION_ACTUALLY_TIME_LAST_LOCATION_SEC) {
                if (previsionLocation == null || location.getTime() - previsionLocation.getTime() >= 1000) {
                    if (previsionLocation != null && (previsionLocation.distanceTo(location) < previsionLocation.getAccuracy())) {
                    }
                }
            }
        }
    }

    /**
     * Age of a fix in milliseconds, from the monotonic elapsed-realtime clock on API 17+ and from
     * wall-clock time before; a fix taken 90 s ago gives 90000.
     */
    public static long location_age_ms(Location l) {
        return Build.VERSION.SDK_INT >= 17 ? location_age_ms_api_17(l) : location_age_ms_api_pre_17(l);
    }

    @TargetApi(17)
    static private long location_age_ms_api_17(Location l) {
        long result = 0;
        result = (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1000000L;
        return result;
    }

    static private long location_age_ms_api_pre_17(Location l) {
        long result = 0;


        result = System.currentTimeMillis() - l.getTime();

        return result;
    }

    /**
     * Stops timer, uploader and tracking first so no periodic upload overlaps the final one. On
     * success the session becomes DONE, is saved with its points, and the service stops itself; on
     * error tracking and tasks restart so metering continues and the caller can try again.
     */
    public void setTaximeterSessionToDoneState(final IQWebServiceProtocol protocol) {
        stopTimerDurationMovingTask();
        stopUploaderTaximeterDataTask();
        stopGPSTracker();
        uploaderTaximeterDataTask.startRequest(new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entityObject) {
                setTaximeterSessionState(Session.TaximeterState.DONE);
                saveState(true);
                stopSelf();
                protocol.successResult(sender, entityObject);
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String msg) {
                startGPSTracker();
                if (isNeedRunningTimerDurationMovingTask()) {
                    startTimerDurationMovingTask();
                }
                if (isNeedRunningUploaderTaximeterDataTask()) {
                    startUploaderTaximeterDataTask();
                }
                protocol.errorResult(sender, errorCode, msg);
            }
        }, true);
    }

    public interface SetTaximeterSessionStateCallback {
        void affected();
        void error(String errorMessage);
        void warning(String warningMessage);
    }

    public void setTaximeterSessionState(Session.TaximeterState state) {
        setTaximeterSessionState(state, null);
    }

    /**
     * Moving from moving-to-client or waiting to IN_WAY is guarded when the safe-press algorithm
     * is on: at least one point must exist and its age must stay under the configured limit. With
     * a callback, a road distance to the pickup above the limit gives a warning without changing
     * state. Any other change just sets the state and saves the session.
     */
    public void setTaximeterSessionState(Session.TaximeterState state, final SetTaximeterSessionStateCallback completeOperation) {
        if(
            mSession.isMovingToClientOrWaiting() &&
            state == Session.TaximeterState.IN_WAY) {
            if(mTaxometerConfig.enableSafePressNotifyArriveButtonAlgo) {
                if (bundleLocations.size() > 0) {
                    final com.cytebex.datalayer.entity.taximeter.Location lastLocation = bundleLocations.get(bundleLocations.size() - 1);

                    // With a 120 s limit and a last point 150 s old, 150000 ms is at least 120000
                    // ms, so the change is refused and the message shows 2 minutes 30 seconds.
                    if(
                        mTaxometerConfig.lifeTimeLastPointForAllowPressNotifyArriveButtonSec >  0 &&
                        location_age_ms(lastLocation.getNativeLocationObject(LocationManager.GPS_PROVIDER)) >= mTaxometerConfig.lifeTimeLastPointForAllowPressNotifyArriveButtonSec * 1000)
                    {
                        String errMess =
                                String.format(
                                        "Нельзя совершить данную операцию, так как с момента " +
                                        "Вашего последнего местоположения прошло %s (это больше чем %s).\n" +
                                        "Дождитесь когда таксометр получит Ваше актуальное местоложение и " +
                                        "повторите попытку позже.",
                                        humanTimeString((int)(location_age_ms(lastLocation.getNativeLocationObject(LocationManager.GPS_PROVIDER)) / 1000)),
                                        humanTimeString(mTaxometerConfig.lifeTimeLastPointForAllowPressNotifyArriveButtonSec)
                                    );
                        if(completeOperation != null) {
                            completeOperation.error(errMess);
                        }
                    } else if (completeOperation == null) {
                        // Without a callback there is no way to deliver a warning, so the change
                        // is made without the distance check.
                        mSession.setState(Session.TaximeterState.IN_WAY);
                        didChangeSessionInInwayStatus();
                    } else {
                        GoogleMatrixDistance googleMatrixDistance = new GoogleMatrixDistance(getApplicationContext());
                        googleMatrixDistance.getDistanceAndDurationAsyncWithWrapperCallingIfClientError(
                            lastLocation.latitude,
                            lastLocation.longitude,
                            mOrder.where_from.latitude,
                            mOrder.where_from.longitude,
                        new GoogleMatrixDistance.ResponseListener() {
                            @Override
                            public void success(double[][] resultMatrix) {

                            }

                            @Override
                            public void success(double distanceMeters, double durationMin) {
                                if(distanceMeters > mTaxometerConfig.maxDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters) {
                                    String warningMessage = "Внимание! Вы видите это сообщение, так как находитесь на расстоянии %s до точки А (места подачи). Это больше чем %s.\n" +
                                            "Раннее нажатие этой кнопки грозит штрафом или блокировкой аккаунта!";
                                    warningMessage = String.format(
                                            warningMessage,
                                            humanDistanceString(distanceMeters),
                                            humanDistanceString(mTaxometerConfig.maxDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters));

                                    completeOperation.warning(warningMessage);
                                } else {
                                    mSession.setState(Session.TaximeterState.IN_WAY);
                                    didChangeSessionInInwayStatus();

                                    completeOperation.affected();
                                }
                            }

                            @Override
                            public void error(Exception e) {
                                // When the road distance request fails, a configured straight-line
                                // limit is used instead; with no such limit the change is refused
                                // with the error text.
                                if (mTaxometerConfig.maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters > 0) {
                                    double linearDistanceMeters = distance(lastLocation.latitude, lastLocation.longitude, mOrder.where_from.latitude, mOrder.where_from.longitude);
                                    if (linearDistanceMeters > mTaxometerConfig.maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters) {
                                        String warningMessage = "Внимание! Вы видите это сообщение, так как находитесь на расстоянии %s до точки А (места подачи). Это больше чем %s.\n" +
                                                "Раннее нажатие этой кнопки грозит штрафом или блокировкой аккаунта!";
                                        warningMessage = String.format(
                                                warningMessage,
                                                humanDistanceString(linearDistanceMeters),
                                                humanDistanceString(mTaxometerConfig.maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters));

                                        completeOperation.warning(warningMessage);
                                    } else {
                                        mSession.setState(Session.TaximeterState.IN_WAY);
                                        didChangeSessionInInwayStatus();

                                        completeOperation.affected();
                                    }
                                } else {
                                    completeOperation.error(
                                            "Не удалось определить кол-во км от Вашего местоположения до точки А. Ошибка: " +
                                                    e.getMessage() +
                                                    ".\n" +
                                                    "Повторите попытку позже!");
                                }
                            }
                        });
                    }
                } else {
                    if(completeOperation != null) {
                        completeOperation.error("Нельзя совершить данную операцию, так как таксометр ни разу не обнаружил Вашего местоположения");
                    }
                }
            } else {
                mSession.setState(Session.TaximeterState.IN_WAY);
                didChangeSessionInInwayStatus();

                if(completeOperation != null) {
                    completeOperation.affected();
                }
            }
        } else {
            mSession.setState(state);
            saveState(false);
        }
    }

    /**
     * Resets the counters and previous fixes so trip metering starts from the next fix, records
     * the arrive press and its time, saves, and starts timer and uploader (each ignores a second
     * start).
     */
    public void didChangeSessionInInwayStatus() {
        resetSessionState();
        mSession.notify_arrive_button_pressed = true;
        mSession.arrived_timestamp = System.currentTimeMillis();
        saveState(false);

        startTimerDurationMovingTask();
        startUploaderTaximeterDataTask();
    }

    /**
     * Whole kilometers plus leftover meters, truncated: 1250.7 m gives 1 kilometer and 250 meters
     * in Russian, and 2000 m gives only the kilometer part because the remainder is zero.
     */
    public static String humanDistanceString(double distanceMeters) {
        String  humanDistanceMeters;
        if (distanceMeters / 1000 >= 1) {
            humanDistanceMeters = declensionOfNounsReturnValue((int) (distanceMeters / 1000), "километр", "километра", "километров");
            if (distanceMeters % 1000 != 0) {
                humanDistanceMeters += " и " + declensionOfNounsReturnValue((int) (distanceMeters % 1000), "метр", "метра", "метров");
            }
        } else {
            humanDistanceMeters = declensionOfNounsReturnValue((int)(distanceMeters % 1000), "метр", "метра", "метров");
        }
        return humanDistanceMeters;
    }

    /**
     * Minutes plus leftover seconds: 150 gives 2 minutes and 30 seconds in Russian; values under
     * 60 give seconds only.
     */
    public static String humanTimeString(int timeSec) {
        String humanTimeString;
        if (timeSec / SECOND_PER_MINUTE >= 1) {
            humanTimeString = declensionOfNounsReturnValue(timeSec / SECOND_PER_MINUTE, "минута", "минуты", "минут");
            if (timeSec % SECOND_PER_MINUTE != 0) {
                humanTimeString += " и " + declensionOfNounsReturnValue(timeSec % SECOND_PER_MINUTE, "секунда", "секунды", "секунд");
            }
        } else {
            humanTimeString = declensionOfNounsReturnValue(timeSec % SECOND_PER_MINUTE, "секунда", "секунды", "секунд");
        }
        return humanTimeString;
    }

    public static String declensionOfNounsReturnValue(int value, String noun1, String noun2, String noun3) {
        return String.valueOf(value) + " " + declensionOfNouns(value, noun1, noun2, noun3);
    }

    /**
     * Russian plural choice: values ending in 11–19 take the third form, otherwise a last digit of
     * 1 takes the first and 2–4 the second. So 21 takes the first, 23 the second, 112 the third;
     * negative remainders fall to the third.
     */
    public static String declensionOfNouns(int value, String noun1, String noun2, String noun3) {
        String humanNoun = "";
        int mantissa = value % 100;
        if (mantissa >= 11 && mantissa <= 19) {
            humanNoun = noun3;
        } else {
            mantissa %= 10;
            switch (mantissa) {
                case 1:
                    humanNoun = noun1;
                    break;
                case 2:
                case 3:
                case 4:
                    humanNoun = noun2;
                    break;
                default:
                    humanNoun = noun3;
                    break;
            }
        }
        return humanNoun;
    }

    protected void updateForegroundFromSession(Session session, StateMessage stateMessage) {
        updateForegroundContentTitle(getForegroundContentTitle(session, stateMessage), isDisablePerformContentIntent(session));
    }

    /**
     * When true the notification opens IndexActivity instead of the taximeter screen; && binds
     * tighter than ||, so either the arrive-button condition or the silent fixed-tariff condition
     * is enough.
     */
    boolean isDisablePerformContentIntent(Session session) {
        return
                session.isMovingToClient()
                        && mTaxometerConfig.enableNotifyArriveButton
                        && !mTaxometerConfig.enableMovingToClientCountingDistanceAlgo
                        ||
                mOrder.isFixTariff2()
                        && mTaxometerConfig.enableSilentModeForFixOrder
                        && mSession.did_over_fix_tariff_cost == 0;
    }

    /**
     * The price is left out under the same conditions that hide the taximeter screen; otherwise it
     * shows total plus add_info_cost with two decimals and the country's currency, and in way the
     * state message is appended.
     */
    @NonNull
    private String getForegroundContentTitle(Session session, StateMessage stateMessage) {

        String statusValue = "";
        if (session.isMovingToClient()) {
            statusValue = "Подача к клиенту";
        } else if (session.isWaitingClient()) {
            statusValue = "Ожидаем клиента";
        } else if (session.isInWay()) {
            statusValue = "В Пути";
        } else if (session.isDone()) {
            statusValue = "Сессия выполнена";
        }
        boolean isPositiveOnTaxometer =
                (session.isMovingToClient() && !mTaxometerConfig.enableMovingToClientCountingDistanceAlgo && mTaxometerConfig.enableNotifyArriveButton)
                        ||
                        (mOrder.isFixTariff2() && mTaxometerConfig.enableSilentModeForFixOrder && mSession.did_over_fix_tariff_cost == 0);

        if (!isPositiveOnTaxometer) {
            String currencyName = Country.getCountryBySharedPref(getApplicationContext()).currency.name;
            String titlePrice = String.format(" (%.2f %s)", (session.total_price + mOrder.add_info_cost), currencyName);
            statusValue += titlePrice;
        }
        if (session.isInWay()) {
            statusValue += ". " + stateMessage.toString();
        }
        return statusValue;
    }

    /**
     * Gives clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        public TaxometerService getService() {
            return TaxometerService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops notification, timer, tracking and uploader, hands location uploading back to
        // OrderParsingService, cancels pending distance retries, then releases the locks taken in
        // onCreate.
        stopForeground();
        stopTimerDurationMovingTask();
        stopGPSTracker();
        stopUploaderTaximeterDataTask();

        sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.FORCE_START_LOCATION_UPLOADING_ACTION"));

        stopFromDriverToWhereFromDistanceCalculatingProcess();

        releaseWakeLocks();
    }

    /**
     * Warning notification about power saving with its own ID, separate from the foreground
     * notification, which uses the order id; stopGPSTracker cancels it.
     */
    protected void startAbortedLocationUpdatesNotification() {
        mNotificationAbortedGnnsLocationUpdates = new NotificationCompat.Builder(getApplicationContext());
        mNotificationAbortedGnnsLocationUpdates.setContentText("Поиск GPS не работает в энергосберегающем режиме");
        mNotificationAbortedGnnsLocationUpdates.setContentTitle("Выключите его или отключите в настройках энергосбережение GPS");
        mNotificationAbortedGnnsLocationUpdates.setSmallIcon(R.drawable.ic_launcher);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent("com.android.settings.widget.SettingsAppWidgetProvider"),
                0
        );
        mNotificationAbortedGnnsLocationUpdates.setContentIntent(resultPendingIntent);
        mNotificationAbortedGnnsLocationUpdates.setAutoCancel(false);
        mNotificationAbortedGnnsLocationUpdates.setVibrate(new long[]{0, 200, 250, 300});
        mNotificationAbortedGnnsLocationUpdates.setDefaults(NotificationCompat.DEFAULT_SOUND);
        mNotificationAbortedGnnsLocationUpdates.setLights(0xFFFF3D0D, 500, 500);
        mNotificationAbortedGnnsLocationUpdates.setPriority(NotificationCompat.PRIORITY_MAX);
        mNotificationAbortedGnnsLocationUpdates.setTicker("Таксометр может плохо или вообще не работать в энергосберегающем режиме. Выключите его, или отключите в настройках энергосбережение GPS");
        mNotificationManager.notify(ABORTED_GNNS_LOCATION_UPDATES_NOTIFICATION_ID, mNotificationAbortedGnnsLocationUpdates.build());
    }

    protected void stopAbortedLocationUpdatesNotification() {
        if(mNotificationAbortedGnnsLocationUpdates != null) {
            mNotificationManager.cancel(ABORTED_GNNS_LOCATION_UPDATES_NOTIFICATION_ID);
            mNotificationAbortedGnnsLocationUpdates = null;
        }
    }

    /**
     * The order id, cast to int, is the foreground notification ID, so later startForeground calls
     * with it update the same notification.
     */
    protected void startForeground(boolean disablePerformContentIntent) {
        mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());

        mNotificationBuilder.setContentText(getForegroundContentTitle(mSession, mStateMessage));
        mNotificationBuilder.setContentTitle("LanleZa - Активный заказ");
        mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        mNotificationBuilder.setContentIntent(
                disablePerformContentIntent
                        ?
                            PendingIntent.getActivity(this, 0, new Intent(this, IndexActivity.class), 0)
                        :
                            getNotificationPendingContentIntent());
        mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        startForeground((int)mOrder.id, mNotificationBuilder.build());
    }

    /**
     * Opens the taximeter screen for this order; SINGLE_TOP reuses the screen if it is already on
     * top.
     */
    PendingIntent getNotificationPendingContentIntent() {
        Intent intent = new Intent(this, TaxometerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("order", mOrder);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    protected void stopForeground() {
        stopForeground(true);
    }

    /**
     * Calling startForeground again with the same ID replaces the shown notification; before
     * startForeground has built one this does nothing.
     */
    protected void updateForegroundContentTitle(String title, boolean disablePerformContentIntent) {
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setContentText(title);
            if(disablePerformContentIntent) {
                mNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, IndexActivity.class), 0));
            } else {
                mNotificationBuilder.setContentIntent(getNotificationPendingContentIntent());
            }
            startForeground((int) mOrder.id, mNotificationBuilder.build());
        }
    }

    /**
     * Deletes all sessions and points for every order, resets their autoincrement counters in
     * sqlite_sequence and runs VACUUM to shrink the file.
     */
    void trancateTaximeterDatabaseData() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("delete from session");
        db.execSQL("delete from order_location");
        db.execSQL("delete from sqlite_sequence where name='session'");
        db.execSQL("delete from sqlite_sequence where name='order_location'");
        db.execSQL("VACUUM");
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Keeps the last three altitudes and accepts the new one when it is within 200 m of their
     * average; 100, 110 and 400 average 203.3, and 400 is 196.7 away, so it passes.
     */
    private boolean addSaneAltitude(double altitude) {
        mAltitudes.add(altitude);
        if (mAltitudes.size() > 3)
            mAltitudes.poll();

        double avg = 0;
        double count = 0;
        for (Double alt : mAltitudes) {
            avg += alt;
            count += 1;
        }

        avg = avg / count;
        return (Math.abs(altitude - avg) < MAX_REASONABLE_ALTITUDECHANGE);
    }

    /**
     * The flag allows one request chain at a time. A first request goes to the direct
     * distance-matrix endpoint and on error is retried through the server wrapper; success stores
     * the meters and saves the session. Failures counted as service errors raise an attempt
     * counter: up to 20 the distance is set to -2.0 and a retry runs 5 s later, beyond that it is
     * set to -3.0 and the chain stops.
     */
    private void startFromDriverToWhereFromDistanceCalculatingProcess(final Location firstDriverLocation) {
        if(!mIsStartingFromDriverToWhereFromDistanceCalculatingProcess) {
            mIsStartingFromDriverToWhereFromDistanceCalculatingProcess = true;
            final double fromLat = firstDriverLocation.getLatitude();
            final double fromLon = firstDriverLocation.getLongitude();
            final double toLat = mOrder.where_from.latitude;
            final double toLon = mOrder.where_from.longitude;

            GoogleMatrixDistance.ResponseListener resultListener = null;
            // The base URL is reset on each attempt because the error path switches it to the
            // wrapper.
            mGoogleMatrixDistance.resetBaseUrl("/distancematrix");
            resultListener =  new GoogleMatrixDistance.ResponseListener() {
                @Override
                public void success(double[][] resultMatrix) {

                }

                @Override
                public void success(double distanceMeters, double durationMin) {
                    mSession.from_driver_to_where_from_distance = distanceMeters;
                    commitSession(mSession);
                    stopFromDriverToWhereFromDistanceCalculatingProcess();
                }

                @Override
                public void error(final Exception firstGoogleServiceException) {

                    // retry through the server-side wrapper of the distance matrix API
                    String wrapperAPIURL = Country.getDomainFromApiUrl(getApplicationContext(), "index");
                    mGoogleMatrixDistance.changeBaseUrl(wrapperAPIURL, "/google-distance-matrix-wrapper");
                    mGoogleMatrixDistance.getDistanceAndDurationAsync(
                            fromLat,
                            fromLon,
                            toLat,
                            toLon,
                            new GoogleMatrixDistance.ResponseListener() {
                                @Override
                                public void success(double[][] resultMatrix) {

                                }

                                @Override
                                public void success(double distanceMeters, double durationMin) {
                                    mSession.from_driver_to_where_from_distance = distanceMeters;
                                    commitSession(mSession);
                                    stopFromDriverToWhereFromDistanceCalculatingProcess();
                                }

                                @Override
                                public void error(Exception e) {
                                    if (firstGoogleServiceException instanceof GoogleResponseException || e instanceof GoogleResponseException) {
                                        mSession.distance_fetching_attempt_with_has_internet_connection++;
                                    }
                                    if (mSession.distance_fetching_attempt_with_has_internet_connection <= GOOGLE_MATRIX_MAX_ATTEMPTS_FOR_STOP_REPEAT_FETCHING) {
                                        if (mSession.from_driver_to_where_from_distance != -2.0) {
                                            mSession.from_driver_to_where_from_distance = -2.0;
                                            commitSession(mSession);
                                        }

                                        if (handlerForGoogleMatrixRepeatFetching == null) {
                                            handlerForGoogleMatrixRepeatFetching = new Handler();
                                        }
                                        // The flag stays set during the wait so other callers
                                        // cannot start a second chain; the retry clears it just
                                        // before restarting.
                                        if (mIsStartingFromDriverToWhereFromDistanceCalculatingProcess) {
                                            handlerForGoogleMatrixRepeatFetching.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mIsStartingFromDriverToWhereFromDistanceCalculatingProcess = false;
                                                    startFromDriverToWhereFromDistanceCalculatingProcess(firstDriverLocation);
                                                }
                                            }, GOOGLE_MATRIX_AFTER_ERROR_REPEAT_TIMEOUT);
                                        }
                                    } else {
                                        mSession.from_driver_to_where_from_distance = -3.0;
                                        commitSession(mSession);
                                        stopFromDriverToWhereFromDistanceCalculatingProcess();
                                    }
                                }
                            });
                }
            };

            mGoogleMatrixDistance.getDistanceAndDurationAsync(
                    fromLat,
                    fromLon,
                    toLat,
                    toLon,
                    resultListener);
        }
    }

    /**
     * Drops every pending retry and clears the flag, so a later first fix or restart can start a
     * new request.
     */
    private void stopFromDriverToWhereFromDistanceCalculatingProcess() {
        if (handlerForGoogleMatrixRepeatFetching != null) {
            handlerForGoogleMatrixRepeatFetching.removeCallbacksAndMessages(null);
            handlerForGoogleMatrixRepeatFetching = null;
        }
        mIsStartingFromDriverToWhereFromDistanceCalculatingProcess = false;
    }

    private void acquireWakeLocks() {
        // The keyguard is disabled only below API 13; the partial wake lock keeps the CPU running
        // with the screen off, and each lock is created once thanks to the null checks.
        if (keyguardLock == null && Build.VERSION.SDK_INT < 13) {
            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            //noinspection UseOfDeprecatedClass,deprecation
            keyguardLock = keyguardManager.newKeyguardLock(IQ_TAXOMETER_LOCK_TAG);
            keyguardLock.disableKeyguard();
        }

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, IQ_TAXOMETER_LOCK_TAG);
            wakeLock.acquire();
        }

        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= 12) {
                // High-performance Wi-Fi mode exists from API 12; older devices use full mode.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, IQ_TAXOMETER_LOCK_TAG);
            } else {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, IQ_TAXOMETER_LOCK_TAG);
            }
            wifiLock.acquire();
        }
    }

    /**
     * Each lock is released and set to null, so a second call or a later acquire works from a
     * clean state.
     */
    private void releaseWakeLocks() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Takes fixes broadcast by OrderParsingService and passes them through onLocationChanged,
     * which also records the time for the passive-fix check; intents without a location extra are
     * ignored.
     */
    BroadcastReceiver mNewGpsLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.contains("com.lanleza.taxi.OrderParsingService.NOTIFY_NEW_GPS_LOCATION")) {
                Location location = intent.getParcelableExtra("location");
                if(location != null) {
                    onLocationChanged(location);
                }
            }
        }
    };

    private KeyguardManager.KeyguardLock keyguardLock;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Wall-clock time of the last fix handled through onLocationChanged; 0 before the first one.
     */
    long mLastSystemTimeLocation = 0;

    /**
     * Accepts only fixes whose provider name contains gps and not network, and only four seconds
     * or more after the last direct fix; it calls _onLocationChanged directly, so it does not
     * update mLastSystemTimeLocation.
     */
    LocationListener passiveProvider = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(!location.getProvider().contains(LocationManager.NETWORK_PROVIDER) && location.getProvider().contains(LocationManager.GPS_PROVIDER)) {
                long systemTime = System.currentTimeMillis();
                if (systemTime - mLastSystemTimeLocation >= 4000) {
                    _onLocationChanged(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
}
