/*
 * Shows the running taximeter for the order passed in the intent: the price, the distance and time
 * inside and outside the city, the speed, and a map with a marker, a following camera and the
 * route drawn so far. onCreate builds the views and polls the map fragment until the map is ready.
 * onStart starts TaxometerService if it is not running, binds to it and registers for its
 * broadcasts. onServiceConnected and the broadcast callbacks then fill the UI from the service's
 * session and stored points. Finishing goes through finishTaxometrDlg, which applies the tariff's
 * blocking rules and asks for confirmation. finishTaxometr then asks the service to mark the
 * session done and returns the total price as the activity result. mBound and mService guard every
 * access to the service, and two dialog flags are kept across recreation through the saved
 * instance state.
 */
package com.lanleza.taximeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.entity.TaxometerConfig;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.entity.taximeter.StateMessage;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.google.api.models.Country;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.dialog.PlacesListForNavigation;
import com.lanleza.taxi.R;
import com.lanleza.taxi.ServiceTools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 *	Activity показывающая учет параметров такски по Тарифу.
 *	Requires:
 *	- order (parcel Order.class)
 *
 */
public class TaxometerActivity extends FragmentActivity implements View.OnClickListener {

    // Debug properties
    public static final boolean DEBUG_LVL1 = false;
    public static final boolean DEBUG_LVL2 = false;

    /**
     * Used both for the first camera move in setupMap and on every updateCamera call, so each
     * location update resets the zoom to this level.
     */
    static final float DEFAULT_CAMERA_ZOOM = 18f;

    // disables automatic camera zoom and bearing updates
    static final boolean DISABLE_AUTO_ZOOMING_AND_BEARING_CAMERA = false;

    /**
     * Read from the "order" intent extra in onCreate, which throws when it is absent, so later
     * code dereferences it without null checks. It is also forwarded to the service intent and
     * used to look up the tariff.
     */
    Order order;

    // pending retries of setupMap while the map is not ready yet
    Handler handlerWaitInitMap = new Handler();
    /**
     * The counter is never reset. Trace: the first failed attempt posts a retry, and retries run
     * while the counter reads 0 to 24, which is 25 retries. After the 25th also fails, the next
     * run sees 25, and didLoad runs without a map after at least 26 × 50 ms of waiting.
     */
    static final int MAX_CALLING_SETUP_MAP = 25;
    int callingSetupMapCounter = 0;

    // Labels UI
    TextView statusTV, priceFirstFract, priceSecondFract,
    insideDuration, insideDistance, outsideDuration, outsideDistance, speed,
    debugInsideDuration, debugInsideDistance, debugInsideDurationSlowly, debugInsideDistanceSlowly,
    debugOutsideDuration, debugOutsideDistance, debugOutsideDurationSlowly, debugOutsideDistanceSlowly,
    debugStandBeforeMoving, debugStand;

    TextView tvPromoCodeDetails;

    // Buttons UI
    Button mFinishTaximeter, mOnOrderActivity, mOnNavigatorApplication;

    // Map UI
    GoogleMap googleMap = null;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. mBound becomes true only
     * after the connection has been handled. mBindCalled records that bindService was issued, so
     * onStop unbinds exactly once per onStart.
     */
    TaxometerService mService = null;
    boolean mBound = false;
    private boolean mBindCalled = false;

    /**
     * Created on the first location, then only moved.
     */
    Marker marker = null;

    /**
     * Created lazily by the append methods. removeRoutePolyline deletes it from the map and nulls
     * it, so the next append starts a new, empty line.
     */
    Polyline routePolyline = null;

    /**
     * Set while the finish confirmation dialog shows the price without the fix price override.
     */
    boolean ignoreOverridingOnFixPrice;

    /**
     * Set while the finish confirmation dialog is shown, so that it is shown again after the activity is recreated.
     */
    boolean isFinishingDlgProcess;

    /**
     * The finish confirmation dialog has to be shown again once the service is bound.
     */
    boolean showFinishingDlgOnBind;

