/*
 * Runs on each check-alarm tick and reads local orders whose status is "sleep". If there are none,
 * it cancels the repeating alarm. Otherwise it sends their ids through IQCheckSleepOrders with
 * async turned off. successResult broadcasts each returned order that the driver did not cancel
 * and deletes every returned order locally. Both result callbacks end in finish, which closes the
 * command and releases the wake lock. finish reads the intent and command fields set in
 * onHandleIntent, so it can only run after them.
 */
package com.lanleza.alarm;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytebex.datalayer.commands.drivers.IQCheckSleepOrders;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.ParseActiveOrders;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;

import java.util.List;

import org.json.JSONArray;

public class CheckSleepOrdersService extends IntentService implements IQWebServiceProtocol {

    /**
     * Created anew for each handled intent and closed in finish.
     */
    IQCheckSleepOrders iqCheckSleepOrders;
    /**
     * Kept so finish can release the wake lock that the alarm receiver took for this intent.
     */
    Intent intent;

    public static final String CHECK_SLEEP_ORDERS_SERVICE = "CheckSleepOrdersService";

    public CheckSleepOrdersService() {
        super(CHECK_SLEEP_ORDERS_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(CHECK_SLEEP_ORDERS_SERVICE, "onDestroy service");

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(CHECK_SLEEP_ORDERS_SERVICE, "start CheckSleepOrdersService");
        this.intent = intent;

        iqCheckSleepOrders = new IQCheckSleepOrders(getBaseContext());

        Class classObj = Order.class;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String whereClause = "status = ?";
        String[] whereArgs = {"sleep"};
        List<Order> orderDAOList = Order.fetchAll(classObj, db, whereClause, whereArgs, null);
        // The database is closed before any network work, so it is not held open during the
        // request.
        DatabaseManager.getInstance().closeDatabase();

        // With no sleeping orders left, the check alarm is stopped; finish still runs so the wake
        // lock is released.
        if (orderDAOList.isEmpty()) {
            Log.d(CHECK_SLEEP_ORDERS_SERVICE, "orders no found.. alarm canceled");
            CheckSleepOrdersAlarm.cancelAlarm(getApplicationContext());
            finish();
            return;
        }

        JSONArray jsonArray = new JSONArray();

        for (Order orderDAO : orderDAOList) {
            jsonArray.put(orderDAO.id);
        }

        // IntentService stops itself once onHandleIntent returns, so the request is run with async
        // turned off.
        iqCheckSleepOrders.setAsync(false);
        iqCheckSleepOrders.start(jsonArray, this);
    }

    @Override
    public void successResult(IQWebService sender, EntityObject entityObject) {

        // The result is cast to ParseActiveOrders; a null or empty data list means nothing to
        // report, and only finish runs.
        ParseActiveOrders activeOrdersData = (ParseActiveOrders) entityObject;
        List<Order> data = activeOrdersData.data;

        if ((data != null) && !data.isEmpty()) {

            for (Order activeOrder : data) {
                Log.d(CHECK_SLEEP_ORDERS_SERVICE, "notify broadcast canceled order #" + activeOrder.id);
                Log.d(CHECK_SLEEP_ORDERS_SERVICE, "cancel reason - " + activeOrder.cancel_reason);

                // Orders cancelled by the driver are not broadcast, but each returned order is
                // still removed from the local table below.
                if (!activeOrder.isDriverCanceled()) {
                    Intent intent = new Intent("com.lanleza.receivers.NotifyCancelOrdersReceiver.NOTIFY_CANCEL_ORDERS_ACTION");
                    // Receivers read the cancelled order from the "order" extra.
                    intent.putExtra("order", activeOrder);
                    sendBroadcast(intent);
                }

                // The database is opened and closed once per removed order.
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
                Order.remove(sqLiteDatabase, activeOrder.id, Order.class);
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        finish();
    }

    @Override
    public void errorResult(IQWebService sender, int resultCode, String error_string) {
        finish();
    }

    public void finish() {
        iqCheckSleepOrders.close();
        // Releases the wake lock taken in CheckSleepOrdersAlarm.onReceive.
        CheckSleepOrdersAlarm.completeWakefulIntent(intent);
        Log.d(CHECK_SLEEP_ORDERS_SERVICE, "finish operation service");
    }


}
