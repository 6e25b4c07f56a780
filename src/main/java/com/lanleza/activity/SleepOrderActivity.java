/*
 * Lists the orders stored with status "sleep", ordered by start date, and drives two multi-step
 * flows through request codes handled in onActivityResult. Removing an order asks for a cancel
 * notice, sends the cancellation, then unsets its alarm, deletes it locally and refreshes the
 * list. Selecting an order within 15 minutes of its start asks for an arrival time and reports it;
 * once confirmed, the order is saved as "active" and the order profile opens. The database opened
 * in onCreate is released in onDestroy, and the screen closes whenever no sleep orders remain.
 */
package com.lanleza.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytebex.datalayer.entity.Order;
import com.cytebex.db.DatabaseManager;
import com.lanleza.adapter.SleepOrderAdaptedListener;
import com.lanleza.adapter.SleepOrderCursorAdapter;
import com.lanleza.alarm.SleepOrderAlarmReceiver;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.dialog.EnterCancelNotice;
import com.lanleza.taxi.R;

public class SleepOrderActivity extends AbstractActivity implements SleepOrderAdaptedListener{

    /**
     * Request codes that tell onActivityResult which step of which flow has returned.
     */
    private static final int ACTIVATE_SLEEP_ORDER_CMD = 106;
    private static final int CANCEL_SLEEP_ORDER = 105;
    private static final int NOTICE_USER_REQUEST = 104;
    private static final int REQUEST_ENTER_ARRIVED_TIME = 107;

    private SQLiteDatabase database;