    /**
     * Registered in onStart and unregistered in onStop, so the UI is driven by the service only
     * while the activity is visible.
     */
    AbstractTaximeterServiceBroadcast mBroadcastService = new AbstractTaximeterServiceBroadcast() {
        @Override
        public void onReceiveSession(Session session) {
            // Broadcasts can arrive after onStart but before the bind completes. They are dropped
            // then, and onServiceConnected redraws from the current session instead.
            if (mBound)
                updateUIBySession(session);
        }

        @Override
        public void onReceiveLocation(Location location, StateMessage stateMessage) {
            // isBinding also checks that the session is non-null, which the session.isInWay() call
            // below depends on.
            if (isBinding()) {

                Session session = mService.getSession();

                if (location.hasSpeed())
                    setSpeedLabel(location.getSpeed());

                if (googleMap != null) {
                    // The route only grows while the session is in the in-way state. The marker
                    // and camera follow every fix.
                    if (session.isInWay())
                        appendLocationToRoutePolyline(location);

                    updateMarkerPosition(location);

                    if (DISABLE_AUTO_ZOOMING_AND_BEARING_CAMERA == false)
                        updateCamera(location);
                }

                updateUIByStateMessage(stateMessage);
            }
        }

        @Override
        public void notifyOpenTaxometerForOrderFixedTariff() {

        }

        @Override
        public void notifyAutoArriveEvent() {

        }

        // After the service resets its session, the old route is wiped from the map. Later fixes
        // start a new polyline.
        @Override
        public void sessionDidReset() {
            // удалить следы линии (если в ней были отрисованы сегменты линии)
            if (mBound && googleMap != null)
                removeRoutePolyline();
        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the service returns its LocalBinder within the same
            // process.
            TaxometerService.LocalBinder binder = (TaxometerService.LocalBinder) service;
            mService = binder.getService();

            Session session = mService.getSession();
            // With no session, the UI is left untouched, but mBound still becomes true below.
            if (session != null) {

                // setup view round running session data
                updateUIBySession(session);

                if (session.isDone()) {
                    Toast.makeText(getApplicationContext(), "Сессия на этом заказе завершена", Toast.LENGTH_LONG).show();
                }

                // setup map round latest location from bundle storage
                updateUIByStateMessage(mService.getStateMessage());
                // The map callback from setupMap may have run while mService was still null, and
                // then it drew nothing. Both that callback and this connection call attachMapData,
                // so whichever comes second draws the stored points.
                attachMapData();

                // A finish dialog that was open before recreation is reopened only here, because
                // finishTaxometrDlg needs the service's session.
                if (showFinishingDlgOnBind) {
                    showFinishingDlgOnBind = false;
                    finishTaxometrDlg(); // refresh dialog
                }
            }

            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service's connection is lost, not on unbindService. Clearing
            // mBound stops the broadcast handlers from touching the service.
            mService = null;
            mBound = false;
        }
    };

    // setup UI
    // ================

    void setupAllUI() {
        setupLabels();
        setupButtons();
        setupDebugLabels();
    }

    /**
     * Looks up the fixed labels and applies the app fonts. It must run after setContentView, or
     * every lookup returns null.
     */
    void setupLabels() {
        statusTV = (TextView) findViewById(R.id.status);
        priceFirstFract = (TextView) findViewById(R.id.priceFirstFract);
        priceSecondFract = (TextView) findViewById(R.id.priceSecondFract);

        insideDuration = (TextView) findViewById(R.id.insideDuration);
        insideDistance = (TextView) findViewById(R.id.insideDistance);

        outsideDuration = (TextView) findViewById(R.id.outsideDuration);
        outsideDistance = (TextView) findViewById(R.id.outsideDistance);

        speed = (TextView) findViewById(R.id.speed);

        tvPromoCodeDetails = (TextView) findViewById(R.id.tvPromotionalCodeDetails);

		/* hide the fractional part for currencies without decimals */
        if (!Country.getCountryBySharedPref(this).currency.isDecimal)
            priceSecondFract.setVisibility(View.GONE);

        changeTypeface(new TextView[]{statusTV}, AbstractApplication.Fonts.ROBOTO_LIGHT);
        changeTypeface(new TextView[]{priceFirstFract, priceSecondFract}, AbstractApplication.Fonts.ROBOTO_BOLD);

        changeTypeface(new int[]{R.id.insideCityLabel, R.id.outsideCityLabel}, AbstractApplication.Fonts.ROBOTO_LIGHT);
        changeTypeface(new TextView[]{insideDuration, insideDistance, outsideDuration, outsideDistance, speed}, AbstractApplication.Fonts.DS_CRYSTAL);

    }

    void setupButtons() {

        mFinishTaximeter = (Button) findViewById(R.id.finishTaximeter);
        mOnOrderActivity = (Button) findViewById(R.id.onOrderActivity);
        mOnNavigatorApplication = (Button) findViewById(R.id.onNavigatorApp);

        mFinishTaximeter.setOnClickListener(this);
        mOnOrderActivity.setOnClickListener(this);
        mOnNavigatorApplication.setOnClickListener(this);

        changeTypeface(new TextView[]{mFinishTaximeter, mOnOrderActivity, mOnNavigatorApplication}, AbstractApplication.Fonts.ROBOTO_LIGHT);
    }

