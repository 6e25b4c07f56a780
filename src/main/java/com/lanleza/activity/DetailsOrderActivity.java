/*
 * Shows one order's route, price, comment and extra details, and lets the driver either take a
 * dispatcher order or send a price offer for it. processIntent reads the order from the intent,
 * and processOrder renders every view from it. A receiver for NOTIFY_NEW_DATA re-runs processOrder
 * when a fresh copy of the same order arrives, keeping the picker's current price. The main button
 * calls takeOrder, which blocks the button and starts a request with a REQUEST_ code that
 * onActivityResult dispatches on. From there the order is either saved locally as sleeping with
 * alarms, or the driver enters an arrival time, it is sent, the order is saved as active and
 * ProfileOrder opens.
 */
package com.lanleza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.DriverGroup;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.TakeOrder;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.models.Country;
import com.lanleza.adapter.OrderListAdapter;
import com.lanleza.alarm.CheckSleepOrdersAlarm;
import com.lanleza.alarm.SleepOrderAlarmReceiver;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.helper.RenderDynamicOrderData;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;
import com.lanleza.widget.NumberPickerCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Активити для просмотра деталей заказа
 */
public class DetailsOrderActivity extends AbstractActivity {
    /**
     * Request codes for the inherited request helpers and startActivityForResult; onActivityResult
     * chooses its branch by them. REQUEST_LISTEN_OFFER is handled there, either by finishing on
     * cancel or by opening the order profile with the returned client.
     */
    private final static int REQUEST_LISTEN_OFFER = 200;
    private static final int REQUEST_TAKE_ORDER = 201;
    private static final int REQUEST_ENTER_ARRIVED_TIME = 202;
    private static final int REQUEST_NOTIFY_ARRIVED_TIME = 203;
    private final static int REQUEST_CREATE_OFFER_FOR_ORDER_ID = 204;
    /**
     * The order on screen. processIntent and the receiver replace it, the latter with an updated
     * copy that has the same id. takeOrder and the save helpers change its fields.
     */
    private Order order;
    private Button imageButtonEnter;

