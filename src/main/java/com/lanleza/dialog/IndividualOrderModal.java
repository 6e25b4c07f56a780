/*
 * A modal screen that shows one offered order to the driver and runs the flow for accepting it.
 * onCreate reads the order from the launching intent's "order" extra and renders it with
 * setOrderData; two broadcast receivers either re-render with a new order or close the screen when
 * its order id is among the deactivated ids. Accepting sends a take-order command: a sleep order
 * is saved with status "sleep" and alarms are scheduled, otherwise it is saved as "accepted" and
 * an arrival-time picker opens. The picker's result is sent to the server, then the order is saved
 * as "active" and the profile screen opens. Any touch-down or key press broadcasts a request to
 * stop the notification sound.
 */
package com.lanleza.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.AbstractApplication;
import com.cytebex.R;
import com.cytebex.datalayer.commands.drivers.IQNotifyArrivedTime;
import com.cytebex.datalayer.commands.drivers.IQTakeOrderCmd;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.TakeOrder;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.models.Country;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.activity.DetailsOrderActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.alarm.CheckSleepOrdersAlarm;
import com.lanleza.alarm.SleepOrderAlarmReceiver;
import com.lanleza.helper.RenderDynamicOrderData;

import java.util.Arrays;
import java.util.Date;

/**
 * Implements OnClickListener so that both buttons share one onClick, which dispatches by view id.
 */
public class IndividualOrderModal extends ModalBase implements View.OnClickListener{

    /**
     * Left empty so the back key cannot dismiss the offer; onKeyDown still stops the notification
     * before this is reached.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Интент для закрытия диалога
     */
    public static final String FORCE_CLOSE_MODAL_INTENT_ACTION = "FORCE_CLOSE_MODAL_INTENT_ACTION";

    /**
     * Интент для обновления данных
     */
    public static final String UPDATE_DATA_MODAL_INTENT_ACTION = "UPDATE_DATA_MODAL_INTENT_ACTION";

    /**
     * Looked up once in onCreate; showPreLoader and hidePreLoader swap the two buttons with the
     * progress views.
     */
    Button submitBtn;
    ProgressBar progressBar;
    TextView progressLabel;
    Button detailBtn;
    /**
     * The order on screen; updateData replaces it, and takeOrder, forceCloseDialog and
     * onActivityResult use its id.
     */
    private Order order;

    /**
     * Holds the callback for the request in flight; it is replaced by each new request.
     */
    private IQWebServiceProtocol protocol;

    /**
     * Request code that onActivityResult matches for the arrival-time picker.
     */
    private static final int REQUEST_ENTER_ARRIVED_TIME = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are unregistered in onDestroy, each inside its own catch in case it is no
        // longer registered.
        registerReceiver(forceCloseDialog, new IntentFilter(FORCE_CLOSE_MODAL_INTENT_ACTION));
        registerReceiver(updateData, new IntentFilter(UPDATE_DATA_MODAL_INTENT_ACTION));

        setContentView(com.lanleza.taxi.R.layout.individual_order_modal);
        setTheme(com.lanleza.taxi.R.style.CustomsDialogTheme);

        fixWindowLayout();

        injectFont(com.lanleza.taxi.R.id.wayCountLabel, AbstractApplication.Fonts.ROBOTO_REQUAL);
        injectFont(com.lanleza.taxi.R.id.distanceLabel, AbstractApplication.Fonts.ROBOTO_REQUAL);

        injectFont(com.lanleza.taxi.R.id.wayCountVal, AbstractApplication.Fonts.ROBOTO_BOLD);
        injectFont(com.lanleza.taxi.R.id.tariffVal, AbstractApplication.Fonts.ROBOTO_BOLD);
        injectFont(com.lanleza.taxi.R.id.distanceVal, AbstractApplication.Fonts.ROBOTO_BOLD);
        injectFont(com.lanleza.taxi.R.id.provisionalTimeVal, AbstractApplication.Fonts.ROBOTO_BOLD);
        injectFont(com.lanleza.taxi.R.id.placeWhereFrom, AbstractApplication.Fonts.ROBOTO_REQUAL);
        injectFont(com.lanleza.taxi.R.id.placeWhereTo, AbstractApplication.Fonts.ROBOTO_REQUAL);

