/*
 * Runs as a foreground service that keeps a driver's device awake, polls for taxi orders and
 * uploads the device's location to a server. onCreate and initializeObjects acquire wake, Wi-Fi
 * and keyguard locks and register control receivers. The service then starts GPS, passive and
 * network location listeners and a Handler loop that uploads the freshest fix. A ParserOrdersTask
 * reports order events, which the service turns into broadcasts, sounds, vibration and a status
 * bar counter. After an offer is accepted, parsing stops and a one-second executor broadcasts the
 * time left until pickup while the order needs it.
 */
package com.lanleza.taxi;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.cytebex.datalayer.User;
import com.cytebex.datalayer.commands.drivers.IQGpsUpdateCmd;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.ParseOrders;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.ParserOrdersTask;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerParserOrders;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.IndexActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.dialog.NotifyActiveOrderDialog;
import com.lanleza.taximeter.TaxometerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Bound clients control it through the OrderParsingBinder stub returned by onBind, and other
 * components control it through the force actions below. Most state is touched from the main
 * thread, but the countdown runnable runs on its own executor thread.
 */
public class OrderParsingService extends Service {

    /**
     * Only the ordinal travels in broadcasts and preferences, so reordering the constants changes
     * how stored values are read back.
     */
    public enum WorkMode {
        PASSIVE, ACTIVE
    }

    /**
     * The private preferences file that holds the chosen WorkMode ordinal, stored under
     * WORK_MODE_BROADCAST_INTENT_KEY.
     */
    private static final String GPS_SERVICE_SHARED_PREF_NAME = "gps-service";
    private static final String SWITCH_LOCATION_UPDATES_WORK_MODE_INTENT_ACTION = "com.lanleza.taxi.SWITCH_LOCATION_UPDATES_WORK_MODE_INTENT_ACTION";
    /**
     * Used both as the intent extra key and as the preferences key for the work mode ordinal.
     */
    private static final String WORK_MODE_BROADCAST_INTENT_KEY = "workModeOrdinal";

    /**
     * Sent once at the end of setup in onCreate, after the locks, foreground notification and
     * location updates are in place.
     */
    public static final String I_AM_READY_BROADCAST = "com.lanleza.taxi.OrderParsingService.I_AM_READY_BROADCAST";
    public static final String FORCE_START_LOCATION_UPLOADING_ACTION = "com.lanleza.taxi.OrderParsingService.FORCE_START_LOCATION_UPLOADING_ACTION";
    public static final String FORCE_STOP_LOCATION_UPLOADING_ACTION = "com.lanleza.taxi.OrderParsingService.FORCE_STOP_LOCATION_UPLOADING_ACTION";
    public static final String FORCE_RESTART_LOCATION_UPLOADING_ACTION = "com.lanleza.taxi.OrderParsingService.FORCE_RESTART_LOCATION_UPLOADING_ACTION";
    public static final String FORCE_STOP_PARSING_ORDERS_ACTION = "com.lanleza.taxi.OrderParsingService.FORCE_STOP_PARSING_ORDERS_ACTION";
    public static final String FORCE_STOP_MP3_INTENT_ACTION = "FORCE_STOP_MP3_INTENT_ACTION";
    public static final String NOTIFY_CHANGE_COUNT_ORDER = "NOTIFY_CHANGE_COUNT_ORDER";
    public static final String NOTIFY_NEW_DATA = "NOTIFY_NEW_DATA";
    public static final String NOTIFY_NEW_GPS_LOCATION_ACTION = "com.lanleza.taxi.OrderParsingService.NOTIFY_NEW_GPS_LOCATION";
    /** A signature permission of this app: receivers registered with it get these broadcasts from this app only. */
    public static final String BROADCAST_PERMISSION = "com.lanleza.taxi.permission.BROADCAST";

    /**
     * The missed-orders notification uses this id, which is distinct from FOREGROUND_ID, so
     * cancelling it leaves the foreground notification in place.
     */
    protected static final int ORDER_NOTIFY_ID = 1001;
    public static final String ORDERS_LOCK_TAG = "orders";
    enum NotifyStatus {
        NOTIFY_IN_BAR, NOTIFY_IN_ACTIVITY
    }

    /**
     * Wall-clock time of the last accepted offer; onBindOrRebind skips re-opening the active order
     * if a bind arrives within 1000 ms of it, and resets it to 0 otherwise.
     */
    private long notifyAcceptedOfferTimeStamp = 0;

    /**
     * Id of the persistent foreground notification posted by startForeground() and removed by
     * stopForeground(true).
     */
    private static final Integer FOREGROUND_ID = 1000;

    /**
     * NOTIFY_IN_BAR while no client is bound, so new orders go to the status bar;
     * NOTIFY_IN_ACTIVITY while bound, so only broadcasts are sent.
     */
    private NotifyStatus statusNotify = OrderParsingService.NotifyStatus.NOTIFY_IN_BAR;

    private NotificationManager mNotificationManager = null;
    private MediaPlayer mp3 = null;

    /**
     * Wait 0 ms, vibrate 200 ms, pause 250 ms, vibrate 300 ms; notifySound repeats it from index 0
     * for individual orders and plays it once otherwise.
     */
    long[] vibratePattern = { 0, 200, 250, 300 };

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private Vibrator vibrator;

    private BroadcastReceiver forceStopMp3 = null;
    private BroadcastReceiver forceStopParsing = null;

    /**
     * Created lazily in initializeObjects and not sent anywhere in this class.
     */
    private Intent countAllWaitOrders = null;

    /**
     * Guards start() so that only one ParserOrdersTask listener is attached at a time; stop()
     * clears it.
     */
    private boolean mTaskIsRunning = false;