    /**
     * Built by processOrder only when the tariff may be changed, null otherwise; takeOrder,
     * onSaveInstanceState and the receiver check for null before reading its value.
     */
    protected NumberPickerCore numberPickerCore;
    /**
     * Only a broadcast with code 0 is used; a missing code reads as -2 and is ignored. The first
     * order in the list whose id equals the shown one replaces it, and the screen is rendered
     * again.
     */
    BroadcastReceiver receiverOrders = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Order> orders = intent.getParcelableArrayListExtra("data");
            String message = intent.getStringExtra("message");
            int code = intent.getIntExtra("code", -2);
            if (code == 0) {
                for (Order o : orders) {
                    if (o.id == order.id) {
                        order = o;
                        // Passing the picker's current value keeps the driver's chosen price
                        // across the refresh; -1 makes processOrder start again from the order
                        // cost.
                        processOrder(numberPickerCore != null ? numberPickerCore.getCurrentValue() : -1);
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.order_detail_profile);
        TextView header = (TextView)findViewById(R.id.headerTV);
        header.setText(getResources().getString(R.string.ordersHeader));
        // The order is read and rendered from the intent before the receiver is registered, so
        // incoming lists have an order to match ids against.
        processIntent(getIntent(), saveInstance);
        IntentFilter filter = new IntentFilter("NOTIFY_NEW_DATA");
        // Only senders holding OrderParsingService.BROADCAST_PERMISSION can deliver to this
        // receiver.
        registerReceiver(receiverOrders, filter, OrderParsingService.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        // Any exception from unregistering is ignored, so super.onDestroy still runs.
        try {
            unregisterReceiver(receiverOrders);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // When the starting intent has disableBackPress set to true, the back press does nothing.
        if(getIntent().getBooleanExtra("disableBackPress", false)){

        }else{
            super.onBackPressed();
        }
    }
    @Override
    public void onNewIntent(Intent intent)
    {
        // A new intent replaces the order; no saved state is passed, so the price restarts from
        // the order cost.
        processIntent(intent, null);
    }

    private void processIntent(Intent intent, Bundle saveInstance) {
        order = intent.getParcelableExtra("orderInfo");
        // -1 means no saved price. onSaveInstanceState stores the picker value under initialPrice.
        float initialPrice = saveInstance != null ? saveInstance.getFloat("initialPrice", -1) : -1;
        processOrder(initialPrice);
    }

	/**
	 * Renders the whole screen from order and runs again on every update, so each branch sets
	 * visibility both ways rather than relying on the layout. Without a logged-in user, or without
	 * a driver group (stored user data is then cleared), the activity finishes instead of setting
	 * up the price controls and the button.
	 */
	private void processOrder(float initialPrice) {
        assert order != null;

        imageButtonEnter = (Button)findViewById(R.id.imageButtonEnter);

        TextView whereToTV = (TextView) findViewById(R.id.whereToTextView);
        TextView whereFromTV = (TextView) findViewById(R.id.whereFromTextView);
        TextView priceValueLabel = (TextView) findViewById(R.id.priceValueLabel);


        TextView recomPriceHeader = (TextView) findViewById(R.id.recomPriceHeader);
        recomPriceHeader.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);

        // The country from shared preferences formats every price and supplies the currency step
        // and name used by the picker.
        Country country = Country.getCountryBySharedPref(this);

        TextView priceRecommendTariffLabel = (TextView) findViewById(R.id.recomPriceValue);
        priceRecommendTariffLabel.setText(country.formatPrice(order.getOrderCost()) + ".");

        // The surcharge block shows only for a positive add_tariff. Further down it is hidden
        // again for fixed-tariff orders that are dispatcher orders or in per-minute groups.
        if(this.order.add_tariff > 0){
            TextView priceClientAddToTariffLabel = (TextView) findViewById(R.id.clientAddPriceValue);
            priceClientAddToTariffLabel.setText(country.formatPrice(order.add_tariff) + ".");
            findViewById(R.id.addTarifInfoBlock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.addTarifInfoBlock).setVisibility(View.GONE);
        }

        priceValueLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        whereFromTV.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        whereToTV.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);

        whereFromTV.setText(order.where_from.getFullPlaceName());
        whereToTV.setText(order.getWhereToLabel());

        ((TextView) findViewById(R.id.headerAddInfo)).setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        ((TextView) findViewById(R.id.headerWaypoints)).setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);




        // Waypoints are rendered only for orders that are not closed.
        if (!this.order.isClosedOrder()) {
            RenderDynamicOrderData.renderWayPoints(this, R.id.wayPointsBlock, R.id.waypointsLayout, order);
        }else{
            findViewById(R.id.wayPointsBlock).setVisibility(View.GONE);
        }
        RenderDynamicOrderData.renderAddInfo(this, R.id.addInfoBlock, R.id.iconsContainer, order);

        if (!TextUtils.isEmpty(order.comment)) {
            TextView comment = (TextView) findViewById(R.id.comment);
            TextView commentHeader = (TextView) findViewById(R.id.headerComment);
            comment.setText(order.comment);
            comment.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
            commentHeader.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
            findViewById(R.id.commentLayout).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.commentLayout).setVisibility(View.GONE);
        }

        // When isActualStartDate holds, the provisional block shows the start date label.
        if(order.isActualStartDate()){
            findViewById(R.id.provisonalBlock).setVisibility(View.VISIBLE);
            TextView provisionalLabel = (TextView) findViewById(R.id.provisionalLabel);
            provisionalLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
            provisionalLabel.setText("Предварительный: " + order.getStartDateLabel());
        } else {
            findViewById(R.id.provisonalBlock).setVisibility(View.GONE);
        }

        // Dispatcher orders get the take-order caption; other orders keep whatever text the button
        // already has.
        if(order.isDispatcher()){
            imageButtonEnter.setText("Взять заказ!");
        }

