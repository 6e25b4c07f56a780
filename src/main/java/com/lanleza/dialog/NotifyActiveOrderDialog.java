/*
 * Shows a driver a modal once a client has accepted their offer, and requires them to confirm that
 * they are setting out. The screen reuses a shared order layout, hides the sections it does not
 * need, shows the pickup and drop-off labels from the "order" extra, and saves the order locally
 * with status "accepted". Pressing the button swaps it for a progress view and sends a notify
 * command for the order id. On success the order is saved as "active", the order profile screen
 * opens and this one finishes; on error the button returns and may become a close button. Between
 * onStart and onStop a broadcast receiver drives a countdown timer view.
 */
package com.lanleza.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.datalayer.commands.drivers.IQNotifyAcceptedCmd;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.activity.ProfileOrder;
import com.lanleza.taxi.R;

/**
 * getContext, toast and the stop-parsing broadcast called below are not defined here, so they come
 * from AbstractActivity.
 */
public class NotifyActiveOrderDialog extends AbstractActivity{


	private TextView placeWhereFrom;
	private TextView placeWhereTo;
	private Button submitModal;
    private ProgressBar progressBar;
    private TextView progressMessage;
	/**
	 * Both are read from the launching intent in onCreate; order is later changed in place by the
	 * save helper and by changeStatusOrder.
	 */
	ClientInfo clientInfo;
	Order order;

	
	/**
	 * Created in onCreate and closed in onDestroy, so it lives exactly as long as the activity.
	 */
	IQNotifyAcceptedCmd iqNotifyAcceptedCmd = null;
	public static final int ERROR_CODE  = 101;








	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before setContentView so the layout inflates with the dialog theme.
		setTheme(R.style.CustomsDialogTheme);

		
		setContentView(R.layout.sleep_order_info_modal);