    /**
     * The debug labels are always looked up and styled, even when they are hidden below, because
     * updateUIBySession writes to debugStand regardless.
     */
    void setupDebugLabels() {

        debugInsideDuration = (TextView) findViewById(R.id.debugInsideDuration);
        debugInsideDistance = (TextView) findViewById(R.id.debugInsideDistance);

        debugInsideDurationSlowly = (TextView) findViewById(R.id.debugInsideDurationSlowly);
        debugInsideDistanceSlowly = (TextView) findViewById(R.id.debugInsideDistanceSlowly);

        debugOutsideDuration = (TextView) findViewById(R.id.debugOutsideDuration);
        debugOutsideDistance = (TextView) findViewById(R.id.debugOutsideDistance);

        debugOutsideDurationSlowly = (TextView) findViewById(R.id.debugOutsideDurationSlowly);
        debugOutsideDistanceSlowly = (TextView) findViewById(R.id.debugOutsideDistanceSlowly);

        debugStandBeforeMoving = (TextView) findViewById(R.id.debugStandBeforeMoving);
        debugStand = (TextView) findViewById(R.id.debugStand);

        changeTypeface(new int[]{R.id.debugInsideLabel, R.id.debugInsideSlowlyLabel,
                                 R.id.debugOutsideLabel, R.id.debugOutsideSlowlyLabel,
                                 R.id.debugStandBeforeMovingLabel, R.id.debugStandLabel}, AbstractApplication.Fonts.ROBOTO_THIN);

        changeTypeface(new TextView[] {debugInsideDuration, debugInsideDistance, debugInsideDurationSlowly, debugInsideDistanceSlowly,
                                       debugOutsideDuration, debugOutsideDistance, debugOutsideDurationSlowly, debugOutsideDistanceSlowly,
                                       debugStandBeforeMoving, debugStand}, AbstractApplication.Fonts.DS_CRYSTAL);

        // With the constant false, the debug block is hidden and the outside-city column starts
        // hidden. updateUIBySession shows that column again once outside distance or time is
        // non-zero.
        if (DEBUG_LVL1 == false) {
            findViewById(R.id.debugLabels).setVisibility(View.GONE);
            findViewById(R.id.nonDebugLabels).setVisibility(View.VISIBLE);
            findViewById(R.id.outsideCityWrapper).setVisibility(View.GONE);
        }
    }

    /**
     * Ids that resolve to no view, or to a view that is not a TextView, are skipped, because null
     * fails instanceof.
     */
    void changeTypeface(int[] resources, Typeface typeface) {
        for (int res : resources) {
            View view = findViewById(res);
            if (view instanceof TextView)
                ((TextView)view).setTypeface(typeface);
        }
    }

    /**
     * Unlike the id variant, this one needs every element to be non-null. A label missing from the
     * layout throws here.
     */
    void changeTypeface(TextView[] resources, Typeface typeface) {
        for (TextView tv : resources) {
            tv.setTypeface(typeface);
        }
    }

