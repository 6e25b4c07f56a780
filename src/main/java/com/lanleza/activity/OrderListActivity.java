/*
 * Shows the orders that a background parsing service broadcasts. The activity starts the service
 * when it is not running, and it binds to it on every resume and unbinds on every pause. The
 * broadcast receiver reads a result code with each update: code 0 fills the adapter; any other
 * code shows the message and empties the list, and some codes also stop parsing and ask the user
 * to retry or exit. Adapter callbacks open order details or remove an offer or order, and those
 * requests come back to onActivityResult through request codes.
 */
package com.lanleza.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.google.api.models.Country;
import com.lanleza.adapter.OrderListAdapter;
import com.lanleza.adapter.OrderListAdapterListener;
import com.lanleza.taxi.OrderParsingBinder;
import com.lanleza.taxi.OrderParsingService;
import com.lanleza.taxi.R;
import com.lanleza.taxi.ServiceTools;
import com.lanleza.view.HourglassPreloader;

import java.util.ArrayList;

/**
 * Registered as the adapter's select listener in onCreate, so the adapter calls onSelectOrder and
 * onRemoveTap on it.
 */
public class OrderListActivity extends AbstractActivity implements OrderListAdapterListener {

    // ЭЛЕМЕНТЫ UI
    protected OrderListAdapter orderListAdapter;
    protected TextView statusMessage;
    protected TextView counterAllOrders;
    protected LinearLayout subjectLayout;
    protected ImageButton imageButtonTopBeck;
    protected HourglassPreloader hourglassPreloader;
    protected ListView listViewOrder;
    ProgressDialog progressDialog;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onPause; every
     * binder helper checks it and shows a toast when it is null.
     */
    protected OrderParsingBinder mBinder = null;
    protected TextView balanceDisplayLabel = null;

    /**
     * Codes passed to removeOffer and addOrderToFilter and matched in onActivityResult;
     * REQUEST_REMOVE_OFFER_WITH_ADD_TO_FILTER leads to a second request under
     * REQUEST_ADD_ORDER_TO_FILTER_BEFORE_REMOVE_OFFER.
     */
    private static final int


            REQUEST_ADD_ORDER_TO_FILTER = 100,
            REQUEST_REMOVE_OFFER = 101,
            REQUEST_REMOVE_OFFER_WITH_ADD_TO_FILTER = 102,
            REQUEST_ADD_ORDER_TO_FILTER_BEFORE_REMOVE_OFFER = 103
            ;