    private NotificationCompat.Builder mNotificationBuilder = null;
    /**
     * Number of new orders counted while unbound; notifyStatusBar adds to it and onBindOrRebind
     * resets it to 0.
     */
    protected Integer numberMessages = 0;

    /* для сообщений */

    private ParserOrdersTask parserOrdersTask;

    /* таймер до подачи */

    ScheduledExecutorService scheduledExecutorService = null;
    /**
     * The order the countdown broadcasts refer to; set just before the executor starts and cleared
     * when the countdown is stopped by broadcast or on destroy.
     */
    Order orderForDeliveryTimer = null;
    /**
     * Runs once per second on the scheduled executor thread and broadcasts the seconds left before
     * pickup, which may become negative once the time is exceeded.
     */
    final Runnable countdownDeliveryTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // оставшееся время до подачи: отведённое время за вычетом 12.5% и уже прошедшего с момента принятия заявки
            int passedTimeFromTheAcceptanceOfTheOrderSeconds = (int)((System.currentTimeMillis() - orderForDeliveryTimer.accepting_timestamp) / 1000L);
            // Example: delivery_duration 800 and 100 s since acceptance give 800 - 100 - 100 =
            // 600; accepting_timestamp is in milliseconds and is converted to seconds first.
            int timeRemainingSeconds = (int)(orderForDeliveryTimer.delivery_duration - orderForDeliveryTimer.delivery_duration * 0.125 - passedTimeFromTheAcceptanceOfTheOrderSeconds);