    /**
     * If the map fragment is missing, nothing is scheduled and didLoad never runs.
     */
    void setupMap(final Runnable didLoad) {
        SupportMapFragment mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

        if (mMapFragment != null) {

            // A Play Services error is only reported. The code still tries getMap, which may keep
            // returning null until the retry limit is reached.
            int errorCode = MapsInitializer.initialize(this);
            if (errorCode != ConnectionResult.SUCCESS) {
                Toast.makeText(getApplicationContext(), "Google Play Services is not available. Error code: " + errorCode, Toast.LENGTH_SHORT).show();
            }

            // this method return null if the map is not ready yet.
            googleMap = mMapFragment.getMap();

            if (googleMap == null) {

                // retry a limited number of times, then continue without the map
                handlerWaitInitMap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The post-increment compares before counting, as traced at
                        // MAX_CALLING_SETUP_MAP.
                        if (callingSetupMapCounter++ < MAX_CALLING_SETUP_MAP) {
                            setupMap(didLoad);
                        }
                        else if (didLoad != null)
                            didLoad.run();
                    }
                }, 50);
            }
            // Google Map correctly loaded and setup.
            else {
                // Clears any retry still queued, so a late runnable cannot call didLoad a second
                // time.
                handlerWaitInitMap.removeCallbacksAndMessages(null);

                // The map's own location layer is turned off, because position is shown with the
                // custom marker fed by the service.
                googleMap.setMyLocationEnabled(false);
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_CAMERA_ZOOM));

                if (didLoad != null)
                    didLoad.run();

            }

        }

    }

    // Lifecycles
    // ==========

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taximeter_new);

        // The views are set up before the order check, so a failed check still throws after the
        // layout is inflated.
        setupAllUI();

        // Пока открыт таксометр, экран остаётся включённым
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // order, required by default
        order = getIntent().getParcelableExtra("order");
        if (order == null)
            throw new IllegalStateException("TaximeterActivity order cannot been null");

        // The promo details label stays in its layout state unless the order's promotional code
        // asks to be shown to the driver.
        if (order.promotional_code != null && order.promotional_code.shouldDisplayToDriver()) {
            tvPromoCodeDetails.setVisibility(View.VISIBLE);
        }

        /**
         * Attach map data once the map is ready.
         */
        setupMap(new Runnable() {
            @Override
            public void run() {
                attachMapData();
            }
        });

        // Both dialog flags are restored from the keys written in onSaveInstanceState. Without a
        // saved state, both stay false.
        if (savedInstanceState != null) {
            ignoreOverridingOnFixPrice = savedInstanceState.getBoolean("ignoreOverridingOnFixPrice", false);
            isFinishingDlgProcess = savedInstanceState.getBoolean("isFinishingDlgProcess", false);
        }
		
        // Recreation runs before the service is bound, so reopening the dialog is deferred to
        // onServiceConnected.
        if (isFinishingDlgProcess) {
            // the service is not bound yet, the dialog is shown again once it is
            showFinishingDlgOnBind = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ignoreOverridingOnFixPrice", ignoreOverridingOnFixPrice);
        outState.putBoolean("isFinishingDlgProcess", isFinishingDlgProcess);

        super.onSaveInstanceState(outState);
    }

    /**
     * Redraws the marker, camera, speed and whole route from the points the service has stored. It
     * does nothing until mService is set or when no points are stored.
     */
    void attachMapData() {
        // Чтобы страничка мгновенно выстроила данные на карте
        // по последним сохранённым точкам сервиса
        if (mService != null) {
            List<com.cytebex.datalayer.entity.taximeter.Location> locations = mService.getBundleLocations();
            if (locations.size() > 0) {
                // initial update location
                Location lastLocation = locations.get(locations.size() - 1).getNativeLocationObject("gps");

                if (lastLocation.hasSpeed())
                    setSpeedLabel(lastLocation.getSpeed());

                // Without a map, only the speed label is refreshed.
                if (googleMap != null) {
                    updateMarkerPosition(lastLocation);
                    if (DISABLE_AUTO_ZOOMING_AND_BEARING_CAMERA == false)
                        updateCamera(lastLocation);
                    // The route is replaced rather than appended, so calling attachMapData from
                    // both the map callback and the connection does not double the line.
                    setLocationsToRoutePolyline(locations);
                }

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBroadcastService.register(this);

        // Bind to LocalService
        Intent intent = new Intent(this, TaxometerService.class);
        intent.putExtra("order", order);

        // Started only when not already running. This makes it a started service that keeps
        // counting after this activity unbinds or closes.
        if (!ServiceTools.isServiceRunning(TaxometerService.class.getName(), getApplicationContext())) {
            // Run if current taximeter service is not running
            intent.putExtra("is_mock", false);
            startService(intent);
        }

        // Flag 0 omits BIND_AUTO_CREATE, so the bind does not create the service. The connection
        // arrives once the service started above or the one already running is up.
        bindService(intent, serviceConnection, 0);
        mBindCalled = true;
    }

    /**
     * Both buttons restart the service with the same intent and differ only in the boolean
     * "is_clear" extra. The dialog is skipped once the activity is finishing.
     */
    protected void showClearDlg(final Intent serviceIntent) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setMessage("Нажмите «Да», если хотите очистить текущую сессию таксометра");
        dlg.setPositiveButton("Да, удалить данные", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                serviceIntent.putExtra("is_clear", true);
                startService(serviceIntent);
            }
        });
        dlg.setNegativeButton("Продолжить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                serviceIntent.putExtra("is_clear", false);
                startService(serviceIntent);
            }
        });
        if (!isFinishing())
            dlg.show();
    }

    /**
     * Every handler that reads mService.getSession() first checks this, or is reached only from a
     * caller that did.
     */
    protected boolean isBinding() {
        return mBound && mService != null && mService.getSession() != null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBroadcastService.unregister(this);

        if (mBindCalled) {
            unbindService(serviceConnection);
            mBindCalled = false;
        }
        // Reset here because unbindService does not trigger onServiceDisconnected.
        mBound = false;
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();

        // The map objects are dropped here. The service and its session are left running unless
        // finish stopped them.
        if (this.routePolyline != null)
            this.routePolyline.remove();

    }

    @Override
    public void finish() {

        // The service is stopped only when its session is done. Leaving the screen mid-trip keeps
        // the meter running in the background.
        if (isBinding() && mService.getSession().isDone())
            killTaxometerService();

        setResult(RESULT_CANCELED);
        super.finish();

    }

    /**
     * Calls super.finish directly, skipping this class's finish, so its RESULT_CANCELED and the
     * service kill do not apply. Example: a total of 123.456789 is rounded half-up to 4 places and
     * returned as 123.4568 under "total_price".
     */
    public void finishWithTotalPrice() {
        Intent data = new Intent();
        BigDecimal bigDecimal = new BigDecimal(mService.getSession().total_price);
        bigDecimal = bigDecimal.setScale(4, RoundingMode.HALF_UP);
        data.putExtra("total_price", bigDecimal.doubleValue());
        setResult(RESULT_OK, data);
        super.finish();
    }

    void killTaxometerService() {
        if (isBinding())
            mService.stopSelf();

        // stopService is sent even when not bound, so a started service is stopped without a live
        // binder.
        stopService(new Intent(this, TaxometerService.class));
    }

    // ++ ================================================================
    // ++ User Interaction
    // ++ ================================================================
    // ---------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finishTaximeter:
                // Taps are ignored until the service is bound with a session.
                if (isBinding() == false)
                    return;

                // A finished session needs no confirmation: finish stops the service. Otherwise
                // the blocking checks and confirmation run.
                if (mService.getSession().isDone()) {
                    finish();
                } else {
                    finishTaxometrDlg();
                }
                break;
            case R.id.onOrderActivity:
                // finish this activity, but way come to OrderActivity again
                finish();
                break;
            case R.id.onNavigatorApp:
                goToNavigator();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the route list in trip order: the start, any waypoints, then the destination if set.
     * PlacesListForNavigation gets it under "orderPlaces". where_from is added without a null
     * check.
     */
    void goToNavigator() {

        ArrayList<Place> orderPlaces = new ArrayList<>();

        // add the "From" point to the ArrayList
        orderPlaces.add(order.where_from);

        // A list of points that can be empty so need to check for null before adding them to the ArrayList
        if (order.waypoints != null && !order.waypoints.isEmpty())
            orderPlaces.addAll(order.waypoints);

        // finally, add "To" point to the ArrayList
        if (order.where_to != null)
            orderPlaces.add(order.where_to);

        Intent showSelectNav = new Intent(TaxometerActivity.this, PlacesListForNavigation.class);
        showSelectNav.putParcelableArrayListExtra("orderPlaces", orderPlaces);

        startActivity(showSelectNav);
    }

    /**
     * Runs the tariff's blocking rules in order, showing an alert and returning at the first that
     * applies, then shows the confirmation. Callers must have a bound service with a non-null
     * session.
     */
    void finishTaxometrDlg() {

        Session session = mService.getSession();
        // The tariff is looked up per order from the User store on each call, so its thresholds
        // are the current ones.
        TaxometerConfig taxFare = User.get(getApplicationContext()).getTaxometerTariff(order);

        boolean isBlockedFinishOrderSafeTaxiMeter = false;

        // While still driving to the client, finishing is refused if the tariff offers the arrival
        // button but does not count distance in this state. That is, the driver must report pickup
        // first.
        if (session.isMovingToClient() && taxFare.enableNotifyArriveButton && !taxFare.enableMovingToClientCountingDistanceAlgo) {

            // Блокируем закрытие таксометра, если не нажали ранее кнопку "Взял клиента"
            isBlockedFinishOrderSafeTaxiMeter = true;
            alert("Нельзя завершить таксометр т.к. кнопка «Взял пассажира! Вкл. таксометр» не была нажата");

        }

        else if (taxFare.enableSafePressDoneButtonAlgo) {

            double total_distance = session.getTotalDistance();

            boolean isCalcFromAcceptingOrder = true;

            // Если был перевод с MOVING_TO_CLIENT -> WAITING_CLIENT автоматически,
            // значит считаем от этого момента.
            if (!session.isMovingToClient() && session.auto_changed_to_waiting_client_timestamp > 0) {
                isCalcFromAcceptingOrder = false;
            }

            if (isCalcFromAcceptingOrder) {

                // Blocked only while both conditions hold. Example: a 500 m minimum and 300 s
                // minimum with 200 m counted after 120 s is blocked, 200 m after 400 s is allowed,
                // and 600 m at any time is allowed. Seconds are multiplied by 1000 to compare with
                // millisecond timestamps.
                if (total_distance < taxFare.minDistanceForAllowPressDoneButtonMeters.intValue()
                        && (System.currentTimeMillis() - order.accepting_timestamp) < taxFare.minTimeForAllowPressDoneButtonIfDistanceNotOverForMovingToClientSec.intValue() * 1000) {
                    isBlockedFinishOrderSafeTaxiMeter = true;
                    alert(String.format("Заказ можно выполнить, когда таксометр насчитает более, чем %s или когда пройдёт %s с момента принятия заказа",
                                        TaxometerService.humanDistanceString(taxFare.minDistanceForAllowPressDoneButtonMeters.intValue()),
                                        TaxometerService.humanTimeString(taxFare.minTimeForAllowPressDoneButtonIfDistanceNotOverForMovingToClientSec.intValue())));
                }

            } else {

                // Same rule, but measured from the automatic switch and using the tariff's
                // separate time limit for that case.
                if (total_distance < taxFare.minDistanceForAllowPressDoneButtonMeters.intValue()
                        && (System.currentTimeMillis() - session.auto_changed_to_waiting_client_timestamp) < taxFare.minTimeForAllowPressDoneButtonIfDistanceNotOverSec.intValue() * 1000) {
                    isBlockedFinishOrderSafeTaxiMeter = true;
                    alert(String.format("Заказ можно выполнить, когда таксометр насчитает более, чем %s или когда пройдёт %s с момента, как вы подъехали к клиенту.",
                                        TaxometerService.humanDistanceString(taxFare.minDistanceForAllowPressDoneButtonMeters.intValue()),
                                        TaxometerService.humanTimeString(taxFare.minTimeForAllowPressDoneButtonIfDistanceNotOverSec.intValue())));
                }

            }

            // Блокируем, если таксометр не получал местоположение или последнее
            // местоположение старше lifeTimeLastPointForAllowPressDoneButtonSec
            if (!isBlockedFinishOrderSafeTaxiMeter && taxFare.lifeTimeLastPointForAllowPressDoneButtonSec.intValue() > 0
                    && session.did_move_order_to_done_status == 0) {

                List<com.cytebex.datalayer.entity.taximeter.Location> locations = mService.getBundleLocations();
                if (locations.size() == 0) {
                    alert("Нельзя выполнить заказ, так как таксометр ни разу не получил Вашего местоположения");
                    isBlockedFinishOrderSafeTaxiMeter = true;
                } else {
                    com.cytebex.datalayer.entity.taximeter.Location lastLoc = locations.get(locations.size() - 1);
                    // Example: with a 60 s limit and a last point 90 s old, finishing is refused
                    // and the alert shows both durations through humanTimeString.
                    if (TaxometerService.location_age_ms(lastLoc.getNativeLocationObject("gps")) > (taxFare.lifeTimeLastPointForAllowPressDoneButtonSec.intValue() * 1000)) {
                        String message = String.format("Нельзя выполнить заказ, так как с момента Вашего последнего местоположения прошло %s (это больше чем %s).\nДождитесь когда таксометр получит Ваше актуальное местоложение и повторите попытку позже.",
                                                        TaxometerService.humanTimeString((int) (TaxometerService.location_age_ms(lastLoc.getNativeLocationObject("gps")) / 1000)),
                                                        TaxometerService.humanTimeString(taxFare.lifeTimeLastPointForAllowPressDoneButtonSec.intValue()));
                        alert(message);
                        isBlockedFinishOrderSafeTaxiMeter = true;
                    }
                }

            }

        }

        if (isBlockedFinishOrderSafeTaxiMeter) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("IQ Taxi");
        alert.setCancelable(false);

        // Show dialog with price recalculation
        if (order.isFixTariff2() && !taxFare.enableSilentModeForFixOrder
                && session.totalPriceIsLessThanOrderFixPrice(order, taxFare)) {

            // While true, the price labels show the metered price instead of the fixed price. It
            // stays true until Cancel is pressed, and updateUIBySession uses it on every session
            // broadcast.
            ignoreOverridingOnFixPrice = true;

            priceFirstFract.setText(session.getFractionalBeforeWithPromo(order, taxFare, ignoreOverridingOnFixPrice));
            priceSecondFract.setText(session.getFractionalAfterWithPromo(order, taxFare, ignoreOverridingOnFixPrice));

            String notifyMessage = "Внимание! Цена по Таксометру %s, что на %s меньше, чем фиксированная в %s.";

            // With a promo code, all three amounts pass through the code's refund calculation.
            // Example without a code: metered 300 against fixed 450 fills the message with 300, a
            // difference of 150, and 450.
            if (order.promotional_code != null) {
                notifyMessage = String.format(notifyMessage, Country.getCountryBySharedPref(getApplicationContext()).formatPrice(order.promotional_code.getTotalPriceWithRefund((float) session.total_price)),
                                                             Country.getCountryBySharedPref(getApplicationContext()).formatPrice(Math.abs(order.promotional_code.getTotalPriceWithRefund((float) session.total_price) - order.promotional_code.getTotalPriceWithRefund(order.tariff))),
                                                             Country.getCountryBySharedPref(getApplicationContext()).formatPrice(order.promotional_code.getTotalPriceWithRefund(order.tariff)));
            } else {
                notifyMessage = String.format(notifyMessage, Country.getCountryBySharedPref(getApplicationContext()).formatPrice(session.total_price), Country.getCountryBySharedPref(getApplicationContext()).formatPrice(Math.abs(session.total_price - order.tariff)), Country.getCountryBySharedPref(getApplicationContext()).formatPrice(order.tariff));
            }

            alert.setMessage(notifyMessage + "\nВы уверены, что хотите завершить таксометр?\nЗавершать поездку в таксометре нужно в момент рассчета с клиентом (в конце поездки). При несвоевременном вкл/выкл таксометра акк водителя может блокироваться");
        } else {
            alert.setMessage("Вы уверены, что хотите завершить таксометр?\nЗавершать поездку в таксометре нужно в момент рассчета с клиентом (в конце поездки). При несвоевременном вкл/выкл таксометра акк водителя может блокироваться");
        }

        // Without internet, only a toast is shown and the dialog closes. The warning flag stays
        // set, so the labels keep showing the metered price.
        alert.setPositiveButton("Да, завершить!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isFinishingDlgProcess = false;

                if (AbstractActivity.isHasInternetAvailable(TaxometerActivity.this)) {
                    finishTaxometr();
                } else {
                    Toast.makeText(getApplicationContext(), "Произошла ошибка. Для продолжения убедитесь, что интернет-подключение активно", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel clears both flags, so the labels return to the fixed-price override on the next
        // session update.
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isFinishingDlgProcess = false;
                ignoreOverridingOnFixPrice = false;
            }
        });

        // Set before showing, so saving the state while the dialog is open brings it back after
        // recreation.
        isFinishingDlgProcess = true;
        if (!TaxometerActivity.this.isFinishing())
            alert.show();
    }

    /**
     * Shows a one-button informational dialog, skipped when the activity is finishing.
     */
    public void alert(CharSequence message) {
        AlertDialog.Builder info = new AlertDialog.Builder(this);
        info.setMessage(message);
        info.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        info.setTitle("IQ Taxi");

        if (!TaxometerActivity.this.isFinishing())
            info.show();
    }

    /**
     * Shows a blocking progress dialog and asks the service to move the session to done. On
     * success, the price is returned to the caller. On failure, the driver may stop anyway.
     */
    void finishTaxometr() {

        final ProgressDialog progressDialog = new ProgressDialog(TaxometerActivity.this);
        progressDialog.setMessage("Идёт завершение сессии таксометра");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Returns before the request when the activity is already finishing, so the service is not
        // asked to close the session.
        if (!TaxometerActivity.this.isFinishing())
            progressDialog.show();
        else
            return;

        mService.setTaximeterSessionToDoneState(new IQWebServiceProtocol() {

            @Override
            public void successResult(IQWebService sender, EntityObject entity) {
                safeDismiss(progressDialog);
                // Ends with RESULT_OK and the rounded total, bypassing this class's finish.
                finishWithTotalPrice();
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String message) {
                safeDismiss(progressDialog);

                String messageAlert;
                if (!isFinishing()) {

                    messageAlert = "Ошибка при завершении сессии: " + message + ".\r\nВы всё равно хотите остановить таксометр и завершить сессию позже?";


                    AlertDialog.Builder alert = new AlertDialog.Builder(TaxometerActivity.this);
                    alert.setCancelable(false);

                    alert.setTitle("IQ Taxi");
                    alert.setMessage(messageAlert);
                    alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Session session = mService.getSession();
                            // Marks the order as moved to done and saves the session before
                            // stopping the service. The flag also makes later finish checks skip
                            // the stale-location rule.
                            session.did_move_order_to_done_status = 1;
                            session.saveWithAutoDatabase();

                            killTaxometerService();
                            finish();
                        }
                    });

                    alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();

                }
            }

        });

    }

    /**
     * Dismissing after the window is gone can throw, so any exception is printed and swallowed.
     */
    static void safeDismiss(Dialog dialog) {
        try {
            if (dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ++ ================================================================
    // ++ Update UI
    // ++ ================================================================
    // ---------------------------------------------------------------------

    void updateUIByStateMessage(StateMessage message) {
        // The status label becomes visible on the first state message and shows the message's
        // toString text.
        statusTV.setVisibility(View.VISIBLE);
        statusTV.setText(message.toString());
    }

    void updateUIBySession(Session session) {
        // Each displayed total adds the normal part and the slowly part.
        setDistanceInTextView(insideDistance, session.distance_inside + session.distance_slowly_inside);
        setDurationInTextView(insideDuration, session.duration_inside + session.duration_slowly_inside);

        // Если было нулевое значение за городом, то спрятать колонку за городом
        boolean isShowOutsideLabel = session.distance_outside + session.distance_slowly_outside > 0
                || session.duration_outside + session.duration_slowly_outside > 0;
        // Hidden while both outside totals are zero, shown as soon as either is positive.
        findViewById(R.id.outsideCityWrapper).setVisibility(isShowOutsideLabel ? View.VISIBLE : View.GONE);

        if (isShowOutsideLabel) {
            setDistanceInTextView(outsideDistance, session.distance_outside + session.distance_slowly_outside);
            setDurationInTextView(outsideDuration, session.duration_outside + session.duration_slowly_outside);

        }

        // Written even while the debug block is hidden.
        setDurationInTextView(debugStand, session.duration_stand);

        // Вывод на экран цена
        TaxometerConfig taxConfig = User.get(getApplicationContext()).getTaxometerTariff(order);

        // The price is split into the part before and the part after the decimal separator. Both
        // come from the session with the order's tariff, the promo code and the fix-price flag
        // applied.
        String fracBefore = session.getFractionalBeforeWithPromo(order, taxConfig, ignoreOverridingOnFixPrice);
        String fracAfter = session.getFractionalAfterWithPromo(order, taxConfig, ignoreOverridingOnFixPrice);

        priceFirstFract.setText(fracBefore);
        priceSecondFract.setText(fracAfter);

        // update buttons status
        updateStateButtons(session);

    }

    void updateStateButtons(Session session) {
    }

    void setDurationInTextView(TextView tv, int duration_seconds) {
        // Example: 3725 s gives 01:02:05. Hours do not wrap, so 90000 s gives 25:00:00.
        tv.setText(String.format("%02d:%02d:%02d", duration_seconds / 3600, duration_seconds % 3600 / 60, (duration_seconds % 60)));
    }

    void setDistanceInTextView(TextView tv, double distance) {
        // Metres are converted to kilometres with two decimals. Example: 1234.5 gives 1.23. The
        // default locale may render the separator as a comma.
        tv.setText(String.format("%.2f км.", distance / 1000));
    }

    void onLocationChanged(android.location.Location location) {

    }

    void setSpeedLabel(float speedMeteresPerSeconds) {
        // Example: 10 m/s × 3.6 gives 36 km/h. The value is rounded to a whole number for display.
        double speedKMPerHour = speedMeteresPerSeconds * 3.6;
        speed.setText(String.format("%.0f км/ч", speedKMPerHour));

    }

    /**
     * Needs a non-null googleMap. Callers check it before calling.
     */
    void updateMarkerPosition(android.location.Location toLocation) {
        LatLng latLng = new LatLng(toLocation.getLatitude(), toLocation.getLongitude());

        if (marker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bmznk));

            marker = googleMap.addMarker(markerOptions);
        }
        else
            marker.setPosition(latLng);

    }

    /**
     * Without a bearing, the builder's default bearing is used instead of the previous camera
     * bearing.
     */
    void updateCamera(android.location.Location toLocation) {
        if (toLocation.hasBearing()) {
            updateCamera(toLocation.getLatitude(), toLocation.getLongitude(), toLocation.getBearing());
        } else {
            updateCamera(toLocation.getLatitude(), toLocation.getLongitude(), null);
        }

    }

    void updateCamera(double latitude, double longitude, Float bearing) {
        LatLng latLng = new LatLng(latitude, longitude);
        final CameraPosition.Builder builder = new CameraPosition.Builder().target(latLng);
        // Tilt and zoom are set anew on every call, so manual zooming or tilting by the user is
        // overridden at the next fix.
        builder.tilt(65.5f).zoom(DEFAULT_CAMERA_ZOOM);
        if (bearing != null)
            builder.bearing(bearing);
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    void appendLocationToRoutePolyline(android.location.Location location) {
        if (routePolyline == null) {

            // Route width and colour are set only when the polyline is created.
            routePolyline = googleMap.addPolyline(new PolylineOptions().width(20).color(getResources().getColor(R.color.route_color)));

        }

        List<LatLng> points = routePolyline.getPoints();

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        points.add(latLng);

        // The points are written back with setPoints, which is what redraws the line with the new
        // point.
        routePolyline.setPoints(points);

    }

    /**
     * Uses the stored entities' own latitude and longitude. The whole list is added in one
     * setPoints call, so the line is redrawn once.
     */
    void appendLocationsToRoutePolyline(List<com.cytebex.datalayer.entity.taximeter.Location> locations) {
        if (routePolyline == null) {
            routePolyline = googleMap.addPolyline(new PolylineOptions().width(20).color(getResources().getColor(R.color.route_color)));
        }

        List<LatLng> points = routePolyline.getPoints();

        for (com.cytebex.datalayer.entity.taximeter.Location location : locations) {
            LatLng latLng = new LatLng(location.latitude, location.longitude);

            points.add(latLng);
        }

        routePolyline.setPoints(points);
    }

    /**
     * Replaces the route with exactly the given points, so attachMapData can be called repeatedly.
     */
    void setLocationsToRoutePolyline(List<com.cytebex.datalayer.entity.taximeter.Location> locations) {
        removeRoutePolyline();
        appendLocationsToRoutePolyline(locations);
    }

    /**
     * Safe to call when no route exists. Nulling the field makes the next append create a new
     * polyline.
     */
    void removeRoutePolyline() {
        if (this.routePolyline != null) {
            this.routePolyline.remove();
            this.routePolyline = null;
        }
    }

}