        // finish() only schedules closing, so the else branches are what stop the rest of the
        // rendering from running without a user or group.
        AuthInfo authInfo = User.get(this);
        if (authInfo == null) {
            finish();
        }else {

            DriverGroup driverGroup = authInfo.group_info;

            if (driverGroup == null) {
                User.clearSharedPref(this);
                finish();
            }else {

                // The price picker exists only for non-dispatcher, fixed-tariff orders in groups
                // not billed per minute. In every other case there is none, and takeOrder offers
                // the order cost.
                boolean isEnableChangeTariff = !this.order.isDispatcher() && this.order.isFixTariff() && !driverGroup.isPerMinuteBilling();

                if (isEnableChangeTariff) {

                    View numberPickerLayout = findViewById(R.id.numberPickerLayout);

                    // With no saved or carried price, the picker starts at the order cost.
                    if (initialPrice == -1) {
                        initialPrice = this.order.getOrderCost();
                    }

                    // The picker's upper value is the group's max_different plus the client's
                    // surcharge, e.g. max_different 50 and add_tariff 20 give 70. The lower value
                    // is min_different, and both go into the Range with the order cost as base
                    // value.
                    float endPriceValFromRecommend = driverGroup.max_different + this.order.add_tariff;

                    float minimalDifferentPriceValFromRecommend = driverGroup.min_different;

                    float baseAnalyzeValueForDifferent = this.order.getOrderCost();

                    // A promo code that is not refunded to the driver sets both values to 0;
                    // takeOrder also ignores the picker in that case.
                    if(this.order.promotional_code != null && !this.order.promotional_code.isRefundToDriver()){
                        minimalDifferentPriceValFromRecommend = 0;
                        endPriceValFromRecommend = 0;
                    }

                    float currentStep = country.currency.stepChangeSpinner;
                    NumberPickerCore.Range range = new NumberPickerCore.Range(minimalDifferentPriceValFromRecommend, endPriceValFromRecommend, baseAnalyzeValueForDifferent, currentStep);
                    // The picker drives priceDown, priceUp and priceValueLabel inside
                    // numberPickerLayout, starts from initialPrice, and shows the currency name as
                    // a suffix.
                    numberPickerCore = new NumberPickerCore(
                            getContext(),
                            numberPickerLayout,
                            R.id.priceDown,
                            R.id.priceUp,
                            R.id.priceValueLabel,
                            range,
                            initialPrice,
                            2
                    );
                    numberPickerCore.setSuffix(" " + country.currency.name + ".");

                } else {
                    numberPickerCore = null;
                }


                // Fixed-tariff orders show the price area. Dispatcher orders and per-minute groups
                // get a read-only price with the up/down buttons and the recommendation and
                // surcharge blocks hidden. The others get the buttons back, since an earlier
                // render may have hidden them.
                if (this.order.isFixTariff()) {
                    findViewById(R.id.setOrderCostWrapper).setVisibility(View.VISIBLE);
                    if (this.order.isDispatcher() || driverGroup.isPerMinuteBilling()) {
                        CharSequence price = country.formatPrice(order.getOrderCost());
                        priceValueLabel.setText(price);
                        findViewById(R.id.recommendTariffBlock).setVisibility(View.GONE);
                        findViewById(R.id.addTarifInfoBlock).setVisibility(View.GONE);
                        findViewById(R.id.priceDown).setVisibility(View.GONE);
                        findViewById(R.id.priceUp).setVisibility(View.GONE);

                    } else {
                        findViewById(R.id.recommendTariffBlock).setVisibility(View.VISIBLE);
                        findViewById(R.id.priceDown).setVisibility(View.VISIBLE);
                        findViewById(R.id.priceUp).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.setOrderCostWrapper).setVisibility(View.GONE);
                }

                // Closed orders hide the price area even with a fixed tariff, overriding the
                // branch above.
                if(this.order.isClosedOrder()){
                    findViewById(R.id.setOrderCostWrapper).setVisibility(View.GONE);
                }


                imageButtonEnter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takeOrder();
                    }
                });

                OrderListAdapter.InitStatusOfferInBottomView(
                        getContext(),
                        getWindow().getDecorView(),
                        this.order
                );

                // The button is made visible on every render and hidden only while the offer
                // status contains "wait", so it comes back when a refresh changes the status.
                imageButtonEnter.setVisibility(View.VISIBLE);
                if(this.order.offer != null && this.order.offer.status != null && this.order.offer.status.contains("wait")){
                    imageButtonEnter.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Clicks are blocked while a request runs and unblocked at the start of onActivityResult,
     * whatever the result.
     */
    private void disallowBtn(){
        imageButtonEnter.setClickable(false);
    }
    private void allowBtn(){
        imageButtonEnter.setClickable(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only a live picker's value is saved; processIntent reads it back as initialPrice after
        // recreation.
        if (this.numberPickerCore != null) {
            savedInstanceState.putFloat("initialPrice", numberPickerCore.getCurrentValue());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Dispatcher orders are taken by id. Other orders get an offer whose price is first written to
     * order.tariff. That price is getOrderCost(false) when a promo code is not refunded to the
     * driver or when there is no picker, and the picker's current value otherwise.
     */
    protected void takeOrder(){

        disallowBtn();

        if (this.order.isDispatcher()) {
            takeOrder((int) order.id, REQUEST_TAKE_ORDER);
        } else {
            boolean isPromoWithoutRefunded = false;
            if(this.order.promotional_code != null && !this.order.promotional_code.isRefundToDriver()){
                isPromoWithoutRefunded = true;
            }

            if(numberPickerCore != null) {

                if(isPromoWithoutRefunded){
                    this.order.tariff = this.order.getOrderCost(false);
                } else {
                    this.order.tariff = numberPickerCore.getCurrentValue();
                }

            } else {

                this.order.tariff = this.order.getOrderCost(false);

            }
            createOfferForOrderId((int)this.order.id, this.order.tariff, REQUEST_CREATE_OFFER_FOR_ORDER_ID);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        // Re-enables the button for every result, including cancels and errors, so the driver can
        // try again.
        allowBtn();

        // A cancel closes the screen only for REQUEST_LISTEN_OFFER; other cancelled requests leave
        // the driver here.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_LISTEN_OFFER) {
                finish();
            }
        } else if (resultCode == 101) {
            // Result code 101 carries a message. A failed arrival-time notice offers a retry.
            // Otherwise a code of -1 keeps the screen open with an alert, and any other code
            // (default 0) shows a toast and closes the screen.
            final String message = data.getStringExtra("message");
            if (requestCode == REQUEST_NOTIFY_ARRIVED_TIME) {
                final Bundle bundleExtra = data.getBundleExtra("bundle");
                alert(message, "Повторите!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry restores the failed attempt's bundle and resends the arrival
                        // time stored in it.
                        setBundle(bundleExtra);
                        int arrivedTime = bundleExtra.getInt("arrivedTime");
                        notifyArrivedTime((int) order.id, arrivedTime, REQUEST_NOTIFY_ARRIVED_TIME);
                    }
                }, true);
            } else {
                if (data.getIntExtra("code", 0) == -1){
                    alert(message);
                }
                else {
                    toast(message);
                    finish();
                }
            }
        } else if (resultCode == RESULT_OK) {
            // A successful listened offer opens the order profile with the client returned in the
            // result.
            if (requestCode == REQUEST_LISTEN_OFFER){
                ClientInfo clientInfo = data.getParcelableExtra("clientInfo");
                goToProfileOrder(order, clientInfo);
            } else if (requestCode == REQUEST_TAKE_ORDER) {
                TakeOrder takeOrder = data.getParcelableExtra("response");

                // A sleeping order is stored and alarms are set. Any other order is saved as
                // accepted, and the driver picks an arrival time for the pickup place.
                if(takeOrder.isSleepOrder()){
                    saveOrderInstanceInSQLStorageAndInitializeAlarmForNotifyDriverBeforeStartOrder(takeOrder);
                } else {
                    Intent intent = new Intent(this, EnterArrivedTimePicker.class);
                    saveOrderInstanceInSQLStorage(this.order, takeOrder.client, "accepted");

                    intent.putExtra("place", this.order.where_from);
                    intent.putExtra("takeOrder", takeOrder);
                    intent.putExtra("disableCancelModal", Boolean.TRUE);
                    startActivityForResult(intent, REQUEST_ENTER_ARRIVED_TIME);
                }

            } else if (requestCode == REQUEST_ENTER_ARRIVED_TIME) {
                // The arrival time and takeOrder are kept in a bundle through setBundle. The
                // REQUEST_NOTIFY_ARRIVED_TIME result reads takeOrder back from its "bundle" extra.
                int arrivedTime = data.getIntExtra("arrived_time", -1);
                TakeOrder takeOrder = data.getParcelableExtra("takeOrder");
                Bundle bundle = new Bundle();
                bundle.putParcelable("takeOrder", takeOrder);
                bundle.putInt("arrivedTime", arrivedTime);
                setBundle(bundle);
                notifyArrivedTime((int) order.id, arrivedTime, REQUEST_NOTIFY_ARRIVED_TIME);
            } else if (requestCode == REQUEST_NOTIFY_ARRIVED_TIME) {
                // After a successful notice, takeOrder's client is used to open the order profile,
                // which saves the order as active.
                Bundle bundle = data.getBundleExtra("bundle");
                TakeOrder takeOrder = (TakeOrder) bundle.getParcelable("takeOrder");
                goToProfileOrder(takeOrder);
            } else if(requestCode == REQUEST_CREATE_OFFER_FOR_ORDER_ID) {
                toast("Предложение было успешно создано. Как клиент ответит мы вас оповестим");
                finish();
            }
        }
    }

    /**
     * Sets status and client on the given order itself and returns that same instance. The
     * database is attached only around save() and detached before closeDatabase, so the order
     * keeps no reference to a closed database. Each openDatabase here is matched by one
     * closeDatabase.
     */
    protected Order saveOrderInstanceInSQLStorage(Order order, ClientInfo clientInfo, String newStatus){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        order.status = newStatus;
        order.setClient(clientInfo);
        order.setDatabase(database);
        order.save();
        order.setDatabase(null);
        DatabaseManager.getInstance().closeDatabase();

        return order;
    }




    protected void goToProfileOrder(TakeOrder takeOrder) {
        goToProfileOrder(this.order, takeOrder.client);
    }

    /**
     * Saves the order as active before starting ProfileOrder, then finishes this screen and calls
     * the inherited stop-parsing broadcast helper.
     */
    protected void goToProfileOrder(Order order, ClientInfo clientInfo) {
        final Intent intent = new Intent(getContext(), ProfileOrder.class);
        intent.putExtra("orderInfo", order);
        intent.putExtra("clientInfo", clientInfo);
        saveOrderInstanceInSQLStorage(order, clientInfo, "active");
        startActivity(intent);
        finish();
        this.sendStopParsingProcessBroadcastInOrderParsingService();
    }

    /**
     * Saves the order with status "sleep", sets a SleepOrderAlarmReceiver alarm for its start time
     * together with the server time, and starts the CheckSleepOrdersAlarm check. The text setAlarm
     * returns is appended to the alert, and closing the alert finishes the screen.
     */
    protected void saveOrderInstanceInSQLStorageAndInitializeAlarmForNotifyDriverBeforeStartOrder(final TakeOrder takeOrder){
        Order resultOrder = saveOrderInstanceInSQLStorage(this.order, takeOrder.client, "sleep");

        SleepOrderAlarmReceiver am = new SleepOrderAlarmReceiver();
        // start_date is in seconds and Date takes milliseconds, e.g. 1500 becomes 1,500,000.
        Date startDateInstance = new Date(resultOrder.start_date * 1000L);
        String addMessage = am.setAlarm(getApplicationContext(), resultOrder.getId(), startDateInstance, takeOrder.server_time);
        CheckSleepOrdersAlarm.setAlarm(getApplicationContext());
        alert(
                "Предварительный заказ перешел в спячку :)) Мы вас оповестим когда нужно выезжать\r\n" + addMessage,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }

}