            Intent countdownDeliveryTimerBroadcastIntent = new Intent(COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION);
            countdownDeliveryTimerBroadcastIntent.putExtra("timeRemainingSeconds", timeRemainingSeconds);
            sendBroadcast(countdownDeliveryTimerBroadcastIntent);
        }
    };
    public static final String COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION = "com.lanleza.taxi.OrderParsingService.COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION";
    public static final String STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION = "com.lanleza.taxi.OrderParsingService.STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION";

   /* для локации */
    static final long ACTIVE_MODE_GPS_FINE_INTERVAL_TIME = 1000;
    /**
     * The ACTIVE_MODE values are the ones passed to requestLocationUpdates: at most one fix per
     * second with no minimum distance.
     */
    static final float ACTIVE_MODE_GPS_FINE_INTERVAL_DISTANCE = (float)0.0;
    static final long ACTIVE_MODE_AGPS_FINE_INTERVAL_TIME = 1000;
    static final float ACTIVE_MODE_AGPS_FINE_INTERVAL_DISTANCE = (float)0.0;

    /**
     * Slower intervals for the PASSIVE mode.
     */
    static final long PASSIVE_MODE_GPS_FINE_INTERVAL_TIME = 60000;
    static final float PASSIVE_MODE_GPS_FINE_INTERVAL_DISTANCE = (float)0.0;
    static final long PASSIVE_MODE_AGPS_FINE_INTERVAL_TIME = 5000;
    static final float PASSIVE_MODE_AGPS_FINE_INTERVAL_DISTANCE = (float)0.0;

    /**
     * Set by startLocationUpdates and reloaded from preferences by every initializeObjects call;
     * the network listener reuses it when it restarts its own updates.
     */
    WorkMode mCurrentWorkMode = WorkMode.PASSIVE;

    LocationManager mLocationManager;

    /**
     * True while the upload loop is scheduled; every reschedule checks it, so clearing it ends the
     * loop after any request in flight.
     */
    boolean mIsRunningUpdateLocationOnServerTask = false;
    /**
     * Set when a new fix is accepted and cleared just before an upload, so the same fix is not
     * sent twice unless the upload fails.
     */
    boolean mIsUpdateLocation = false;
    Handler mUpdateLocationOnServerHandler;
    IQGpsUpdateCmd mApiGpsUpdate;

    /**
     * The last GPS fix and the last network fix, each with its time from
     * getLocationTimeByAndroidVersion; getLocationForUploading compares them to pick one.
     */
    Location mLastGPSLocation;
    /**
     * Nanoseconds since boot on API 17 and above, epoch milliseconds below it; it is only compared
     * against values from the same clock.
     */
    long mLastGPSLocationTime;
    Location mLastAGPSLocation;
    long mLastAGPSLocationTime;

    public static final int MS_IN_SECONDS = 1000;
    public static final int NANO_IN_MS = 1000000;

    /**
     * Accepts a work mode only when its ordinal is within WorkMode.values(); a missing extra
     * defaults to -1 and is ignored.
     */
    BroadcastReceiver mChangeLocationUpdatesWorkModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().contains(SWITCH_LOCATION_UPDATES_WORK_MODE_INTENT_ACTION)) {
                int workModeOrdinal = intent.getIntExtra(WORK_MODE_BROADCAST_INTENT_KEY, -1);
                WorkMode[] workModes = WorkMode.values();
                // Example: ordinal 1 stores ACTIVE, while 2 or -1 is dropped. The stored mode is
                // read back the next time initializeObjects runs.
                if (workModeOrdinal >= 0 && workModeOrdinal < workModes.length) {
                    WorkMode workMode = workModes[workModeOrdinal];
                    commitWorkModeInPref(workMode);
                }
            }
        }
    };

    /**
     * Accepts a fix, stores it as the latest GPS location, marks it for upload and broadcasts it
     * with NOTIFY_NEW_GPS_LOCATION_ACTION.
     */
    private LocationListener mLocationGPSListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(location!=null) {
                // Fixes with a zero latitude or a zero longitude are dropped.
                if(location.getLatitude()!=0 && location.getLongitude()!=0) {
                    // Fixes from the network provider are accepted here only when at least 15
                    // seconds have passed since the last accepted fix. Example on API 17+: 15 ×
                    // 1,000,000,000 ns; the product is computed as a long, so it does not
                    // overflow.
                    if(!location.getProvider().contains(LocationManager.NETWORK_PROVIDER)
                            || (getLocationTimeByAndroidVersion()-mLastGPSLocationTime>=secToMsOrNsByAndroidVersion()*15)) {
                        mLastGPSLocation = location;
                        mLastGPSLocationTime = getLocationTimeByAndroidVersion();
                        mIsUpdateLocation = true;

                        Intent nearestLocationBroadcastIntent = new Intent(NOTIFY_NEW_GPS_LOCATION_ACTION);
                        nearestLocationBroadcastIntent.putExtra("location", location);
                        OrderParsingService.this.sendBroadcast(nearestLocationBroadcastIntent);
                    }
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

    /**
     * Receives fixes that other apps requested through the passive provider.
     */
    private LocationListener mLocationPassiveListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only GPS-provider fixes pass this filter. Each is forwarded to the GPS listener when
            // at least 4 seconds have passed since the last accepted fix, which limits how often
            // the passive stream can feed it.
            if(!location.getProvider().contains(LocationManager.NETWORK_PROVIDER)
                    && location.getProvider().contains(LocationManager.GPS_PROVIDER)) {
                if(getLocationTimeByAndroidVersion()-mLastGPSLocationTime>=4*secToMsOrNsByAndroidVersion()) {
                    mLocationGPSListener.onLocationChanged(location);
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

    /**
     * Keeps network fixes that report an accuracy, stores them separately from GPS fixes and marks
     * them for upload.
     */
    private LocationListener mLocationAGPSListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(location!=null) {
                // getAccuracy is in metres, so only fixes with a radius under 350 m are kept.
                if (location.hasAccuracy() && location.getAccuracy() < 350) {
                    mLastAGPSLocation = location;
                    mLastAGPSLocationTime = getLocationTimeByAndroidVersion();
                    mIsUpdateLocation = true;
                } else {
                    // A fix with no accuracy or a poor one makes the listener re-register its
                    // network updates with the current work mode.
                    stopLocationUpdatesWithAGPSProvider();
                    startLocationUpdatesWithAGPSProvider(mCurrentWorkMode);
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

    /**
     * The order of these steps matters: the locks and receivers must exist before foreground,
     * location and parsing use them, and I_AM_READY is sent only when they do.
     */
    @Override
    public void onCreate() {
        initializeObjects();
        startForeground();
        startLocationUpdatesWithUploadingToServerTask(mCurrentWorkMode);
        sendBroadcast(new Intent(I_AM_READY_BROADCAST));

        // An order that is already active takes priority: order parsing is not started, and the
        // countdown is resumed for the first active order if it needs one.
        List<Order> list;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        list = Order.fetchAllActiveOrders(db, getApplicationContext());
        DatabaseManager.getInstance().closeDatabase();
        if (list.size() > 0) {
            if(isNeedRunningScheduledExecutorForCountdownDeliveryTimer(list.get(0))) {
                orderForDeliveryTimer = list.get(0);
                startScheduledExecutorForCountdownDeliveryTimer();
            }
        } else start();
    }

    /**
     * Called from onStartCommand. initializeObjects only creates what is still null, so repeated
     * starts add no locks or receivers, but they do reload mCurrentWorkMode.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        initializeObjects();
    }

    /**
     * A process-wide ParserOrdersTask created on first request; the service itself runs its own
     * parserOrdersTask field instead.
     */
    private static ParserOrdersTask instanceParserOrdersTask = null;
    public static ParserOrdersTask getInstance(Context context) {
        if (instanceParserOrdersTask == null) {
            instanceParserOrdersTask = new ParserOrdersTask(context);
        }
        return instanceParserOrdersTask;
    }

    /**
     * Builds the persistent notification whose tap opens IndexActivity in a new task, then
     * promotes the service to the foreground under FOREGROUND_ID.
     */
    protected void startForeground() {

        mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        mNotificationBuilder.setContentText("Эфир с заказами");
        mNotificationBuilder.setContentTitle("LanleZa Водитель");
        mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        mNotificationBuilder.setContentIntent(contentIntent);
        mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // A foreground service is less likely to be killed by the system while it polls orders and
        // tracks location.
        startForeground(FOREGROUND_ID, mNotificationBuilder.build());
    }

    /**
     * Creates each resource only when it is null, so calling it from both onCreate and onStart is
     * idempotent.
     */
    public void initializeObjects() {

        if (countAllWaitOrders == null)
            countAllWaitOrders = new Intent(NOTIFY_CHANGE_COUNT_ORDER);

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mp3 == null)
            mp3 = new MediaPlayer();

        // A partial wake lock keeps the CPU running with the screen off; it is acquired once and
        // released in onDestroy.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ORDERS_LOCK_TAG);
            wakeLock.acquire();
        }
        
        // The keyguard is disabled only below API 13, and re-enabled in onDestroy.
        if(keyguardLock == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

            KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext()
                    .getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = mKeyguardManager.newKeyguardLock(ORDERS_LOCK_TAG);
            keyguardLock.disableKeyguard();
        }

        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // High-performance Wi-Fi mode is available from API 12; older devices fall back to
            // WIFI_MODE_FULL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF, ORDERS_LOCK_TAG);
            } else {
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, ORDERS_LOCK_TAG);
            }
            wifiLock.acquire();
        }

        if (vibrator == null)
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Lets any component silence the order sound and vibration with
        // FORCE_STOP_MP3_INTENT_ACTION.
        if (forceStopMp3 == null) {
            forceStopMp3 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopNotifySound();
                }
            };
            IntentFilter intoFilter = new IntentFilter(FORCE_STOP_MP3_INTENT_ACTION);
            registerReceiver(forceStopMp3, intoFilter);
        }

        // One receiver handles five control actions and dispatches by matching the action string.
        if (forceStopParsing == null) {
            forceStopParsing = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // FORCE_STOP_PARSING uses the non-forced stop, so the task object is kept;
                    // RESTART re-registers every location listener with the current work mode.
                    if (intent!=null) {
                        if(intent.getAction().contains(FORCE_STOP_PARSING_ORDERS_ACTION)) {
                            stop();
                        } else if(intent.getAction().contains(FORCE_STOP_LOCATION_UPLOADING_ACTION)) {
                            stopUpdateLocationOnServerTask();
                        } else if(intent.getAction().contains(FORCE_START_LOCATION_UPLOADING_ACTION)) {
                            startUpdateLocationOnServerTask();
                        } else if(intent.getAction().contains(STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION)) {
                            stopScheduledExecutorForCountdownDeliveryTimer();
                            orderForDeliveryTimer = null;
                        } else if(intent.getAction().contains(FORCE_RESTART_LOCATION_UPLOADING_ACTION)) {
                            stopLocationUpdates();
                            startLocationUpdates(mCurrentWorkMode);
                        }
                    }
                }
            };
            IntentFilter intoFilter = new IntentFilter();
            intoFilter.addAction(FORCE_STOP_PARSING_ORDERS_ACTION);
            intoFilter.addAction(FORCE_STOP_LOCATION_UPLOADING_ACTION);
            intoFilter.addAction(FORCE_START_LOCATION_UPLOADING_ACTION);
            intoFilter.addAction(FORCE_RESTART_LOCATION_UPLOADING_ACTION);
            intoFilter.addAction(STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION);
            registerReceiver(forceStopParsing, intoFilter);
        }

        // Created here so that sendNotify and sendNotifyForReBinding find a task even before
        // start() runs; start() replaces it with a new one.
        if (parserOrdersTask == null) {
            parserOrdersTask =  new ParserOrdersTask(getApplicationContext());
        }
        if(mLocationManager==null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        }

        // Reapplies the work mode that the switch receiver last stored, defaulting to PASSIVE.
        mCurrentWorkMode = getWorkModeFromPref();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed for memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean mStartCompatibility = false;
         if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR) {
             // An application that targets API version 4 or lower will
             // get backward compatible behavior by default.
             mStartCompatibility = true;
         }

        onStart(intent, startId);
        return mStartCompatibility ? START_STICKY_COMPATIBILITY : START_STICKY;
    }

    /**
     * Binding also resets the missed-order counter and may open the active order screen, through
     * onBindOrRebind. Each call returns a new stub that forwards to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        onBindOrRebind(intent);
        return new OrderParsingBinder.Stub() {
                @Override
                public void stopParsing() throws RemoteException {
                    stop();
                }

                @Override
                public void startParsing() throws RemoteException {
                    start();
                }

                // true re-posts the foreground notification; false calls stopForeground(true),
                // which also removes it.
                @Override
                public void changePriority(boolean high) throws RemoteException {
                    if (high)
                        startForeground();
                    else
                        stopForeground(true);
                }

                @Override
                public void stopNotifySound() throws RemoteException {
                    OrderParsingService.this.stopNotifySound();
                }
            };
    }

    @Override
    public void onRebind(Intent intent) {
        onBindOrRebind(intent);
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind on later binds, so onBindOrRebind runs every
     * time a client attaches.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        statusNotify = OrderParsingService.NotifyStatus.NOTIFY_IN_BAR;
        return true;
    }

    /**
     * Clears the missed-order notification, makes sure the upload loop runs, and then either
     * resumes the active order or restarts parsing and resends the last state to the new client.
     */
    public void onBindOrRebind(Intent intent) {
        numberMessages = 0;
        mNotificationManager.cancel(ORDER_NOTIFY_ID);
        statusNotify = OrderParsingService.NotifyStatus.NOTIFY_IN_ACTIVITY;

        // Works as a guard: an upload loop stopped by FORCE_STOP_LOCATION_UPLOADING is restarted
        // whenever a client binds again.
        if(!mIsRunningUpdateLocationOnServerTask) startUpdateLocationOnServerTask();

        // Within one second of notifyAcceptedOffer, the active order screen has already been
        // opened, so this bind returns early instead of opening it twice.
        if (System.currentTimeMillis()-notifyAcceptedOfferTimeStamp<1000) {
            return;
        } else notifyAcceptedOfferTimeStamp = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        List<Order> list = Order.fetchAllActiveOrders(db, getApplicationContext());
        DatabaseManager.getInstance().closeDatabase();
        // The countdown is stopped when it runs for no order or for another order, then started
        // when none is running and isNeed... approves this order.
        if (list.size() > 0) {
            Order order = list.get(0);
            ClientInfo clientInfo = order.getClient();
            goToActiveOrder(order, clientInfo);

            // проверяем запущен или нет механизм для вывода интерфейса таймера до времени подачи,
            // если да, то для какой заявки он был запущен
            if(scheduledExecutorService!=null
                    && (orderForDeliveryTimer==null
                        || order.getId()!=orderForDeliveryTimer.getId()
                    )
                ) {
                stopScheduledExecutorForCountdownDeliveryTimer();
            }
            // проверяем, запущен или нет механизм для вывода интерфейса таймера до времени подачи,
            // если нет и необходимо то запускаем
            if(scheduledExecutorService==null
                    && isNeedRunningScheduledExecutorForCountdownDeliveryTimer(order)) {
                orderForDeliveryTimer = order;
                startScheduledExecutorForCountdownDeliveryTimer();
            }
        } else {
            // start() does nothing if parsing already runs; sendNotifyForReBinding then gives the
            // bound client either the stored orders or the last error.
            start();
            sendNotifyForReBinding();
        }
    }

    /**
     * Tears down in dependency order: timers and location first, then the parser, locks,
     * notifications, receivers and finally the media player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScheduledExecutorForCountdownDeliveryTimer();
        orderForDeliveryTimer = null;

        stopLocationUpdatesWithUploadingToServerTask();

        stop(true);

        // Each lock is released at most once, because its field is nulled after release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if(keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancel(ORDER_NOTIFY_ID);
            mNotificationManager = null;
        }

        // Unregistering throws if the receiver is not registered, so the exception is swallowed
        // and the field is cleared regardless.
        if (forceStopMp3 != null) {
            try {
                unregisterReceiver(forceStopMp3);
            } catch (Exception e) {
            } finally {
                forceStopMp3 = null;
            }
        }

        if (forceStopParsing != null) {
            try {
                unregisterReceiver(forceStopParsing);
            } catch (Exception e) {
            } finally {
                forceStopParsing = null;
            }
        }

        stopNotifySound();

        if (mp3 != null) {
            mp3.release();
            mp3 = null;
        }
        stopForeground(true);
    }

    /**
     * synchronized together with stop(boolean), so the running flag and the task swap cannot
     * interleave.
     */
    public synchronized void start() {

        // A second call while parsing runs is ignored, which keeps one listener and one task.
        if(!mTaskIsRunning){

            mTaskIsRunning = true;

            // Any previous task is stopped forcibly before a fresh ParserOrdersTask replaces it.
            if(parserOrdersTask!=null) {
                parserOrdersTask.stopTask(true);
            }
            parserOrdersTask = new ParserOrdersTask(getApplicationContext());

            // Each callback turns a parser event into broadcasts for the UI, a sound, or a change
            // in the service's own state.
            parserOrdersTask.startTask(new OnListenerParserOrders() {
                @Override
                public void notifyNewOrders(ParserOrdersTask sender, ArrayList<Order> orders) {
                    sendNotifySuccess();
                    notifySound(Boolean.FALSE);
                    // While unbound, new orders update the missed-order notification; while bound,
                    // the broadcast from sendNotifySuccess alone reaches the UI.
                    if (statusNotify == OrderParsingService.NotifyStatus.NOTIFY_IN_BAR)
                        notifyStatusBar(orders.size());
                    else if (statusNotify == OrderParsingService.NotifyStatus.NOTIFY_IN_ACTIVITY) {
                    }
                }

                // Tells open dialogs, through FORCE_CLOSE_MODAL_INTENT_ACTION, which order ids are
                // gone, then resends the current list.
                @Override
                public void didNotifyDeActivateOrders(ParserOrdersTask sender, int[] deactivateOrdersId, ArrayList<Order> deactivateOrders) {
                    Intent deactivateIntendNotify = new Intent("FORCE_CLOSE_MODAL_INTENT_ACTION");
                    deactivateIntendNotify.putExtra("deactivateOrdersId", deactivateOrdersId);
                    sendBroadcast(deactivateIntendNotify);
                    sendNotifySuccess();
                }

                @Override
                public void willNotifyDeActivateOrders(ParserOrdersTask sender, int[] deactivateOrdersId, ArrayList<Order> deactivateOrders) {
                    sendNotifySuccess();
                }

                @Override
                public void notifyChangeOrders(ParserOrdersTask sender, HashMap<Integer, Order> changed_orders) {
                    sendNotifySuccess();
                }

                // A personal offer plays the looping sound and continuous vibration until
                // stopNotifySound, and is broadcast with the order attached.
                @Override
                public void notifyIndividualOrder(ParserOrdersTask sender, Order order) {
                    Intent activateIntendNotify = new Intent("com.lanleza.receivers.NotifyCancelOrdersReceiver.NotifyIndividualOrderReceiver");
                    activateIntendNotify.putExtra("order", order);
                    notifySound(Boolean.TRUE);
                    sendBroadcast(activateIntendNotify);
                }

                @Override
                public void notifyChangeIndividualOrder(ParserOrdersTask parserOrdersTask, Order order) {
                    Intent updateDataModalWindowIntent = new Intent("UPDATE_DATA_MODAL_INTENT_ACTION");
                    updateDataModalWindowIntent.putExtra("order", order);
                    sendBroadcast(updateDataModalWindowIntent);
                }

                // When the driver's offer is accepted, the order is saved and opened, parsing is
                // stopped with force, and the countdown starts if the order needs it.
                @Override
                public void notifyAcceptedOffer(ParserOrdersTask sender, ParseOrders parseOrders) {
                    Order order = parseOrders.accepted.order;
                    ClientInfo clientInfo = parseOrders.accepted.client;

                    // Recorded before the screen is opened, so that a bind triggered by that
                    // screen hits the one-second guard in onBindOrRebind.
                    notifyAcceptedOfferTimeStamp = System.currentTimeMillis();

                    NotifyActiveOrderDialog.saveOrderInstanceInSQLStorage(order, clientInfo, order.status);
                    goToActiveOrder(order, clientInfo);
                    notifySound(false);
                    sendNotifySuccess();

                    // A forced stop also drops parserOrdersTask, so no further order events arrive
                    // while this order is active.
                    stop(true);
                    if(isNeedRunningScheduledExecutorForCountdownDeliveryTimer(order)) {
                        orderForDeliveryTimer = order;
                        startScheduledExecutorForCountdownDeliveryTimer();
                    }
                }

                // Every error code, -1 included, is forwarded unchanged to sendNotify.
                @Override
                public void errorParsingTask(LongTaskAbstract sender, int code, String message) {
                    if (code == -1) {
                        sendNotify(code, message);
                    } else {
                        sendNotify(code, message);
                    }
                }

                @Override
                public void notifySuccessAfterErrorConnection(LongTaskAbstract sender) {
                    sendNotifySuccess();
                }
            });
        }
    }

    /**
     * Persists the order and opens NotifyActiveOrderDialog when its status contains "accepted",
     * and ProfileOrder otherwise.
     */
    void goToActiveOrder(Order order, ClientInfo clientInfo) {

        NotifyActiveOrderDialog.saveOrderInstanceInSQLStorage(order, clientInfo, order.status);

        Intent activeOrder;

        if (order.status.contains("accepted")) {
            activeOrder = new Intent(getBaseContext(), NotifyActiveOrderDialog.class);
            activeOrder.putExtra("order", order);
            activeOrder.putExtra("clientInfo", clientInfo);
        } else {
            activeOrder = new Intent(getBaseContext(), ProfileOrder.class);
            activeOrder.putExtra("orderInfo", order);
            activeOrder.putExtra("clientInfo", clientInfo);
        }
        // The countdown measures from accepting_timestamp, so an unset value (0 or less) is set to
        // now and saved before the timer can read it.
        if(order.accepting_timestamp<=0) {
            order.accepting_timestamp = System.currentTimeMillis();
            order.saveWithAutoDatabase();
        }

        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
        // screen if it is already on top.
        activeOrder.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activeOrder.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activeOrder);

    }

    /**
     * Returns false when the order has no delivery data, and true otherwise unless a Session
     * stored under the order id says the driver is no longer moving to the client or waiting.
     */
    boolean isNeedRunningScheduledExecutorForCountdownDeliveryTimer(Order order) {
        boolean result = true;
        if(!order.isHasDeliveryData()) {
            result = false;
        } else {
            Session s;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            s = (Session) Session.find(Session.class, db, String.valueOf(order.getId()));
            DatabaseManager.getInstance().closeDatabase();

            // With no saved session the result stays true, so a freshly accepted order with
            // delivery data always gets a countdown.
            if (s!=null) result = s.isMovingToClientOrWaiting();
        }
        return result;
    }

    /**
     * Stopping first ensures that only one executor ticks at a time.
     */
    void startScheduledExecutorForCountdownDeliveryTimer() {
        stopScheduledExecutorForCountdownDeliveryTimer();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes after one second and the next ones every second, on the executor's
        // single thread.
        scheduledExecutorService.scheduleAtFixedRate(countdownDeliveryTimerRunnable, 1, 1, TimeUnit.SECONDS);
    }

    void stopScheduledExecutorForCountdownDeliveryTimer() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    /**
     * A non-forced stop keeps parserOrdersTask, so later sendNotify calls can still read its
     * storage.
     */
    public void stop() {
        stop(false);
    }

    /**
     * Clears the running flag so that start() can run again; force also discards the task object.
     */
    public synchronized void stop(boolean force) {

            mTaskIsRunning = false;

            if(parserOrdersTask!=null){
                parserOrdersTask.stopTask(force);
                if (force) parserOrdersTask = null;
            }
    }

    /**
     * Stops any current sound first, because the MediaPlayer must be back in its idle state before
     * setDataSource can take a new source.
     */
    public void notifySound(boolean isIndividualOrder) {
        try {
            if (mp3 != null)    stopNotifySound();
            try {
                // Repeat index 0 loops the pattern for individual orders until vibrator.cancel();
                // -1 plays it once.
                vibrator.vibrate(vibratePattern, isIndividualOrder ? 0 : -1);
            } catch (Exception eSound) {
                eSound.printStackTrace();
            }

            // Individual orders use a bundled raw sound; other orders use the ringtone that
            // IQRingtoneCenter returns for this context.
            Uri ringtoneUri;
            if (isIndividualOrder)
                ringtoneUri = IQRingtoneCenter.getUrlFromRawResource(R.raw.notify_individual_order);
            else
                ringtoneUri = IQRingtoneCenter.getRingtoneUri(getBaseContext());

            if (ringtoneUri!=null) {
                mp3.setDataSource(getBaseContext(), ringtoneUri);
                AudioManager myAudioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

                int volume = myAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                // The sound plays only when the notification stream volume is not zero, though the
                // vibration above has already started.
                if(volume!=0) {
                    mp3.setVolume(1.0f, 1.0f);
                    mp3.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mp3.setLooping(isIndividualOrder);
                    mp3.prepare();
                    mp3.start();
                }
            }
        }
        catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels vibration and stops playback, then reset() puts the player back in its idle state so
     * notifySound can reuse it.
     */
    public void stopNotifySound() {
        try {
            vibrator.cancel();
        } catch (Exception e) {}
        // mp3 is null only after onDestroy released it.
        if (mp3 != null) {
            if (mp3.isPlaying())
                mp3.stop();
            try {
                mp3.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts NOTIFY_NEW_DATA with the code and message; receivers must check the code, because
     * "data" is a parcelable order list for 0 and a String otherwise.
     */
    public void sendNotify(int code, String message) {
        Intent intentBroadCast = new Intent(NOTIFY_NEW_DATA);
        // An empty stored list on success also silences any sound still playing.
        if (code == 0) {
            ArrayList<Order> arrayListOrders = parserOrdersTask.getStorage();
            if (arrayListOrders.size() == 0)
                stopNotifySound();
            intentBroadCast.putParcelableArrayListExtra("data", arrayListOrders);
        } else {
            // For error codes, "data" holds the String "[]" instead of a list.
            intentBroadCast.putExtra("data", "[]");
        }
        intentBroadCast.putExtra("code", code);
        intentBroadCast.putExtra("message", message);
        sendBroadcast(intentBroadCast);
    }

    private void sendNotifySuccess() {
        sendNotify(0, "Success");
    }

    /**
     * Replays either the task's last error or a success with the current list, so a client that
     * just bound sees the same state as before.
     */
    private void sendNotifyForReBinding() {

        if (parserOrdersTask.isErrorState())
            sendNotify(parserOrdersTask.getLastErrorCode(), parserOrdersTask.getLastErrorMessage());
        else
            sendNotifySuccess();
    }

    /**
     * Example: batches of 2 and then 3 orders while unbound show a count of 5, until a bind resets
     * numberMessages.
     */
    public void notifyStatusBar(int addOrders) {
        Intent intent = new Intent(this, IndexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Reuses ORDER_NOTIFY_ID, so each call replaces the previous missed-order notification
        // instead of stacking a new one.
        numberMessages = numberMessages + addOrders;
        IQRingtoneCenter.getRingtoneUri(getBaseContext());

        NotificationCompat.Builder nb = new NotificationCompat.Builder(getBaseContext())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("Поступил новый заказ")
                .setContentText(String.format("Вы пропустили %d %s", numberMessages, convertWord(numberMessages)))
                .setContentTitle("LanleZa Work - Водитель")
                .setWhen(System.currentTimeMillis())
                .setLights(0xFFFF3D0D, 100, 3000)
                .setNumber(numberMessages)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, intent, 0));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(ORDER_NOTIFY_ID, nb.build());
    }




    /**
     * Returns one of the three given noun forms, as chosen by TaxometerService.declensionOfNouns
     * for number.
     */
    protected String convertWord(int number) {
        return TaxometerService.declensionOfNouns(number, "заказ", "заказа", "заказов");
    }

    /**
     * Sends the mode as an ordinal; the service's receiver validates it and stores it in
     * preferences.
     */
    public static void sendSwitchLocationUpdatesWorkModeBroadcast(Context context, WorkMode workMode) {
        Intent switchLocationUpdatesWorkMode = new Intent(SWITCH_LOCATION_UPDATES_WORK_MODE_INTENT_ACTION);
        switchLocationUpdatesWorkMode.putExtra(WORK_MODE_BROADCAST_INTENT_KEY, workMode.ordinal());
        context.sendBroadcast(switchLocationUpdatesWorkMode);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    boolean commitWorkModeInPref(WorkMode workMode) {
        SharedPreferences sp = getApplicationContext().getSharedPreferences(GPS_SERVICE_SHARED_PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(WORK_MODE_BROADCAST_INTENT_KEY, workMode.ordinal());
        return editor.commit();
    }

    /**
     * Falls back to PASSIVE when nothing has been stored; the stored value is used directly as an
     * index into WorkMode.values().
     */
    WorkMode getWorkModeFromPref() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences(GPS_SERVICE_SHARED_PREF_NAME, MODE_PRIVATE);
        return WorkMode.values()[sp.getInt(WORK_MODE_BROADCAST_INTENT_KEY, WorkMode.PASSIVE.ordinal())];
    }

    /**
     * Starts the upload loop, registers the work mode receiver and starts the three location
     * listeners; stopLocationUpdatesWithUploadingToServerTask undoes the same three steps.
     */
    void startLocationUpdatesWithUploadingToServerTask(WorkMode workMode) {
        startUpdateLocationOnServerTask();
        registerReceiver(mChangeLocationUpdatesWorkModeReceiver, new IntentFilter(SWITCH_LOCATION_UPDATES_WORK_MODE_INTENT_ACTION));
        startLocationUpdates(workMode);
    }

    void stopLocationUpdatesWithUploadingToServerTask() {
        stopUpdateLocationOnServerTask();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is ignored.
        try {
            unregisterReceiver(mChangeLocationUpdatesWorkModeReceiver);
        } catch (Exception e) {}
        stopLocationUpdates();
    }

    void changeLocationUpdates(WorkMode workMode) {
    }

    /**
     * Records workMode as the current mode after both providers are registered.
     */
    void startLocationUpdates(WorkMode workMode) {
        startLocationUpdatesWithGPSProvider(workMode);
        startLocationUpdatesWithAGPSProvider(workMode);
        mCurrentWorkMode = workMode;
    }

    void stopLocationUpdates() {
        stopLocationUpdatesWithGPSProvider();
        stopLocationUpdatesWithAGPSProvider();
    }

    /**
     * The GPS and passive providers are both requested with the ACTIVE_MODE interval and distance.
     */
    void startLocationUpdatesWithGPSProvider(WorkMode workMode) {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ACTIVE_MODE_GPS_FINE_INTERVAL_TIME, ACTIVE_MODE_GPS_FINE_INTERVAL_DISTANCE, mLocationGPSListener);
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, ACTIVE_MODE_GPS_FINE_INTERVAL_TIME, ACTIVE_MODE_GPS_FINE_INTERVAL_DISTANCE, mLocationPassiveListener);
    }

    void stopLocationUpdatesWithGPSProvider() {
        mLocationManager.removeUpdates(mLocationGPSListener);
        mLocationManager.removeUpdates(mLocationPassiveListener);
    }

    /**
     * Network-provider fixes feed mLocationAGPSListener, which restarts this request itself on an
     * inaccurate fix.
     */
    void startLocationUpdatesWithAGPSProvider(WorkMode workMode) {
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ACTIVE_MODE_AGPS_FINE_INTERVAL_TIME, ACTIVE_MODE_AGPS_FINE_INTERVAL_DISTANCE, mLocationAGPSListener);
    }

    void stopLocationUpdatesWithAGPSProvider() {
        mLocationManager.removeUpdates(mLocationAGPSListener);
    }

    /**
     * The Handler binds to the looper of the calling thread, so the upload runnable and its
     * reschedules run there; the flag prevents a second loop.
     */
    public void startUpdateLocationOnServerTask() {
        if(!mIsRunningUpdateLocationOnServerTask) {
            mIsRunningUpdateLocationOnServerTask = true;
            mApiGpsUpdate = new IQGpsUpdateCmd(getApplicationContext());
            mApiGpsUpdate.setConnectTimeout(10000);
            mApiGpsUpdate.setReadTimeout(15000);
            // Connect and read timeouts of 10 s and 15 s bound how long one upload can delay the
            // next five-second cycle.
            mUpdateLocationOnServerHandler = new Handler();
            mUpdateLocationOnServerHandler.post(mUpdateLocationOnServerRunnable);
        }
    }

    /**
     * Clearing the flag first makes any callback still in flight skip rescheduling, before the
     * command and Handler are dropped.
     */
    public void stopUpdateLocationOnServerTask() {
        mIsRunningUpdateLocationOnServerTask = false;

        if(mApiGpsUpdate!=null) {
            mApiGpsUpdate.close();
            mApiGpsUpdate = null;
        }

        if (mUpdateLocationOnServerHandler!=null) {
            mUpdateLocationOnServerHandler.removeCallbacks(mUpdateLocationOnServerRunnable);
            mUpdateLocationOnServerHandler = null;
        }
    }

    /**
     * One cycle of the loop: with no new fix it polls again in 2.5 s; otherwise it saves the
     * coordinates to the stored AuthInfo, uploads, and schedules the next cycle 5 s after the
     * reply.
     */
    private final Runnable mUpdateLocationOnServerRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns null when nothing new was accepted since the last upload.
            Location loc = getLocationForUploading();
            if (loc == null) {
                if (mIsRunningUpdateLocationOnServerTask) {
                    mUpdateLocationOnServerHandler.postDelayed(mUpdateLocationOnServerRunnable, 2500);
                }
            } else {
                // The coordinates are saved locally even when the loop has been stopped, before
                // the running check.
                AuthInfo info = User.get(getApplicationContext());
                info.latitude = loc.getLatitude();
                info.longitude = loc.getLongitude();
                info.save(getApplicationContext());
                if (mIsRunningUpdateLocationOnServerTask) {
                    // Cleared before the request; errorResult sets it again, so the same fix is
                    // retried on the next cycle.
                    mIsUpdateLocation = false;
                    mApiGpsUpdate.update(
                            loc,
                            new IQWebServiceProtocol() {
                        @Override
                        public void successResult(IQWebService sender, EntityObject result) {

                            if (mIsRunningUpdateLocationOnServerTask) {
                                mUpdateLocationOnServerHandler.postDelayed(mUpdateLocationOnServerRunnable, 5000);
                            }
                        }

                        @Override
                        public void errorResult(IQWebService sender, int code,
                                                String message) {
                            // Either reply reschedules only while the loop is still running, which
                            // also keeps the nulled Handler from being used after
                            // stopUpdateLocationOnServerTask.
                            mIsUpdateLocation = true;
                            if (mIsRunningUpdateLocationOnServerTask) {
                                mUpdateLocationOnServerHandler.postDelayed(mUpdateLocationOnServerRunnable, 5000);
                            }
                        }

                    });
                }
            }
        }
    };

    /**
     * Prefers the GPS fix and uses a network fix only when it is the only one or is clearly newer.
     */
    Location getLocationForUploading() {
        if(!mIsUpdateLocation) return null;
        if (mLastGPSLocation!=null || mLastAGPSLocation!=null) {
            if (mLastGPSLocation!=null && mLastAGPSLocation==null) {
                return mLastGPSLocation;
            } else if (mLastGPSLocation==null) {
                return mLastAGPSLocation;
            } else {
                // Example on the millisecond clock: GPS at 100,000 and network at 120,000 differ
                // by 20,000 ≥ 15,000, so the network fix is sent; at 110,000 the GPS fix is sent.
                boolean isSentAGpsLoc = false;
                if(mLastAGPSLocationTime-mLastGPSLocationTime>=15*secToMsOrNsByAndroidVersion()) {
                    isSentAGpsLoc = true;
                } else {
                    isSentAGpsLoc = false;
                }
                return isSentAGpsLoc ? mLastAGPSLocation : mLastGPSLocation;
            }
        } else return null;
    }

    /**
     * elapsedRealtimeNanos exists from API 17; below that, wall-clock milliseconds are used, and
     * secToMsOrNsByAndroidVersion must scale durations to match.
     */
    final static long getLocationTimeByAndroidVersion() {
        return Build.VERSION.SDK_INT >= 17 ? SystemClock.elapsedRealtimeNanos() : System.currentTimeMillis();
    }

    /**
     * Returns 1,000,000,000 on API 17+ and 1000 below, the length of one second in the units of
     * getLocationTimeByAndroidVersion.
     */
    final static long secToMsOrNsByAndroidVersion() {
        return Build.VERSION.SDK_INT >= 17 ? MS_IN_SECONDS*NANO_IN_MS : MS_IN_SECONDS;
    }
}