        ((TextView) findViewById(R.id.header_label)).setText("Клиент принял Ваше предложение");
        ((TextView) findViewById(com.cytebex.R.id.textView)).setText("Для продолжения, необходимо сообщить, что Вы выехали за клиентом!");
        // These four sections of the shared layout do not apply to this screen; the countdown
        // wrapper is shown again only by the broadcast receiver.
        findViewById(R.id.imageView).setVisibility(View.GONE);
        findViewById(R.id.notifyStateLabel).setVisibility(View.GONE);
        findViewById(R.id.numberPickerLayout).setVisibility(View.GONE);
        findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);

		placeWhereFrom = (TextView) findViewById(R.id.placeWhereFrom);
		placeWhereTo = (TextView) findViewById(R.id.placeWhereTo);

		submitModal = (Button) findViewById(R.id.submitModal);

        ((TextView) findViewById(com.cytebex.R.id.textView)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        View body = findViewById(R.id.body);
        body.setPadding(body.getPaddingLeft(), body.getPaddingBottom(), body.getPaddingRight(), body.getPaddingBottom());

        ((TextView) findViewById(com.cytebex.R.id.textView)).setPadding(0, 0, 0, 10);
		
		iqNotifyAcceptedCmd = new IQNotifyAcceptedCmd(this);
		// getParcelableExtra gives null when an extra is missing, and order is dereferenced
		// straight away, so the launching intent must carry an "order" extra.
		clientInfo = getIntent().getParcelableExtra("clientInfo");
		order = getIntent().getParcelableExtra("order");

        placeWhereFrom.setText(order.getWhereFromLabel());
        placeWhereTo.setText(order.getWhereToLabel());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressMessage = (TextView) findViewById(R.id.preLoaderMessage);
        progressBar.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);

		// Runs on every onCreate, including a recreation, so the stored status is reset to
		// "accepted" each time.
		saveOrderInstanceInSQLStorage(order, clientInfo, "accepted");
		
		submitModal.setText("Я выезжаю!");
		submitModal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Hiding the button while the request is in flight stops a second tap from sending
                // a duplicate notify.
                showProgressState("Идет выполнение операции...");
				// The order id is narrowed to int for the command; an id beyond int range would be
				// truncated.
				startNotifyActiveOrder((int)order.id, clientInfo);
			}
		});
		
	}


	/**
	 * Left empty so Back cannot close the modal; the driver must act through the button.
	 */
	@Override
	public void onBackPressed() {

	}

    @Override
    public void onStart() {

        super.onStart();

        // Registered on every start and unregistered on every stop, so timer updates arrive only
        // while the screen is visible.
        final IntentFilter countdownDeliveryTimerIntentFilter = new IntentFilter("com.lanleza.taxi.OrderParsingService.COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION");
        registerReceiver(countdownDeliveryTimerBroadcastReceiver, countdownDeliveryTimerIntentFilter);

    }

    @Override
    public void onStop() {

        super.onStop();

        // Exceptions from unregistering are ignored, and the timer is hidden anyway so a stale
        // value is not shown when the screen returns.
        try {
            unregisterReceiver(countdownDeliveryTimerBroadcastReceiver);
        } catch (Exception e) { }finally {
            findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);
        }
    }

    BroadcastReceiver countdownDeliveryTimerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!action.contains("com.lanleza.taxi.OrderParsingService.COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION")) {
                return;
            }

            // A missing extra defaults to Integer.MAX_VALUE, which works as a sentinel that hides
            // the timer rather than showing a value.
            int timeRemainingSeconds = intent.getIntExtra("timeRemainingSeconds", Integer.MAX_VALUE);
            if (timeRemainingSeconds == Integer.MAX_VALUE) {
                findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.VISIBLE);

            // Uses the absolute value, so 125 shows "02:05" and -75 shows "01:15"; only the colour
            // below tells an overdue time apart.
            String str = String.format("%02d:%02d", (Math.abs(timeRemainingSeconds) / 60), (Math.abs(timeRemainingSeconds) % 60));

            TextView countdownTimerView = (TextView) findViewById(R.id.countdownDeliveryTimer);
            countdownTimerView.setText(str);

            // Three colour bands: above 120 seconds, 1 to 120 seconds, and zero or below.
            if (timeRemainingSeconds > 0) {
                if (timeRemainingSeconds > 120) {
                    countdownTimerView.setTextColor(Color.parseColor("#328f03"));
                } else {
                    countdownTimerView.setTextColor(Color.parseColor("#e26512"));
                }
            } else {
                countdownTimerView.setTextColor(Color.parseColor("#bc0f09"));
            }

        }
    };

	/**
	 * Static so other code can reuse it; it mutates and returns the same Order instance after
	 * saving it through the shared database handle.
	 */
	public static Order saveOrderInstanceInSQLStorage(Order order, ClientInfo client, String status){
		
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		{
	
			order.status = status;
			order.setClient(client);
			order.setDatabase(database);
			order.save();
			// Clears the reference so the order does not keep a handle that is closed on the next
			// line.
			order.setDatabase(null);
		}
		DatabaseManager.getInstance().closeDatabase();
		
		return order;
	}

	/**
	 * The order is stored as "active" before the profile screen starts, so that screen sees the
	 * saved state; this screen then finishes and tells the parsing service to stop.
	 */
	protected void goToProfileOrder(Order orderCopy, ClientInfo copyClient) {
		Intent intent =	new Intent( getContext(), ProfileOrder.class);
		intent.putExtra("orderInfo", orderCopy);
		intent.putExtra("clientInfo", copyClient);	
		
		saveOrderInstanceInSQLStorage(orderCopy, copyClient, "active");
		
		{
			startActivity(intent);
			finish();
			sendStopParsingProcessBroadcastInOrderParsingService();
		}
	}

	/**
	 * Swaps the submit button for the progress bar and message; hideProgressState reverses exactly
	 * these three visibility changes.
	 */
	void showProgressState(String buttonText){
		submitModal.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        progressMessage.setText(buttonText);
	}
	void hideProgressState( ) {
		progressBar.setVisibility(View.GONE);
        progressMessage.setVisibility(View.GONE);
		submitModal.setVisibility(View.VISIBLE);
	}
	
	private void startNotifyActiveOrder(final int orderId, final ClientInfo clientInfo) {


        iqNotifyAcceptedCmd.sendNotify(orderId, new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entity) {
                hideProgressState();

                goToProfileOrder(order, clientInfo);
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String errorMessage) {
                hideProgressState();

                // An error code of -1 only shows the message. For other codes, changeStatusOrder
                // gets the last error results: false just shows the message, while true turns the
                // button into a red close button, since the order can no longer be confirmed.
                if (errorCode == -1) {
                    toast(errorMessage);
                } else {

                    if (!order.changeStatusOrder(sender.getLastResultsInErrorResponse())) {

                        toast(errorMessage);

                    } else {

                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();

                        submitModal.setText("Закрыть");
                        submitModal.setBackgroundResource(R.drawable.button_red);
                        submitModal.setShadowLayer(2, 1, 1, Color.parseColor("#260000"));
                        submitModal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                    }

                }
            }
        });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the command created in onCreate.
		iqNotifyAcceptedCmd.close();
	}
}