    SleepOrderCursorAdapter sleepOrderCursorAdapter = null;

    ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_orders);

        findViewById(R.id.preloaderLayout).setVisibility(View.GONE);

        TextView textView = (TextView) findViewById(R.id.headerTV);
        textView.setText("Предварительные");




        listView = (ListView) findViewById(R.id.listViewOrder);

        // Paired with closeDatabase in onDestroy.
        database = DatabaseManager.getInstance().openDatabase();


        Cursor cursor = Order.fetchAllCursor(Order.class,database,"status = ?",new String[]{"sleep"},"start_date ASC");
        // With no rows the adapter is never created, so onDestroy skips closing a cursor, and the
        // empty cursor is closed here instead.
        if(cursor.moveToFirst()){
            sleepOrderCursorAdapter = new SleepOrderCursorAdapter(getBaseContext(), cursor, 0);
            sleepOrderCursorAdapter.setSleepOrderListener(this);
            listView.setAdapter(sleepOrderCursorAdapter);
            registerForContextMenu(listView);
        }else{
            cursor.close();
            toast("У вас нет предварительных заказов");
            finish();
        }


    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(sleepOrderCursorAdapter!=null){
            sleepOrderCursorAdapter.getCursor().close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Re-queries the same sleep-order selection, swaps it into the adapter, and returns false when
     * no rows remain.
     */
    protected boolean updateCursor(){
        Cursor cursor = Order.fetchAllCursor(Order.class,database,"status = ?",new String[]{"sleep"},"start_date ASC");
        sleepOrderCursorAdapter.changeCursor(cursor);
        sleepOrderCursorAdapter.notifyDataSetChanged();
        return cursor.moveToFirst();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Step two of removal: the notice entered by the user is sent with the adapter's row id as
        // the order id. The position is kept with setBundle for the CANCEL_SLEEP_ORDER step.
        if(requestCode == NOTICE_USER_REQUEST){
            if(resultCode == RESULT_OK){
                int position = data.getIntExtra("position", -1);
                assert position != -1;
                Bundle bundle =new Bundle();
                bundle.putInt("position",position);
                setBundle(bundle);
                int order_id=(int)sleepOrderCursorAdapter.getItemId(position);

                cancelOrderWithReason(order_id,data.getStringExtra("notice"),CANCEL_SLEEP_ORDER);


            }
        }else if(requestCode == CANCEL_SLEEP_ORDER){
            if(resultCode == RESULT_OK){

                // Expects the result's "bundle" extra to carry the position stored before the
                // request.
                Bundle bundle = data.getBundleExtra("bundle");
                int position = bundle.getInt("position");

                Order order = sleepOrderCursorAdapter.getItem(position);
                SleepOrderAlarmReceiver sleepOrderAlarmReceiver = new SleepOrderAlarmReceiver();
                // The order's alarm is unset before the local row is removed and the list
                // refreshed.
                sleepOrderAlarmReceiver.unsetAlarm(getContext(), order.getId());
                order.setDatabase(database);
                order.remove();

                if(!updateCursor()){
                    toast("У вас нет предварительных заказов");
                    finish();
                }

            }else if(resultCode == 101){
                toast(data.getStringExtra("message"));
            }
        }else if(requestCode==ACTIVATE_SLEEP_ORDER_CMD){
            if(resultCode == RESULT_OK){
                Bundle bundle = data.getBundleExtra("bundle");
                // The order is taken from the returned bundle, not from the cursor, and saved
                // locally with status "active" before the profile screen opens.
                Order order = (Order) bundle.getParcelable("order");
                order.status = "active";
                order.setDatabase(database);
                order.save();
                goToActiveActivity(order);

            }else if(resultCode == 101){
                toast(data.getStringExtra("message"));
            }
        }else if(requestCode == REQUEST_ENTER_ARRIVED_TIME){
            // The picked arrival time is reported for the selected order; the order and its
            // position go into setBundle for the ACTIVATE_SLEEP_ORDER_CMD result.
            if (resultCode == RESULT_OK) {
                int position = data.getIntExtra("position", -1);
                int arrived_time = data.getIntExtra("arrived_time",-1);

                assert position != -1;
                assert arrived_time != -1;
                Bundle bundle =new Bundle();
                Order order = sleepOrderCursorAdapter.getItem(position);
                bundle.putParcelable("order", order);
                bundle.putInt("position",position);
                setBundle(bundle);
                notifyArrivedTime((int)order.getId(), arrived_time, ACTIVATE_SLEEP_ORDER_CMD);

            }
        }



    }

    @Override
    public void onSelectOrder(BaseAdapter dataAdapter, View view, Order order, int position) {
        // start_date is in seconds and is multiplied by 1000L, which keeps the math in long
        // milliseconds. For example, a start 20 minutes away gives 1,200,000 ms, which is more
        // than 900,000, so only the toast appears; at 10 minutes, 600,000 ms lets the arrival-time
        // picker open.
        long currentTime = System.currentTimeMillis();
        long quarterOfHour = 900*1000;
        if((order.start_date*1000L)-currentTime>quarterOfHour){
            toast("Зайти в заказ можно только за 15 минут до начала. Ожидайте оповещения. ");
        }else{
            Intent intent = new Intent(this,EnterArrivedTimePicker.class);
            intent.putExtra("place",order.where_from);
            intent.putExtra("position",position);


            startActivityForResult(intent, REQUEST_ENTER_ARRIVED_TIME);
        }
    }

    @Override
    public void onRemoveTap(BaseAdapter sender, View view, Order order, int position) {
        // First step of removal; the position travels with the request so the result can find the
        // row.
        Intent intent = new Intent(getBaseContext(), EnterCancelNotice.class);
        intent.putExtra("position",position);
        startActivityForResult(intent, NOTICE_USER_REQUEST);
    }

    /**
     * Opens the order profile with the order and its client, closes this list, then sends the
     * stop-parsing broadcast.
     */
    public void goToActiveActivity(Order order){
        Intent intent = new Intent(getContext(), ProfileOrder.class);
        intent.putExtra("orderInfo", order);
        intent.putExtra("clientInfo", order.getClient());
        startActivity(intent);

        finish();
        sendStopParsingProcessBroadcastInOrderParsingService();
    }


}