    /**
     * Binding uses flags 0, so these callbacks fire only for a service that is already running,
     * which is why onResume starts it first when needed.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = OrderParsingBinder.Stub.asInterface(service);
            dismissProcessingDialog();

            // Location updates go to passive mode while the list is shown; goToDetailOrder
            // switches them back to active.
            OrderParsingService.sendSwitchLocationUpdatesWorkModeBroadcast(
                    getApplicationContext(),
                    OrderParsingService.WorkMode.PASSIVE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is dropped and the list emptied, so later binder calls show a toast
            // instead of calling a dead service.
            mBinder = null;
            orderListAdapter.clear();
            dismissProcessingDialog();
            changeStatus("Ошибка!<br/> Связь с сервисом разорвана.");
            checkAdapter();
        }


    };

    BroadcastReceiver receiverOrders = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast ends the wait that showProcessingDialog started, whether or not the
            // service connected first.
            dismissProcessingDialog();

            ArrayList<Order> allOrdersInStore = intent.getParcelableArrayListExtra("data");
            String message = intent.getStringExtra("message");
            // A missing code reads as -2, so an update without a code takes the error branch and
            // empties the list.
            int code = intent.getIntExtra("code", -2);

            if (code == 0) {
                changeStatus(null);
                orderListAdapter.setData(allOrdersInStore);
            } else {
                changeStatus(message);
                orderListAdapter.clear();

                // service error codes that stop parsing and ask the user to retry or exit
                if (code == 33
                        || code == 34
                        || code == 6
                        || code == 8)
                {
                    // Parsing is stopped before the dialog appears; "Повторить" restarts it
                    // through the same binder, and the restart works only while mBinder is still
                    // set.
                    binderStopParsing();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("LanleZa - Ошибка сервиса")
                        .setMessage(message)
                        .setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                binderStartParsing();
                            }
                        })
                        .setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                exitApplication();
                            }
                        })
                        ;
                    alert.show();
                }
            }

            // Runs after both branches so the empty-list placeholder matches the adapter's new row
            // count.
            checkAdapter();
        }
    };

    // МЕТОДЫ ЖИЗНЕННОГО ЦИКЛА АКТИВИТИ
    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        // With the withExit extra the activity finishes before any view is looked up, so every
        // field below stays null on that path.
        Intent intent = getIntent();
        if(intent != null && intent.getBooleanExtra("withExit", false)) {
            finish();
        }
        else {
            setContentView(R.layout.list_order);

            statusMessage = (TextView) findViewById(R.id.waitTextView);
            counterAllOrders = (TextView) findViewById(R.id.counterAllOrders);
            counterAllOrders.setTypeface(AbstractApplication.Fonts.CALIBRI);
            balanceDisplayLabel = (TextView) findViewById(R.id.balanceDisplayLabel);
            balanceDisplayLabel.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);
            hourglassPreloader = (HourglassPreloader) findViewById(R.id.waitPreloader);
            // Started here and stopped in onDestroy.
            hourglassPreloader.startAnimation();
            imageButtonTopBeck = (ImageButton) findViewById(R.id.imageButtonTopBeck);

            imageButtonTopBeck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderListActivity.this.onBackPressed();
                }
            });

            subjectLayout = (LinearLayout) findViewById(R.id.subjectLayout);
            orderListAdapter = new OrderListAdapter(getContext());
            orderListAdapter.setOrderSelectListener(this);

            listViewOrder = (ListView) findViewById(R.id.listViewOrder);

            listViewOrder.setAdapter(orderListAdapter);
        }



    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Registers the receiver before binding so no update is missed, then shows the dialog that the
     * first connection or broadcast dismisses. onPause undoes both steps.
     */
    public void bindToOrderService() {
        IntentFilter filter = new IntentFilter("NOTIFY_NEW_DATA");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag keeps other apps from sending NOTIFY_NEW_DATA to this receiver.
            registerReceiver(receiverOrders, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            // Below API 33 the app's signature permission does the same.
            registerReceiver(receiverOrders, filter, OrderParsingService.BROADCAST_PERMISSION, null);
        }
        showProcessingDialog();
        // Flags 0 means the bind does not create the service.
        bindService(new Intent(this, OrderParsingService.class), connection, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the onCreate check because with withExit set the views were never bound, so the
        // setup below would fail.
        if(getIntent().getBooleanExtra("withExit", false)) {
            finish();
        }
        else {

            // Starts the service so that the bind below, which uses flags 0, can connect.
            if (!ServiceTools.isServiceRunning(OrderParsingService.class.getName(), getApplicationContext())) {
                startParsingOrdersService();
            }

            // Clears stale rows and shows a non-bold status until the service's first broadcast
            // replaces it.
            orderListAdapter.clear();
            checkAdapter();
            changeStatus("Идет подключение к сервису...", false);
            bindToOrderService();

            AuthInfo authInfo =  User.get(this);
            // The balance comes from the stored user info and is formatted with the price format
            // of the country saved in preferences.
            balanceDisplayLabel.setText(String.format("Ваш Баланс: %s",
                    Country.getCountryBySharedPref(getContext()).formatPrice(authInfo.balance)));
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProcessingDialog();

        // The receiver may not be registered, for example after a withExit launch;
        // unregisterReceiver then throws IllegalArgumentException, which is ignored here.
        try {
            unregisterReceiver(receiverOrders);
        } catch (IllegalArgumentException e) {
            // error if receiver not exist in register
        }
        try {
            unbindService(connection);
        }catch (IllegalArgumentException e) {
            // error if service not exist in register
        }finally {
            // Android does not call onServiceDisconnected after unbindService, so the binder is
            // cleared here whether or not the unbind succeeded.
            mBinder = null;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Empties the list while hidden; onResume reloads it through a new bind.
        orderListAdapter.clear();
        checkAdapter();
    }

    /**
     * Builds a new dialog on each call and replaces the reference. It cannot be cancelled, so only
     * dismissProcessingDialog closes it, and it is not shown while the activity is finishing.
     */
    public void showProcessingDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Обновление данных. Подождите...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        if(!isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses only the last dialog created; the null check covers calls made before any dialog
     * exists.
     */
    public void dismissProcessingDialog(){
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A withExit intent delivered to a running instance closes it, the same as at launch.
        if(intent.getBooleanExtra("withExit", false)) {
            finish();
        }
        else if(intent.getBooleanExtra("isFree", false)) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back, including the top back button, sends the task to the background instead of
        // destroying the activity, so the service keeps running.
        moveTaskToBack(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Detaches the list view before the adapter is destroyed.
        if (listViewOrder != null) {
            listViewOrder.setAdapter(null);
        }
        if (orderListAdapter != null) {
            orderListAdapter.destroy();
        }
        if(hourglassPreloader != null) {
            hourglassPreloader.stopAnimation();
        }
        super.onDestroy();
    }

    /**
     * A null text shows the default searchOrder string.
     */
    public void changeStatus() {
        changeStatus(null);
    }

    /**
     * Text is rendered as HTML, so markup such as <br/> in status messages becomes a line break.
     * With null the searchOrder resource is shown in the light font and isBoldFont is ignored.
     */
    public void changeStatus(String text, boolean isBoldFont) {
        if (text == null) {
            statusMessage.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
            statusMessage.setText(Html.fromHtml(getResources().getText(R.string.searchOrder).toString()));
        }
        else {
            if(isBoldFont) {
                statusMessage.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);
            }
            else {
                statusMessage.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
            }
            statusMessage.setText(Html.fromHtml(text));
        }
    }

    /**
     * Status messages are bold unless the two-argument form is called with false.
     */
    public void changeStatus(String text) {
        changeStatus(text, true/*bold*/);
    }

    // ОБРАБОТКА ACTION ОБЪЕКТОВ НА СПИСКЕ ЗАКАЗОВ
    @Override
    public void onSelectOrder(final BaseAdapter sender, View view, final Order model, int position) {
        // Orders of type "test" show a warning first, and only the positive button opens the
        // details; other orders open at once.
        if ("test".equals(model.type)){

            String message = "Внимание! Демо-заказ - это не действительный заказ, звонить и выезжать не куда не надо. Его мог создать клиент в целях ознакомления или даже мы сами в целях тестирования. " +
                    " Если Вам не сложно, примите  этот заказ, это поможет нашу систему сделать лучше! "+
                    "Также после принятия, Вы можете выполнять или отменять заказ в зависимости от ваших предпочтений! Спасибо!";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("IQ Taxi");
            builder.setMessage(message);
            builder.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    goToDetailOrder(model);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Я боюсь..", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }else {
            goToDetailOrder(model);
        }
    }

    protected void goToDetailOrder(Order model) {
        // Stops the notification sound, switches location updates to active mode, then opens
        // DetailsOrderActivity with the order under "orderInfo".
        binderStopNotifySound();

        OrderParsingService.sendSwitchLocationUpdatesWorkModeBroadcast(
                getApplicationContext(),
                OrderParsingService.WorkMode.ACTIVE);

        Intent i = new Intent(getBaseContext(), DetailsOrderActivity.class);
        i.putExtra("orderInfo", model);
        startActivity(i);
    }

    @Override
    public void onRemoveTap(BaseAdapter sender, View view, final Order model, int position) {

        // Only orders whose status contains "wait" react to the remove tap; the rest ignore it.
        if (model.status.contains("wait")){

            // When the user's own offer on the order is still waiting, a dialog offers removing
            // the offer alone or removing it and filtering the order. Both choices save the order
            // id first so the result handler can read it.
            if (model.isHasOffer() && model.offer.status.contains("wait")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("IQ Taxi");
                builder.setMessage("На этом заказе создано Вами предложение? Выберите удалить и убрать, если хотите удалить предложение и убрать этот заказ из эфира.");
                builder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OrderListActivity.this._safe_dismiss(dialog);
                        OrderListActivity.this.putLongInBundle("order_id", model.getId());
                        removeOffer((int)model.offer.id, REQUEST_REMOVE_OFFER);
                    }
                });

                builder.setNeutralButton("Удалить и убрать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OrderListActivity.this._safe_dismiss(dialog);
                        OrderListActivity.this.putLongInBundle("order_id", model.getId());
                        removeOffer((int)model.offer.id, REQUEST_REMOVE_OFFER_WITH_ADD_TO_FILTER);
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OrderListActivity.this._safe_dismiss(dialogInterface);
                    }
                });
                if(!isFinishing()) {
                    builder.show();
                }
            }
            else {
                try {
                    // Without a waiting offer the order goes straight to the filter.
                    addOrderToFilter((int) model.id, REQUEST_ADD_ORDER_TO_FILTER);
                }catch (java.lang.NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }




    public OrderListAdapter getAdapter() {
        // Returns null after onDestroy detaches the adapter, which checkAdapter treats as an empty
        // list.
        return ((OrderListAdapter) listViewOrder.getAdapter());
    }

    public void checkAdapter() {
        // The placeholder layout shows when there is no adapter or it has zero rows; for example,
        // a broadcast with code 0 and three orders hides it.
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            subjectLayout.setVisibility(View.VISIBLE);
        }
        else {
            subjectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each binder helper makes one remote call. A RemoteException is logged and its message shown
     * as a toast, and a null binder gives a toast instead of a call.
     */
    void binderStopParsing() {
        if (mBinder != null) {
            try {
                mBinder.stopParsing();
            } catch (RemoteException e) {
                e.printStackTrace();
                toast(e.getMessage());
            }
        }
        else {
            toast("mBinder is null.");
        }
    }

    void binderStartParsing() {
        if (mBinder != null) {
            try {
                mBinder.startParsing();
            } catch (RemoteException e) {
                e.printStackTrace();
                toast(e.getMessage());
            }
        }
        else {
            toast("mBinder is null.");
        }
    }

    void binderStopNotifySound() {
        if (mBinder != null) {
            try {
                mBinder.stopNotifySound();
            } catch (RemoteException e) {
                e.printStackTrace();
                toast(e.getMessage());
            }
        }
        else {
            toast("mBinder is null.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful REQUEST_REMOVE_OFFER_WITH_ADD_TO_FILTER result continues the chain: it
        // reads the saved order id, using -1 when absent, and files it under
        // REQUEST_ADD_ORDER_TO_FILTER_BEFORE_REMOVE_OFFER, whose own success shows the combined
        // toast.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_REMOVE_OFFER) {
                toast("Предложение удалено");
            }
            else if (requestCode == REQUEST_ADD_ORDER_TO_FILTER_BEFORE_REMOVE_OFFER) {
                toast("Предложение успешно удалено и заказ добавлен в фильтр");
            }
            else if (requestCode == REQUEST_REMOVE_OFFER_WITH_ADD_TO_FILTER) {
                // The order id comes back inside a "bundle" extra of the result data, under the
                // same "order_id" key that was saved before removeOffer.
                Bundle bundle = data.getBundleExtra("bundle");
                long order_id = bundle.getLong("order_id", -1);
                addOrderToFilter((int) order_id, REQUEST_ADD_ORDER_TO_FILTER_BEFORE_REMOVE_OFFER);
            }
            else if (requestCode == REQUEST_ADD_ORDER_TO_FILTER) {
                toast("Заказ успешно добавлен в фильтр");
            }

        } else if (resultCode == 101)
            toast(data.getStringExtra("message"));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch-down stops the notification sound, then the event is dispatched as usual.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                stopNotifySound();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press stops the sound too, before normal key handling.
        stopNotifySound();
        return super.onKeyDown(keyCode, event);
    }

    public void stopNotifySound(){
            // Sent as a plain broadcast rather than through the binder, so the sound can stop
            // while no service is bound.
            Intent intent = new Intent("FORCE_STOP_MP3_INTENT_ACTION");
            sendBroadcast(intent);
    }

}