        submitBtn = (Button)findViewById(com.lanleza.taxi.R.id.submitModal);
        submitBtn.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);
        submitBtn.setOnClickListener(this);

        detailBtn = (Button) findViewById(com.lanleza.taxi.R.id.detailButton);
        detailBtn.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);
        detailBtn.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(com.lanleza.taxi.R.id.progressBar);
        progressLabel = (TextView)findViewById(com.lanleza.taxi.R.id.preLoaderMessage);
        // Must run after all four views above are found, because it touches each of them.
        hidePreLoader();
        progressLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);

        order = getIntent().getParcelableExtra("order");

        //запрет на выключение экрана когда диалог открыт.
        findViewById(R.id.root).setKeepScreenOn(true);

        // A missing order aborts creation with an exception instead of showing an empty dialog.
        if(order == null){
            throw new IllegalArgumentException();
        }
        setOrderData(order);
    }

    /**
     * Обработчик получения данных
     */
    BroadcastReceiver updateData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Replaces the current order with the broadcast's "order" extra and redraws every
            // field from it.
            order = intent.getParcelableExtra("order");
            setOrderData(order);
        }
    };

    /**
     * Обработчик для жесткого закрытия модального окна
     */
    BroadcastReceiver forceCloseDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] deactivateOrdersId = intent.getIntArrayExtra("deactivateOrdersId");
            // The array is sorted in place because binarySearch needs sorted input; for example
            // {7, 3, 12} becomes {3, 7, 12}, order id 7 is found at index 1, which is at least 0,
            // and the screen closes.
            Arrays.sort(deactivateOrdersId);
            if(Arrays.binarySearch(deactivateOrdersId, (int)order.id) >= 0){
                //снимаем запрет на выключение экрана.
                findViewById(R.id.root).setKeepScreenOn(false);
                finish();
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN triggers the stop, so it runs once per gesture rather than on every
        // move event; the event is always passed on.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            stopNotify();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        stopNotify();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The sound is stopped only when the screen is really closing, not when the system
        // destroys it for other reasons such as a configuration change.
        if(isFinishing()){
            stopNotify();
        }
        //снимаем запрет на выключение экрана.
        findViewById(R.id.root).setKeepScreenOn(false);
        try {
            // Unregistering can throw here because takeOrder unregisters forceCloseDialog and
            // registers it again only on error.
            unregisterReceiver(updateData);
        }catch (IllegalArgumentException iae){
            //уже отвязан
        }
        try {
            unregisterReceiver(forceCloseDialog);
        }catch (IllegalArgumentException iae){
            //отвязаться уже :)
        }
        super.onDestroy();
    }

    /**
     * Broadcasts a stop request to whatever plays the order sound; it is called on each
     * touch-down, each key press and when the screen finishes.
     */
    public void stopNotify(){
        /**
         * Посылаем интент для остановки воспроизведения NOTIFY
         */
        Intent stopmp3Intent = new Intent("FORCE_STOP_MP3_INTENT_ACTION");
        sendBroadcast(stopmp3Intent);
    }

    /**
     * Assumes the id refers to a TextView; Buttons also qualify because they extend TextView.
     */
    public void injectFont(int res, Typeface font){
        TextView label = (TextView) findViewById(res);
        label.setTypeface(font);
    }

    /**
     * Looks the views up on every call because updateData calls it again after onCreate.
     */
    public void setOrderData(Order order){
        TextView wayCountVal = (TextView) findViewById(com.lanleza.taxi.R.id.wayCountVal);
        TextView tariffVal = (TextView) findViewById(com.lanleza.taxi.R.id.tariffVal);
        TextView distanceVal = (TextView) findViewById(com.lanleza.taxi.R.id.distanceVal);
        TextView provisionalTimeVal = (TextView) findViewById(com.lanleza.taxi.R.id.provisionalTimeVal);
        TextView placeWhereFrom = (TextView) findViewById(com.lanleza.taxi.R.id.placeWhereFrom);
        TextView placeWhereTo = (TextView) findViewById(com.lanleza.taxi.R.id.placeWhereTo);

        LinearLayout iconsContainer = (LinearLayout) findViewById(com.lanleza.taxi.R.id.iconsContainer);

        RenderDynamicOrderData.renderLinearSetAddInfoIcons(this, iconsContainer, order, 20);

        // Shows the number of waypoints, or "--" when the order has none.
        if(order.isHasWaypoints()){
            wayCountVal.setText(String.valueOf(order.waypoints.size()));
        }else{
            wayCountVal.setText("--");
        }

        // Closed or in-city orders show neither price nor distance, only "--" with the currency
        // name of the country from shared preferences.
        if(order.isClosedOrder() || order.isInByCity()){
            tariffVal.setText("-- " + Country.getCountryBySharedPref(getContext()).currency.name);
            distanceVal.setText("-- км");
        }else{
            /**
             * Если тариф зафиклисирован у показываем его
             */
            if(order.isFixTariff()){
                CharSequence tariffCost = Country.getCountryBySharedPref(getContext()).formatPrice(order.getOrderCost());
                tariffVal.setText(tariffCost);
            }else{
                tariffVal.setText( "-- " + Country.getCountryBySharedPref(getContext()).currency.name);
            }
            // "%.0f" rounds to a whole number, so a full distance of 12.6 is shown as "13 км".
            distanceVal.setText(String.format("%.0f км", order.getFullDistance()));
        }

        // Without an actual start date the order is shown as immediate ("Now").
        if(order.isActualStartDate()){
            provisionalTimeVal.setText(order.getStartDateLabel());
        }else{
            provisionalTimeVal.setText("Сейчас");
        }

        placeWhereFrom.setText(order.getWhereFromLabel());
        placeWhereTo.setText(order.getWhereToLabel());
    }

    /**
     * Hides both buttons while a request runs, so the driver cannot submit twice; hidePreLoader
     * restores them.
     */
    public void showPreLoader(CharSequence label){
        progressLabel.setText(label);
        progressLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        submitBtn.setVisibility(View.GONE);
        detailBtn.setVisibility(View.GONE);
    }

    public void hidePreLoader(){
        progressLabel.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        submitBtn.setVisibility(View.VISIBLE);
        detailBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case com.lanleza.taxi.R.id.submitModal:
                takeOrder();
                break;
            case com.lanleza.taxi.R.id.detailButton:
                openDetailActivity();
                break;
        }
    }

    /**
     * Passes the order as "orderInfo" with back press disabled, then finishes, so the details
     * screen replaces this modal.
     */
    private void openDetailActivity(){
        Intent intent = new Intent(this, DetailsOrderActivity.class);
        intent.putExtra("orderInfo", order);
        intent.putExtra("disableBackPress", true);
        startActivity(intent);
        finish();
    }

    private void takeOrder(){
        IQTakeOrderCmd iqTakeOrderCmd = new IQTakeOrderCmd(this);
        showPreLoader("Ожидайте выполнение операции");

        // The callback runs after the command finishes, reading and updating this activity's order
        // and views.
        protocol = new IQWebServiceProtocol() {

            @Override
            public void successResult(IQWebService sender, EntityObject response) {
                TakeOrder takeOrder = (TakeOrder)response;
                hidePreLoader();
                // A sleep order ends on an alert with scheduled alarms; any other order goes on to
                // the arrival-time picker.
                if(takeOrder.isSleepOrder()){
                    saveOrderInstanceInSQLStorageAndInitializeAlarmForNotifyDriverBeforeStartOrder(takeOrder);
                }else{

                    // Saved as "accepted" before the picker opens; the picker receives the
                    // take-order result, the pickup place and a flag that disables cancelling.
                    saveOrderInstanceInSQLStorage(order, takeOrder.client, "accepted");
                    Intent intent = new Intent(getContext(), EnterArrivedTimePicker.class);
                    intent.putExtra("takeOrder", takeOrder);
                    intent.putExtra("place", order.where_from);
                    intent.putExtra("disableCancelModal", Boolean.TRUE);

                    startActivityForResult(intent, REQUEST_ENTER_ARRIVED_TIME);
                }
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String response) {

                hidePreLoader();
                Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
                // Restores the close receiver that was removed before the request, so deactivation
                // broadcasts can close the screen again.
                registerReceiver(forceCloseDialog, new IntentFilter(IndividualOrderModal.FORCE_CLOSE_MODAL_INTENT_ACTION));
            }
        };
        // Deactivation broadcasts are ignored while the take-order request is in flight; on
        // success the receiver stays unregistered until onDestroy.
        unregisterReceiver(forceCloseDialog);
        iqTakeOrderCmd.start((int)order.id, protocol);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled picker, leaves the screen as it is; a missing
        // "arrived_time" extra becomes -1.
        if(requestCode == REQUEST_ENTER_ARRIVED_TIME && resultCode == RESULT_OK){
            final int arrivedTime = data.getIntExtra("arrived_time", -1);
            final TakeOrder takeOrder = data.getParcelableExtra("takeOrder");



            IQNotifyArrivedTime iqNotifyArrivedTime = new IQNotifyArrivedTime(getContext());

            protocol = new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject response) {
                    // Uses the take-order result returned by the picker and saves the order as
                    // "active" on the way to the profile screen.
                    goToProfileOrder(takeOrder);
                }

                @Override
                public void errorResult(IQWebService sender, int errorCode, String response) {

                    hidePreLoader();
                    Toast.makeText(getContext(), response, Toast.LENGTH_SHORT).show();
                }
            };
            // Shown before the command starts, so the buttons are hidden for the whole call.
            showPreLoader("Ожидайте выполнение операции");

            iqNotifyArrivedTime.start((int) order.id, arrivedTime, protocol);
        }
    }

    protected void saveOrderInstanceInSQLStorageAndInitializeAlarmForNotifyDriverBeforeStartOrder(TakeOrder takeOrder){
        // The same order object is returned with status "sleep", so this.order is changed as well.
        Order order = saveOrderInstanceInSQLStorage(this.order, takeOrder.client, "sleep");
        SleepOrderAlarmReceiver sleepOrderAlarmReceiver = new SleepOrderAlarmReceiver();
        // start_date is in seconds and Date expects milliseconds; for example 90 becomes 90000.
        Date orderStartDate = new Date(order.start_date*1000L);
        // The returned text is appended to the alert message shown to the driver.
        String alarms = sleepOrderAlarmReceiver.setAlarm(getApplicationContext(), order.getId(), orderStartDate, takeOrder.server_time);

        CheckSleepOrdersAlarm.setAlarm(getApplicationContext());

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("RideApp");
        ad.setMessage("Предварительный заказ перешел в спячку :)) Мы вас оповестим когда нужно выезжать\r\n"+ alarms);
        // The screen closes only when the driver confirms the alert.
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        ad.show();
    }

    /**
     * Sets status and client on the object it is given and returns that same object, so callers
     * see the change.
     */
    protected Order saveOrderInstanceInSQLStorage(Order order, ClientInfo client, String status){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        order.status = status;
        order.setClient(client);

        // The database is attached only for the save and detached before the shared connection is
        // closed.
        order.setDatabase(db);
        order.save();
        order.setDatabase(null);
        DatabaseManager.getInstance().closeDatabase();
        return order;
    }

    protected void goToProfileOrder(TakeOrder takeOrder){
        // Uses the displayed order together with the client from the take-order response.
        goToProfileOrder(order, takeOrder.client);
    }

    protected void goToProfileOrder(Order order, ClientInfo client){
        Intent intent = new Intent(getContext(), ProfileOrder.class);
        intent.putExtra("orderInfo", order);
        intent.putExtra("clientInfo", client);

        // The status "active" is stored before the profile screen starts.
        saveOrderInstanceInSQLStorage(order, client, "active");

        startActivity(intent);

        finish();
        // Runs after finish; it broadcasts a stop request to the order parsing service, since the
        // driver now has an order.
        AbstractActivity.sendStopParsingProcessBroadcastInOrderParsingService(getContext());
    }
}
