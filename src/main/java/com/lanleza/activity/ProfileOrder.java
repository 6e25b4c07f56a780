/*
 * Shows one taxi order to the driver and carries it from acceptance to completion or cancellation.
 * The order and client come in as intent extras. onCreate fills the views, then either asks the
 * driver to confirm setting out (accepted status) or starts a polling task; the task's callbacks
 * replace orderInfo, save it and refresh the status label. When the tariff config asks for auto
 * start, a TaxometerService is started and bound, and the bound service plus a broadcast listener
 * keep the taximeter button caption in step with the stored Session for this order. Inherited
 * request methods report back through onActivityResult under the request-code constants, and a
 * Handler re-checks every second when to reveal the card-payment and promo-code notices.
 */
package com.lanleza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytebex.AbstractApplication.Fonts;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.ClientInfo;
import com.cytebex.datalayer.entity.DoneOrder;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.entity.StatusOrder;
import com.cytebex.datalayer.entity.TaxometerConfig;
import com.cytebex.datalayer.entity.promotional.PromoCodeInfo;
import com.cytebex.datalayer.entity.taximeter.Location;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.entity.taximeter.StateMessage;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.driver.ListenerStatusOrderTask;
import com.cytebex.datalayer.longtask.driver.listeners.OnListenerStatusOrder;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.models.Country;
import com.lanleza.dialog.EnterArrivedTimePicker;
import com.lanleza.dialog.EnterCancelNotice;
import com.lanleza.dialog.PlacesListForNavigation;
import com.lanleza.helper.RenderDynamicOrderData;
import com.lanleza.taxi.IQRingtoneCenter;
import com.lanleza.taxi.R;
import com.lanleza.taxi.ServiceTools;
import com.lanleza.taximeter.AbstractTaximeterServiceBroadcast;
import com.lanleza.taximeter.TaxometerActivity;
import com.lanleza.taximeter.TaxometerService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileOrder extends AbstractActivity implements OnClickListener {
	public static final String HEADER_NAME           = "Заказ";
    /**
     * Order status values compared against orderInfo.status: changeStatusOrder compares the
     * STATUS_ values ignoring case but the three STAT_ payment values with exact equals, so those
     * must arrive in this exact case to get their own label.
     */
    public static final String STAT_PENDING_OF_PAYMENT = "pending_of_payment";
    public static final String STAT_WAIT_PAYMENT_METHOD = "wait_payment_method";
    public static final String STAT_WAIT_CLIENT_PAYMENT = "wait_payment";
	public static final String STATUS_CANCEL = "cancel";
    public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_GOING = "going";
	public static final String STATUS_ARRIVED = "arrived";
	public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_DONE     = "done";

    /**
     * Captions for the taximeter button. Which one is shown depends on the stored Session for this
     * order and is chosen in initTaxometer, onServiceConnected, updateGoToTaxometerBtnAfterArrive
     * and stopTaxometerServiceWithShowContinueProcessButton.
     */
    public static final String CAPTION_FOR_START_SESSION = "Взял пассажира! Вкл. таксометр";
    private static final String CAPTION_FOR_OPEN_SESSION = "Открыть таксометр";
    private static final String CAPTION_FOR_CONTINUE_SESSION = "Продолжить! Вкл. таксометр";
    private static final String CAPTION_FOR_DONE_SESSION = "Отобразить данные таксометра";

    /**
     * True when the screen was opened from the active-orders list. In that case back and finish
     * return a result intent with position and status, instead of showing the cancel-reason screen
     * or starting OrderListActivity.
     */
    protected boolean fromActiveOrders = false;
    /**
     * List index echoed back by finishActivityWithSendInfo so the caller can update that row;
     * stays -1 when the extra is missing.
     */
    protected int position = -1;
    int updateCounter = 0;
    protected TextView statusLabel;
    protected ImageView statusImage;
    private TextView startDateLabel;
    private TextView textViewName;
    private TextView textViewPrice;
    private TextView textViewPromoCodeRefund;
    private TextView textViewPromoCodeInfoDetails;
    private TextView commentTextView;

    private TextView tvWhereTo;
    private TextView tvWhereFrom;
    private TaxometerConfig taxometerConfig;

    /**
     * Cancel reason last reported by the status listener (or restored from saved state).
     * changeStatusOrder shows it in the cancel dialog, with a fallback text when it is null or
     * empty.
     */
    private String notice;
    private ProgressDialog progressDialog;


    /**
     * Current order. onNewIntent, saved-state restore, setNewOrder and
     * didUpdateAfterChangeOrderPrice all replace or change it, so code should read the field each
     * time rather than keep an old reference.
     */
    private Order orderInfo;
    private ClientInfo clientInfo;

    /**
     * Single polling task created in onCreate and reused through stopTask/startTask; it must be
     * stopped before orderInfo is swapped or a final request is sent.
     */
    ListenerStatusOrderTask listenerStatusOrderTask;

    /**
     * Set by onStart and onStop. While it is true, a newly detected cancel is also sent out as a
     * broadcast carrying the order, because this screen is not visible to show its own dialog.
     */
    private boolean isActivityStopped = false;

    /**
     * Request codes passed to startActivityForResult or to inherited request methods;
     * onActivityResult dispatches on them, so each value must stay distinct.
     */
    private static final int NOTICE_USER_REQUEST = 101;
    private static final int HTTP_REQUEST_DONE_ORDER = 100;
    private static final int HTTP_REQUEST_CANCEL_ORDER = 102;
    private static final int HTTP_REQUEST_DONE_ORDER_WITH_SWITCH_TO_CASH = 109;
    private static final int HTTP_REQUEST_ORDER_STATUS_TO_WAIT_PAYMENT = 110;
    private static final int REQUEST_ORDER_NOTIFY_ACCEPTED = 103;
    private static final int REQUEST_ENTER_ARRIVED_TIME = 104;
    private static final int REQUEST_NOTIFY_ARRIVED_TIME = 105;
    private static final int REQUEST_GET_POLYGON_AND_START_TAXIMETER = 106;
    private static final int TAXIMETER_FINISH_WITH_NEW_PRICE = 107;
    private static final int REQUEST_CHECK_POLYGON_CITY = 108;

    /**
     * Delays in seconds measured from accepting_timestamp: the card-payment notice waits 600 s (10
     * minutes) and the promo-code details wait 420 s (7 minutes), unless the order status reaches
     * going or arrived first.
     */
    private static final int NEED_PASSED_FOR_NOTIFY_CARD_METHOD_SEC = 600;
    private static final int NEED_PASSED_FOR_SHOW_PROMO_CODE_SEC = 420;

    /**
     * The visibility of the taximeter button is controlled through its wrapper view; the button
     * itself only carries the caption.
     */
    private Button goToTaximeter = null;
    private View goToTaximeterWrapper = null;
    /**
     * Compile-time switch; while true, fixed-tariff orders get the one-time taximeter notice
     * dialog in initTaxometer.
     */
    public static final boolean IS_SILENT_MODEL_FOR_FIX_TARIFF = true;

    /**
     * A non-null caption shows the wrapper with that text. Null clears the text and hides the
     * wrapper, which is how callers remove the button until a later event sets a caption again.
     */
    void setGoToTaximeterButton(String caption) {
        if(caption != null) {
            goToTaximeter.setText(caption);
            goToTaximeterWrapper.setVisibility(View.VISIBLE);
        }
        else {
            goToTaximeter.setText("");
            goToTaximeterWrapper.setVisibility(View.GONE);
        }
    }

	@Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.profile_client);
        final TextView header = (TextView) findViewById(R.id.headerTV);
        header.setText(HEADER_NAME);

        final Button imageButtonCancel = (Button) findViewById(R.id.ImageButtonCansel);
        final Button imageButtonOk = (Button) findViewById(R.id.imageButtonOk);
        final ImageButton imageButtonCall = (ImageButton) findViewById(R.id.imageButtonCall);
        ImageButton imgButtonBack = (ImageButton)findViewById(R.id.imageButtonTopBeck);


        fromActiveOrders = getIntent().getBooleanExtra("fromActiveOrders", false);
        position = getIntent().getIntExtra("position", -1);
        orderInfo = getIntent().getParcelableExtra("orderInfo");
        // A missing or zero acceptance time is replaced with now and saved, so the start-date
        // label and both delayed notices count from the first time this screen opened the order.
        if(orderInfo.accepting_timestamp <= 0) {
            orderInfo.accepting_timestamp = System.currentTimeMillis();
            orderInfo.saveWithAutoDatabase();
        }

		clientInfo = getIntent().getParcelableExtra("clientInfo");
        // Tariff config picked for this order. It decides auto start, the arrive button and silent
        // mode everywhere below, and is read only once per activity instance.
        taxometerConfig = User.get(getContext()).getTaxometerTariff(orderInfo);

        statusLabel = (TextView)findViewById(R.id.statusClientLabel);
        statusImage = (ImageView)findViewById(R.id.statusClientImage);

        final TextView textViewBName = (TextView)findViewById(R.id.textViewBName);
        final TextView textViewPrs = (TextView)findViewById(R.id.textViewPrs);
        final TextView warningTv = (TextView)findViewById(R.id.warning_tv);
        tvWhereTo = (TextView)findViewById(R.id.whereFromTextView);
        tvWhereFrom = (TextView)findViewById(R.id.whereToTextView);
        textViewPrice = (TextView)findViewById(R.id.TextViewPrice);
        textViewPromoCodeRefund = (TextView)findViewById(R.id.tvPromoCodePrice);
        textViewPromoCodeInfoDetails = (TextView)findViewById(R.id.tvPromoCodeInfoDetails);
        textViewName = (TextView)findViewById(R.id.textViewName);
        commentTextView = (TextView)findViewById(R.id.comment);

        // Top button container starts hidden; when tapped it re-renders the order fields and hides
        // itself again.
        findViewById(R.id.top_btn_container).setVisibility(View.GONE);
        findViewById(R.id.top_button_shadow).setVisibility(View.GONE);
        findViewById(R.id.top_btn_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initControlsFromOrder();
                findViewById(R.id.top_btn_container).setVisibility(View.GONE);
                findViewById(R.id.top_button_shadow).setVisibility(View.GONE);
            }
        });

        textViewBName.setTypeface(Fonts.ROBOTO_LIGHT);
        tvWhereFrom.setTypeface(Fonts.ROBOTO_REQUAL);
        textViewPrs.setTypeface(Fonts.ROBOTO_LIGHT);
        warningTv.setTypeface(Fonts.ROBOTO_BOLD);
	    tvWhereTo.setTypeface(Fonts.ROBOTO_REQUAL);
	    textViewPrice.setTypeface(Fonts.ROBOTO_REQUAL);
        statusLabel.setTypeface(Fonts.ROBOTO_REQUAL);
        textViewName.setTypeface(Fonts.ROBOTO_REQUAL);
        commentTextView.setTypeface(Fonts.ROBOTO_ITALIC);

        goToTaximeter = (Button)findViewById(R.id.goToTaximeter);
        goToTaximeterWrapper = findViewById(R.id.taximeterBtnWrapper);

        ((TextView)findViewById(R.id.noticeChangedLabel)).setTypeface(Fonts.ROBOTO_LIGHT);
        ((TextView)findViewById(R.id.noticePressButton)).setTypeface(Fonts.ROBOTO_BOLD);
        ((TextView)findViewById(R.id.headerWaypoints)).setTypeface(Fonts.ROBOTO_LIGHT);

		imgButtonBack.setOnClickListener(this);
		imageButtonCancel.setOnClickListener(this);
		imageButtonOk.setOnClickListener(this);
		imageButtonCall.setOnClickListener(this);

		listenerStatusOrderTask = new ListenerStatusOrderTask(ProfileOrder.this);

		startDateLabel = (TextView)findViewById(R.id.startDate);

		// Saved state overrides the intent extras. The saved orderInfo replaces the intent's copy,
		// and the flag keeps the fixed-tariff notice from being shown twice after a rotation.
		if(saveInstance != null) {
			setStatus(saveInstance.getString("status"));
			setNotice(saveInstance.getString("notice"));
			startDateLabel.setText(saveInstance.getString("startDateLabel"));
            orderInfo = saveInstance.getParcelable("orderInfo");
            bDidShowTaxometerNoticeForFixOrder = saveInstance.getBoolean("bDidShowTaxometerNoticeForFixOrder", false);
		}
        initControlsFromOrder();
		initStartDateLabel();

		// An order still in accepted status first needs the driver to confirm setting out; polling
		// starts only after that request succeeds (see onActivityResult). Every other status goes
		// straight to polling.
		if(isAcceptedStatus()) {
			startNotifyAccepted();
		} else {
			startPolling();
		}

        goToTaximeter.setOnClickListener(this);
        findViewById(R.id.orderByCardNotifyLayout).setVisibility(View.GONE);

        // For card orders the notice is shown at once if it was already shown before, or if the
        // client has already reported going or arrived. Otherwise a one-second timer waits until
        // 600 s have passed since acceptance.
        if(orderInfo.isCardPaymentMethod()) {
            boolean isStartTimerForCheckNotifyOrder = !orderInfo.is_notify_card_pay_method
                    && !orderInfo.status.contains(STATUS_GOING)
                    && !orderInfo.status.contains(STATUS_ARRIVED);
            if(isStartTimerForCheckNotifyOrder) {
                startTimerForCheckNotifyOrderByCard();
            } else {
                showOrderByCardNotifyLayout();
            }
        }

        // Promo details are shown only when the promo code is meant for the driver. They appear
        // immediately once ready, otherwise the one-second check keeps polling
        // isPromotionalCodeReadyForDisplay.
        if(orderInfo.getPromoCodeInfo() != null && orderInfo.getPromoCodeInfo().shouldDisplayToDriver()) {
            if(isPromotionalCodeReadyForDisplay()) {
                showPromoCodeInfoLayout();
            } else {
                startTimerForPromoCodeInfoDisplay();
            }
        }
    }

	@Override
    public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		listenerStatusOrderTask.stopTask();
		this.orderInfo = newIntent.getParcelableExtra("orderInfo");
		this.clientInfo = newIntent.getParcelableExtra("clientInfo");
        initControlsFromOrder();
		initStartDateLabel();
		startPolling();

	}



    /**
     * Re-evaluates the taximeter button on every start, because the session may have changed while
     * the screen was hidden. The countdown receiver is registered here and unregistered in onStop,
     * and also earlier when the taximeter flow or the exit path runs.
     */
    public void onStart() {
        super.onStart();
        isActivityStopped = false;

        initTaxometer();

        findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);
        registerReceiver(countdownDeliveryTimerBroadcastReceiver, new IntentFilter("com.lanleza.taxi.OrderParsingService.COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION"));
    }

    /**
     * In-memory half of the "notice already shown" rule. The "didShowTaxometerNoticeForFixOrder"
     * preference in "user" is the persistent half; either one suppresses the dialog.
     */
    boolean bDidShowTaxometerNoticeForFixOrder = false;

    /**
     * Chooses the taximeter button state for every status except accepted, where the button stays
     * hidden. With auto start, a session that is done or already moved to done keeps the service
     * stopped and offers the done or continue caption; any other session starts and binds the
     * service, and onServiceConnected sets the caption later. Without auto start the caption comes
     * only from the stored session: done, arrive pressed with the service running (open) or not
     * running (continue), or otherwise start.
     */
    void initTaxometer() {
        if(!isAcceptedStatus()) {
            boolean needShowTaxoNotice = IS_SILENT_MODEL_FOR_FIX_TARIFF && orderInfo.isFixTariff2();
             final SharedPreferences sharedPreferences = this.getSharedPreferences("user", 0);
            needShowTaxoNotice = needShowTaxoNotice && !bDidShowTaxometerNoticeForFixOrder
                    && !sharedPreferences.getBoolean("didShowTaxometerNoticeForFixOrder", false);

            if(needShowTaxoNotice) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Внимание!");
                alert.setMessage(getResources().getString(R.string.taxometerNoticeForFixOrder));
                // The dialog cannot be cancelled, so the only way out is the confirm button, which
                // records the acknowledgement both in memory and in preferences.
                alert.setCancelable(false);
                alert.setPositiveButton("Ознакомлен и Согласен!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        bDidShowTaxometerNoticeForFixOrder = true;
                        sharedPreferences.edit().putBoolean("didShowTaxometerNoticeForFixOrder", true).commit();
                    }
                });
                alert.show();
            }

            if(taxometerConfig.isAutoStartTaxometerService()) {
                // The broadcast listener is registered before binding so that fixed-tariff and
                // auto-arrive events reach this screen while it is visible; onStop unregisters it.
                mBroadcastService.register(this);
                Session session = Session.getActiveSessionForOrderId(orderInfo.id);
                if (session != null && (session.isDone() || session.did_move_order_to_done_status == 1)) {
                    setGoToTaximeterButton(session.isDone() ? CAPTION_FOR_DONE_SESSION : CAPTION_FOR_CONTINUE_SESSION);
                } else {
                    // The button stays hidden until onServiceConnected knows the live session
                    // state.
                    goToTaximeterWrapper.setVisibility(View.GONE);
                    startTaximeterServiceAndBind();
                }
            }
            else {
                Session session = Session.getActiveSessionForOrderId(orderInfo.id);
                if(session != null && session.isDone()) {
                    goToTaximeter.setText(CAPTION_FOR_DONE_SESSION);
                }
                else {
                    if(session != null && session.notify_arrive_button_pressed) {
                        if(isRunningTaxometerService()) {
                            goToTaximeter.setText(CAPTION_FOR_OPEN_SESSION);
                        }
                        else {
                            goToTaximeter.setText(CAPTION_FOR_CONTINUE_SESSION);
                        }
                    }
                    else {
                        goToTaximeter.setText(CAPTION_FOR_START_SESSION);
                    }
                }
                goToTaximeterWrapper.setVisibility(View.VISIBLE);
            }
        }
        else {
            goToTaximeterWrapper.setVisibility(View.GONE);
        }

    }

	@Override
    public void onResume() {
		super.onResume();

        // imageViewCheckProfile and imageBackButton are inherited views, re-wired on each resume
        // so their clicks reach onClick here; the back button is wired only when the screen was
        // not opened from the active list.
        imageViewCheckProfile.setOnClickListener(this);
        imageViewCheckProfile.setBackgroundResource(R.drawable.btn_list_navigation);


        if(!isFromActiveOrders()) {
            imageBackButton.setOnClickListener(this);
        }
	}

    @Override
    public void onStop() {
        super.onStop();
        // Marks the screen as stopped so polling callbacks turn a cancel into a broadcast.
        isActivityStopped = true;

        if(taxometerConfig.isAutoStartTaxometerService()) {
            // Registration only happens in initTaxometer and startTaximeterServiceAndBind, which
            // are skipped while the order is accepted. Unregistering can therefore meet an
            // unregistered listener, and the exception is caught.
            try {
                mBroadcastService.unregister(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            safeUnBindServiceConnection();
        }
        unregisterCountdownDeliveryBroadcast();
    }

    /**
     * Unbinds only while bound. The finally block clears mBound and mService even if unbindService
     * throws, so isBindingToTaxometerService reports false afterwards either way.
     */
    void safeUnBindServiceConnection() {
        if(isBindingToTaxometerService()) {
            try {
                unbindService(serviceConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mBound = false;
                mService = null;
            }
        }
    }

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState){
		savedInstanceState.putString("status", getStatus());
		savedInstanceState.putString("notice", getNotice());
		savedInstanceState.putString("startDateLabel", startDateLabel.getText().toString());
		savedInstanceState.putParcelable("orderInfo", orderInfo);
		savedInstanceState.putBoolean("bDidShowTaxometerNoticeForFixOrder", bDidShowTaxometerNoticeForFixOrder);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    public void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacks(checkNotifyPromoCode);
        handler.removeCallbacks(checkNotifyOrderByCardCode);
		super.onDestroy();
		synchronized (this) {
			if (listenerStatusOrderTask != null) {
				listenerStatusOrderTask.stopTask();
			}
		}
	}

    /**
     * Consumes the call, menu and back keys (returns true) and passes every other key to the
     * superclass. Back on a newly taken order goes to the cancel-reason flow instead of leaving;
     * from the active list it returns the result and finishes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if(keyCode == android.view.KeyEvent.KEYCODE_CALL) {
            performDial();
        } else if(keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
        } else if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (!isFromActiveOrders()) {
				showEnterNotice();
			} else {
                finishActivityWithSendInfo();
			}
        } else {
        	result = super.onKeyDown(keyCode, event);
        }

		return result;
    }

	@Override
    public void onBackPressed() {
	    if(isFromActiveOrders()) {
            finishActivityWithSendInfo();
	    } else {
	        super.onBackPressed();
	    }
	}

    @Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.check_taxi:
				goToNavigator();
				break;
			case R.id.goToTaximeter:
                goToTaxometerOrNotifyArriveAction();
                break;
            case R.id.imageButtonTopBeck:
				case R.id.ImageButtonCansel:
					if(isHasInternetAvailable()) {
						showEnterNotice();
					} else {
						alert("Произошла ошибка. Для продолжения убедитесь, что интернет-подключение активно");
					}
					break;
				case R.id.imageButtonCall:
					performDial();
					break;
				case R.id.imageButtonOk:
						if(isHasInternetAvailable()) {
                                performDoneOrderByConfirmDialog();
						} else {
							alert("Произошла ошибка. Для продолжения убедитесь, что интернет-подключение активно");
						}
					break;
			}
	}

    /**
     * Returns whether the taximeter screen may be opened after the arrive step. For fixed-tariff
     * orders in silent mode the button is hidden and false is returned until the session records
     * that the fixed cost was exceeded; in every other case the open caption is set and true is
     * returned.
     */
    boolean updateGoToTaxometerBtnAfterArrive(Session session) {
        boolean result = true;
        if(orderInfo.isFixTariff2()) {
            if(!taxometerConfig.enableSilentModeForFixOrder || session.did_over_fix_tariff_cost == 1) {
                setGoToTaximeterButton(CAPTION_FOR_OPEN_SESSION);
            } else {
                setGoToTaximeterButton(null);
                result = false;
            }
        }
        else {
            setGoToTaximeterButton(CAPTION_FOR_OPEN_SESSION);
        }
        return result;
    }

    /**
     * Also hides the countdown view. unregisterReceiver throws when the receiver is not
     * registered, which happens when this runs twice (for example goToOrderListActivity followed
     * by onStop), so the exception is ignored.
     */
    void unregisterCountdownDeliveryBroadcast() {
        findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);
        try {
            unregisterReceiver(countdownDeliveryTimerBroadcastReceiver);
        } catch (Exception ignored) {}
    }

    /**
     * Handles the taximeter button. The countdown is stopped both locally and in the sending
     * service first. Without auto start it simply opens the taximeter screen. With auto start a
     * stored session is required (missing one throws), and the session flags decide between
     * sending the arrive step to the service, opening the screen, or resuming a session that was
     * moved to done.
     */
    void goToTaxometerOrNotifyArriveAction() {
        unregisterCountdownDeliveryBroadcast();
        sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION"));

        if(!taxometerConfig.isAutoStartTaxometerService()) {
            startTaximeterActivity();
        }
        else {
            final Session session = Session.getActiveSessionForOrderId(orderInfo.id);
            if (session == null) {
                throw new IllegalStateException("session is null");
            }
            if (session.did_move_order_to_done_status == 0) {
                /* the driver has not yet confirmed picking up the passenger */
                if (taxometerConfig.enableNotifyArriveButton && !session.notify_arrive_button_pressed && session.isMovingToClientOrWaiting()) {
                    // The state change is asynchronous; the progress dialog blocks input until
                    // affected, error or warning is called back. On a warning the driver can
                    // confirm, and the callback-less overload then forces the IN_WAY state.
                    if(isBindingToTaxometerService()) {
                        showProgressDialog("Ожидайте выполнение операции");
                        mService.setTaximeterSessionState(Session.TaximeterState.IN_WAY, new TaxometerService.SetTaximeterSessionStateCallback() {
                            @Override
                            public void affected() {
                                dismissProgressDialog();
                                if(updateGoToTaxometerBtnAfterArrive(session)) {
                                    startTaximeterActivity();
                                }
                            }

                            @Override
                            public void error(String message) {
                                dismissProgressDialog();
                                alert(message);
                            }

                            @Override
                            public void warning(String message) {
                                dismissProgressDialog();
                                alert(message, "Продолжить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mService.setTaximeterSessionState(Session.TaximeterState.IN_WAY);
                                        if(updateGoToTaxometerBtnAfterArrive(session)) {
                                            startTaximeterActivity();
                                        }
                                    }
                                }, true);
                            }
                        });
                    }
                    else {
                        // Not bound: binding is requested again and the button is hidden;
                        // onServiceConnected restores the caption once the connection exists,
                        // after which the driver can retry.
                        startTaximeterServiceAndBind();
                        setGoToTaximeterButton(null);
                        alert("Служба таксометра почему-то оффлайн или неподключена. Повторите попытку еще раз.");
                    }
                }
                else if(orderInfo.isFixTariff2() && !session.isDone()) {
                    if(!taxometerConfig.enableSilentModeForFixOrder || session.did_over_fix_tariff_cost == 1) {
                        startTaximeterActivity();
                    }
                }
                else {
                    startTaximeterActivity();
                }
            }
            else {
                // The order had been moved to done by
                // stopTaxometerServiceWithShowContinueProcessButton. Clearing the flag and saving
                // lets initTaxometer auto-start again later; the button is hidden and the service
                // restarted so the session resumes.
                session.did_move_order_to_done_status = 0;
                session.saveWithAutoDatabase();


                setGoToTaximeterButton(null);
                startTaximeterServiceAndBind();
            }
        }
    }


    /**
     * Writes the client name, addresses, comment, waypoints, extra info and price into the views.
     * It runs on create, on a new intent, on the top button and whenever polling reports changed
     * order data.
     */
    private void initControlsFromOrder() {
        textViewName.setText(clientInfo.first_name);
        tvWhereFrom.setText(orderInfo.where_from.place);
        tvWhereTo.setText(orderInfo.getWhereToLabel(true));
        if(TextUtils.isEmpty(orderInfo.comment)) {
            findViewById(R.id.commentLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.commentLayout).setVisibility(View.VISIBLE);
            commentTextView.setText(orderInfo.comment);
        }

        RenderDynamicOrderData.renderWayPoints(this, R.id.waypointsLayer, R.id.waypointsLayout, orderInfo);
        RenderDynamicOrderData.renderAddInfo(this, R.id.addInfoLayout, R.id.iconsContainer, orderInfo);

        // Without a base tariff the price row is hidden and its text cleared, so an old price is
        // not left on screen after an update.
        if(orderInfo.isHasBaseTariff()) {
            setOrderTariffDependingOnThePromotionalCode(orderInfo.getTariff());
            findViewById(R.id.tariffWrapper).setVisibility(View.VISIBLE);
        } else {
            textViewPrice.setText("");
            findViewById(R.id.tariffWrapper).setVisibility(View.GONE);
        }


    }

	/**
	 * Formats accepting_timestamp as hour:minute followed by day-month-year. SimpleDateFormat uses
	 * the device's default time zone and locale.
	 */
	public void initStartDateLabel() {
        String acceptingDate = new SimpleDateFormat("HH:mm dd-MM-yyyy").format(new Date(orderInfo.accepting_timestamp));
        startDateLabel.setText(String.format("Заказ принят в: %s", acceptingDate));
        startDateLabel.setTypeface(Fonts.ROBOTO_LIGHT);
	}

	/**
	 * Registers the broadcast listener, starts the service only when it is not already running,
	 * then binds with flags 0. Without BIND_AUTO_CREATE a bind does not create the service, so the
	 * startService call is what keeps it alive after unbinding; the result arrives in
	 * onServiceConnected.
	 */
	protected void startTaximeterServiceAndBind() {
        mBroadcastService.register(this);
        final Intent serviceIntent = new Intent(this, TaxometerService.class);
        serviceIntent.putExtra("order", orderInfo);
        if(!isRunningTaxometerService()) {
            startService(serviceIntent);
        }
        bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * First check after one second; checkNotifyOrderByCardCode reschedules itself each second
     * until the notice is due.
     */
    protected void startTimerForCheckNotifyOrderByCard() {
        handler.postDelayed(checkNotifyOrderByCardCode, 1000);
    }

    /**
     * Shows the card notice and stops the card timer. The alert, sound and vibration fire only
     * once per order, because the is_notify_card_pay_method flag is set and saved; they are
     * skipped while the activity is finishing.
     */
    protected synchronized void showOrderByCardNotifyLayout() {
        findViewById(R.id.orderByCardNotifyLayout).setVisibility(View.VISIBLE);
        handler.removeCallbacks(checkNotifyOrderByCardCode, null);
        if(!orderInfo.is_notify_card_pay_method && !isFinishing()) {
            orderInfo.is_notify_card_pay_method = true;
            orderInfo.saveWithAutoDatabase();
            notifySoundAndVibrate();
            alert("Заказ по привязанной карте. Наличные с клиента не брать. Деньги за поездку можете получить у Вашего перевозчика.");
        }
    }

    /**
     * For in-city orders the final price is not known, so only a generic detail text is shown.
     * Otherwise the price row is recalculated with the promo code and the known-price text is
     * used. Any pending promo check is cancelled afterwards.
     */
    protected void showPromoCodeInfoLayout() {
        final PromoCodeInfo promoCodeInfo = orderInfo.getPromoCodeInfo();
        if (promoCodeInfo != null) {
            View promoCode = findViewById(R.id.orderWithPromoCodeLayout);
            promoCode.setVisibility(View.VISIBLE);
            TextView promoCodeInfo2 = (TextView) promoCode.findViewById(R.id.tvPromoCodeInfo);
            promoCodeInfo2.setText(promoCodeInfo.formatPromoCodeInfoTitle(this, R.string.placeholder_promotional_code_used));

            if (orderInfo.isInByCity()) {
                textViewPromoCodeInfoDetails.setText(R.string.label_promotional_code_details_unknown_price);
            } else {
                setOrderTariffDependingOnThePromotionalCode(orderInfo.getTariff());
                textViewPromoCodeInfoDetails.setText(R.string.label_promotional_code_details_known_price);
            }

            handler.removeCallbacks(checkNotifyPromoCode);
        }
    }

    /**
     * First promo readiness check after one second; checkNotifyPromoCode reschedules itself until
     * it is ready.
     */
    protected void startTimerForPromoCodeInfoDisplay() {
        handler.postDelayed(checkNotifyPromoCode, 1000);
    }

    /**
     * Maps a status to the label text and image plus its side effects. Cancel, going and accepted
     * stop polling; arrived, active and the payment states keep it running. Cancel shows the
     * reason and then leaves through goToOrderListActivity; accepted asks for confirmation again;
     * wait_payment_method opens the cash-or-wait choice with an empty invoice message.
     */
    private void changeStatusOrder(final String status, final String notice) {
		if(status.equalsIgnoreCase(STATUS_CANCEL)) {
			listenerStatusOrderTask.stopTask();

			statusLabel.setText("Клиент отменил заказ");
			statusImage.setImageResource(R.drawable.status_red);
            alert(Html.fromHtml("Клиент отменил заказ.<br/>Причина:  " + (notice == null || notice.length() == 0 ? "Не Указано" : notice)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            goToOrderListActivity();
                        }
                    });
		}
		else if(status.equalsIgnoreCase(STATUS_GOING)) {
			listenerStatusOrderTask.stopTask();

			statusLabel.setText("Клиент сообщил, что он уже выходит");
			statusImage.setImageResource(R.drawable.status_green);
            if(orderInfo.isCardPaymentMethod()) {
                showOrderByCardNotifyLayout();
            }
		}
		else if(status.equalsIgnoreCase(STATUS_ARRIVED)) {
			statusLabel.setText("Клиенту пришло уведомление, что Вы подъезжаете");
			statusImage.setImageResource(R.drawable.status_green);
            if(orderInfo.isCardPaymentMethod()) {
                showOrderByCardNotifyLayout();
            }
		}
		else if(status.equalsIgnoreCase(STATUS_ACCEPTED)) {
			statusLabel.setText("Для продолжения, необходимо сообщить что Вы выходите!");
			statusImage.setImageResource(R.drawable.status_orange);
			
			listenerStatusOrderTask.stopTask();
			startNotifyAccepted();
		}
        else if(status.equals(STAT_PENDING_OF_PAYMENT)) {
            statusLabel.setText("Заказ в процессе оплаты, нажмите Выполнить!");
            statusImage.setImageResource(R.drawable.status_orange);
        }
        else if(status.equals(STAT_WAIT_PAYMENT_METHOD)) {
            statusLabel.setText("Ошибка при оплате картой");
            statusImage.setImageResource(R.drawable.status_orange);
            showInvoiceAlertWithWaitSelectPayMethod("");
        }
        else if(status.equals(STATUS_ACTIVE)) {
            statusLabel.setText("Подача к клиенту");
            statusImage.setImageResource(R.drawable.status_green);
        }
		else {
			// Any unrecognised status falls back to showing the raw status text.
			statusLabel.setText("Статус заказа " + orderInfo.status);
			statusImage.setImageResource(R.drawable.status_orange);
		}
	}

	public void setNewOrder(Order newOrder) {
		orderInfo = newOrder;
	}
	
	/**
	 * True when equalData reports that the polled order differs from the current one; the caller
	 * uses this to decide on sound and a re-render.
	 */
	public boolean isNeedNotifyDriverAboutCurrentUpdate(Order prevOrder, Order newOrder) {
		boolean result = false;
		
		result = !prevOrder.equalData(newOrder);	
	
		return result;
	}
	
	
	
	/**
	 * Запускает опрос статуса заказа, если заказ не в статусе «Принято».
	 */
	public void startPolling() {
		if(isAcceptedStatus()) {}
		else {
            changeStatusOrder(getStatus(), getNotice());
            if(isNeedStartPoll()) {
                startPoolingListenStatus();
            }
		}
	}
    /**
     * Starts the shared polling task with a listener that keeps orderInfo and the screen in step
     * with the server. Synchronized on the activity, like showOrderByCardNotifyLayout and the stop
     * in onDestroy.
     */
    public synchronized void startPoolingListenStatus() {
		listenerStatusOrderTask.startTask(orderInfo, new OnListenerStatusOrder() {
            // Keeps a reference to this listener so the retry button can restart the task with the
            // same callbacks.
            OnListenerStatusOrder mThis = this;
			@Override
			public void errorParsingTask(LongTaskAbstract sender, int errorCode, String errorMessage) {
                // Error code -1 is treated as lost connectivity: only a toast is shown and the
                // task is not stopped. Any other error stops the task and offers a retry that
                // restarts it.
                if(errorCode == -1) {
                    shortToast("Связь с интернетом потеряна...");
                }
                else {
                    sender.stopTask();
                    ProfileOrder.this.alert(
                            errorMessage + ". Повторить?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sender.startTask(mThis);
                                }
                            }
                            , true
                    );
                }
			}
			
			@Override
			public void notifyChangeStatus(ListenerStatusOrderTask listenerStatusOrderTask, StatusOrder result) {
				// The old status is captured before setStatus so that only a fresh transition into
				// cancel, not a repeated cancel report, produces the broadcast.
				String oldStatus = orderInfo.status;
                setStatus(result.status);
				setNotice(result.notice);

				changeStatusOrder(getStatus(), getNotice());
                if(!oldStatus.equalsIgnoreCase(result.status) && STATUS_CANCEL.equalsIgnoreCase(result.status)) {
                    if(isActivityStopped) {
                        Intent intent = new Intent("com.lanleza.receivers.NotifyCancelOrdersReceiver.NOTIFY_CANCEL_ORDERS_ACTION");
                        intent.putExtra("order", orderInfo);
                        sendBroadcast(intent);
                    }
                }
			}

            @Override
            public void notifyChangeOrder(ListenerStatusOrderTask sender, Order order) {
                // needNotify is computed before the polled order is changed. Done orders never
                // trigger the alert. Fields kept only on the device (timestamps, card notice flag,
                // delivery data, promo code) and a missing client are copied from the current
                // order, so they survive when the polled copy replaces orderInfo and is saved.
                boolean needNotify = isNeedNotifyDriverAboutCurrentUpdate(orderInfo, order);
                if (order.status.equalsIgnoreCase(STATUS_DONE)) needNotify = false;

                if (order.getClient() == null) {
                    order.setClient(orderInfo.getClient());
                }

                order.accepting_timestamp = orderInfo.accepting_timestamp;
                order.driver_start_moving_timestamp = orderInfo.driver_start_moving_timestamp;
                order.driver_arrived_timestamp = orderInfo.driver_arrived_timestamp;
                order.is_notify_card_pay_method = orderInfo.is_notify_card_pay_method;
                order.delivery_duration = orderInfo.delivery_duration;
                order.delivery_distance = orderInfo.delivery_distance;
                order.dist = orderInfo.dist;
                order.promotional_code = orderInfo.promotional_code;

                setNewOrder(order);
                order.saveWithAutoDatabase();
                if (needNotify) {
                    notifySoundAndVibrate();
                    initControlsFromOrder();
                }
            }

            @Override
            public void notifySuccessAfterErrorConnection(LongTaskAbstract sender) {
                shortToast("Связь с интернетом возобновлена!");
            }
        });
    }

	/** Оповестить водителя звуком и вибрацией. */
	private void notifySoundAndVibrate() {
		try {
            // Pattern in milliseconds: wait 0, vibrate 200, pause 250, vibrate 300; a repeat index
            // of -1 plays it once.
            long[] pattern = { 0, 200, 250, 300 };
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(pattern,-1);
        } catch(Exception e) {}
		try {
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(getContext(), IQRingtoneCenter.getUrlFromRawResource(R.raw.notify_change_order));
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	        
	        AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
	        int audioManagerCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	        // The sound is played only when the notification stream volume is not zero. The player
	        // releases itself on completion, and is released at once when the stream is muted, so
	        // no player is left open.
	        if(audioManagerCurrentVolume != 0) {
	        	mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release(); 
					}
				}); 
		        
				mediaPlayer.prepare();
		        mediaPlayer.start();
	        } else {
                try {
                    mediaPlayer.release();
                } catch (Exception eee) {}
	        }
			
		 
		} catch(IOException e) {
			e.printStackTrace(); 
		}
	}

	
	/**
	 * Dispatcher orders ask for the arrival time in minutes (EnterArrivedTimePicker, then
	 * notifyArrivedTime); other orders show a dialog that cannot be dismissed and sends
	 * notifyAccepted. Each path ends in onActivityResult, which sets active status and starts
	 * polling on success; a failed arrival-time request calls this method again.
	 */
	public void startNotifyAccepted() {
		if(orderInfo.isDispatcher()) {
			Intent intent = new Intent(this, EnterArrivedTimePicker.class);
			intent.putExtra("place", orderInfo.where_from);
			intent.putExtra("disableCancelModal", Boolean.TRUE);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivityForResult(intent, REQUEST_ENTER_ARRIVED_TIME);				
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Для продолжения необходимо подтвердить то, что Вы выехали за клиентом");
			alert.setTitle("CityCab Work");
			alert.setCancelable(false);
					
			alert.setPositiveButton("Да, я выехал",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						notifyAccepted((int)orderInfo.id, REQUEST_ORDER_NOTIFY_ACCEPTED);
					}
				});
			alert.show();
		}
	}
	
	/**
	 * With auto start, "online" means currently bound; otherwise it means the service process is
	 * running.
	 */
	boolean isOnlineTaxometerService() {
        return taxometerConfig.isAutoStartTaxometerService() ? isBindingToTaxometerService() : isRunningTaxometerService();
	}

    boolean isBindingToTaxometerService() {
        return mBound && mService != null;
    }

    /**
     * Asks ServiceTools whether TaxometerService is running, by class name, which works without a
     * binding.
     */
    boolean isRunningTaxometerService() {
        return ServiceTools.isServiceRunning(TaxometerService.class.getName(), getApplicationContext());
    }

    /**
     * Entry point of the Done button. Completion needs a stored taximeter session. Without one,
     * manual mode explains the refusal in a toast and auto-start mode does nothing. With a
     * session, completion is refused while the driver is still moving to or waiting for the
     * client, the arrive button is enabled and distance counting on the way to the client is off;
     * otherwise a confirmation dialog leads to doneOrder.
     */
    protected void performDoneOrderByConfirmDialog() {
        final Session activeSession = Session.getActiveSessionForOrderId(orderInfo.id);
        if(activeSession == null) {
            if(!taxometerConfig.isAutoStartTaxometerService()) {
                toast(orderInfo.isInByCity() ?
                        "Нельзя выполнить заказ «по-городу» т.к. вы не использовали таксометр" :
                        "Нельзя выполнить фикс. заказ т.к. вы не использовали таксометр"
                );
            }
        }
        else {
            if (activeSession.isMovingToClientOrWaiting() && taxometerConfig.enableNotifyArriveButton && !taxometerConfig.enableMovingToClientCountingDistanceAlgo) {
                    toast("Нельзя выполнить заказ т.к. Вы не нажали кнопку «Взял пассажира! Вкл. таксометр»");
            }
            else {
                alert(Html.fromHtml(getResources().getString(R.string.warning_done_order) + "\nПодтвердить действие?"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                doneOrder();
                            }
                        },
                        true);
            }
        }
    }

    /**
     * Expects a stored session for the order. If the session is not done, a by-city order or a
     * taximeter total the Session checks report as below or above the fixed price must be finished
     * in the taximeter first: with the service online the taximeter screen opens, and offline the
     * driver is offered a direct upload. Only when those checks pass does the service stop,
     * polling stop and the done request go out.
     */
    protected void doneOrder() {
        final Session activeSession = Session.getActiveSessionForOrderId(orderInfo.id);
        if (!activeSession.isDone()) {
            boolean isTotalPriceLessOrAboveThanOrderFixPrice = activeSession.totalPriceIsLessThanOrderFixPrice(orderInfo, taxometerConfig) || activeSession.totalPriceIsAboveThanOrderFixPrice(orderInfo, taxometerConfig);
            // A bound service must hold the same session as the database; a missing service
            // session asks the driver to retry, and a different session id throws.
            if (isBindingToTaxometerService()) {
                Session session = mService.getSession();
                if (session == null) {
                    toast("Что-то пошло не так, сессия не инициализирована. Повторите попытку еще раз");
                    return;
                }
                else if (session.id != activeSession.id) {
                    throw new IllegalStateException("session.id != activeSession.id incorrect starting service");
                }
            }

            boolean onlineTaxometerService = isOnlineTaxometerService();
            if (onlineTaxometerService) {
                if (orderInfo.isInByCity() || isTotalPriceLessOrAboveThanOrderFixPrice) {
                    toast(orderInfo.isInByCity() ?
                            "Для Выполнения Заказа Необходимо Завершить Поездку В Таксометре" :
                            getLessOrAboveNotifyMessage(activeSession) + ". Для Выполнения Заказа Необходимо Завершить Поездку В Таксометре");
                    startTaximeterActivity();
                    return;
                }
            } else if (orderInfo.isInByCity() || isTotalPriceLessOrAboveThanOrderFixPrice) {
                showAlertForStartingUploadSessionData(activeSession);
                return;
            }
        }

        // The session is marked as moved to done before the request, so a failed request leaves
        // the continue caption and initTaxometer will not auto-start the service.
        stopTaxometerServiceWithShowContinueProcessButton(activeSession, true);
        listenerStatusOrderTask.stopTask();
        doneOrder((int) orderInfo.id, HTTP_REQUEST_DONE_ORDER);
    }


    /**
     * Offline path for finishing the session. After the driver confirms, the session data is
     * uploaded; on success the new total becomes the order tariff and the driver is offered the
     * completion confirmation again.
     */
    public void showAlertForStartingUploadSessionData(final Session activeSession) {
        alert(
                orderInfo.isInByCity() ?
                        "Для Выполнения Заказа Необходимо Завершить Поездку В Таксометре" :
                        getLessOrAboveNotifyMessage(activeSession) + ". Для Выполнения Заказа Необходимо Завершить Поездку В Таксометре",
                "Завершить",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startSessionToDoneStatus(activeSession, new IQWebServiceProtocol() {
                            @Override
                            public void successResult(IQWebService sender, EntityObject entityObject) {
                                didUpdateAfterChangeOrderPrice(activeSession.total_price);
                                alert("Сессия таксометра успешно завершена! Продолжить выполнение заказа?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        performDoneOrderByConfirmDialog();
                                    }
                                }, true);
                            }

                            @Override
                            public void errorResult(IQWebService sender, int sessionInfo, String message) {
                                alert("Произошла ошибка при завершении сессии таксометра: " + message);
                            }
                        });
                    }
                },
                true);
    }


    /**
     * Request currently finishing a session; it is kept so abortSessionToDoneStatus can close it,
     * and cleared in both result callbacks.
     */
    private IQWebService sessionWillCompleteWebService;
    /**
     * Closes any previous finishing request, then sends the session data with is_finishing=1 plus
     * all locations not yet uploaded. If the locations cannot be converted, an alert is shown and
     * nothing is sent. On success the locations are flagged uploaded, the session is saved as DONE
     * and its routes cleared. Both outcomes dismiss the progress dialog and are forwarded to the
     * optional listener.
     */
    public void startSessionToDoneStatus(Session session, final IQWebServiceProtocol redirectingProtocolListener) {
        abortSessionToDoneStatus();

        sessionWillCompleteWebService = new IQWebService(getApplicationContext()) {
            @Override
            protected Class<? extends EntityObject> getResponseClass(String action) {
                return null;
            }
        };

        TaxometerService.attachTaximeterData(sessionWillCompleteWebService, session, orderInfo.getId());
        sessionWillCompleteWebService.addDataParam("is_finishing", 1);

        boolean uploadLocations = false;

        final List<Location> noUploadingLocations = getNoUploadingLocationForSession(session);
        uploadLocations = noUploadingLocations != null && noUploadingLocations.size() > 0;
        if (uploadLocations) {
            try {
                sessionWillCompleteWebService.addDataParam("points", TaxometerService.convertLocationBundleToStringForRequest(noUploadingLocations));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                alert("Произошла ошибка: " + e.getMessage());
                return;
            }
        }

        final boolean finalUploadLocations = uploadLocations;
        sessionWillCompleteWebService.setProtocol(new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entityObject) {
                sessionWillCompleteWebService = null;
                if (finalUploadLocations) {
                    commitIsUploadingFlagForLocations(noUploadingLocations);
                }

                session.setState(Session.TaximeterState.DONE);
                session.saveWithAutoDatabase();
                TaxometerService.clearRoutes(session.getId());

                dismissProgressDialog();
                if (redirectingProtocolListener != null) {
                    redirectingProtocolListener.successResult(sender, entityObject);
                }
            }

            @Override
            public void errorResult(IQWebService sender, int sessionInfo, String message) {
                sessionWillCompleteWebService = null;
                dismissProgressDialog();
                if (redirectingProtocolListener != null) {
                    redirectingProtocolListener.errorResult(sender, sessionInfo, message);
                }
            }
        });

        showProgressDialog("Идёт завершение сессии таксометра");
        sessionWillCompleteWebService.push("update-taximeter-data");
    }

    /**
     * Each call creates a new dialog and overwrites the field. When the activity is finishing the
     * dialog is not shown and the field is nulled, so the matching dismiss becomes a no-op.
     */
    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        if(!isFinishing()) {
            progressDialog.show();
        }
        else {
            progressDialog = null;
        }
    }

    /**
     * Dismisses only a showing dialog; an exception (for example a window that is already gone) is
     * logged rather than thrown.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and forgets the pending finishing request, if any, so two requests never run for the
     * same screen.
     */
    public void abortSessionToDoneStatus() {
        if(sessionWillCompleteWebService != null) {
            sessionWillCompleteWebService.close();
            sessionWillCompleteWebService = null;
        }
    }


    /**
     * Saves every location with is_uploading=1 in one transaction on the shared database: either
     * all rows are marked or, if one save throws, none are. Each entity is detached from the
     * database afterwards, and the database is closed in finally.
     */
    public void commitIsUploadingFlagForLocations(List<Location> locations) {
        final SQLiteDatabase sharedDatabase = DatabaseManager.getInstance().openDatabase();
        sharedDatabase.beginTransaction();
        try {
            for (Location location : locations) {
                location.is_uploading = 1;
                location.setDatabase(sharedDatabase);
                location.save();
                location.setDatabase(null);
            }

            sharedDatabase.setTransactionSuccessful();
        } finally {
            sharedDatabase.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Loads the locations with is_uploading 0 whose order_id column equals the session's id. An
     * empty list means startSessionToDoneStatus sends no points.
     */
    public List<Location> getNoUploadingLocationForSession(Session session) {
        final SQLiteDatabase sharedDatabase = DatabaseManager.getInstance().openDatabase();
        final List<Location> nonUploading = Location.fetchAll(Location.class, sharedDatabase, "order_id = ? AND is_uploading = 0", new String[] {String.valueOf(session.getId())}, null);
        DatabaseManager.getInstance().closeDatabase();
        return nonUploading;
    }

    /**
     * Listener for broadcasts from the taximeter service. Location, session and reset events are
     * ignored here; only the fixed-tariff overrun and auto-arrive events act on this screen.
     */
    AbstractTaximeterServiceBroadcast mBroadcastService = new AbstractTaximeterServiceBroadcast() {
        @Override
        public void onReceiveLocation(android.location.Location location, StateMessage stateMessage) {
        }

        @Override
        public void onReceiveSession(Session session) {
        }

        @Override
        public void notifyOpenTaxometerForOrderFixedTariff() {
            // The service reports that the taximeter price exceeded the fixed price, so the screen
            // alerts the driver and opens the taximeter right away.
            toast("Цена по таксометру больше чем фиксированная. Открываем таксометр...");
            setGoToTaximeterButton(CAPTION_FOR_OPEN_SESSION);
            notifySoundAndVibrate();
            startTaximeterActivity();
        }

        @Override
        public void notifyAutoArriveEvent() {
            // An automatic arrival only refreshes the button; the taximeter screen is not opened.
            updateGoToTaxometerBtnAfterArrive(Session.getActiveSessionForOrderId(orderInfo.id));
        }

        @Override
        public void sessionDidReset() {}
    };

    /**
     * Set by serviceConnection; both must be non-null/true for isBindingToTaxometerService, which
     * guards every direct call into the service.
     */
    TaxometerService mService = null;
    private boolean mBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TaxometerService.LocalBinder binder = (TaxometerService.LocalBinder) service;
            mService = binder.getService();
            Session session = mService.getSession();
            Order order = mService.getOrder();
            mBound = true;
            if(order == null) {
                throw new IllegalStateException("order is null");
            }
            if (order.id != orderInfo.id) {
                throw new IllegalStateException("order.id != orderInfo.id");
            }

            if(session.isDone()) {
                setGoToTaximeterButton(CAPTION_FOR_DONE_SESSION);
            }
            else if(taxometerConfig.enableNotifyArriveButton && !session.notify_arrive_button_pressed && session.isMovingToClientOrWaiting()) {
                setGoToTaximeterButton(CAPTION_FOR_START_SESSION);
            }
            else if(order.isFixTariff2()) {
                if(!taxometerConfig.enableSilentModeForFixOrder || session.did_over_fix_tariff_cost == 1) {
                    setGoToTaximeterButton(CAPTION_FOR_OPEN_SESSION);
                }
            }
            else {
                setGoToTaximeterButton(CAPTION_FOR_OPEN_SESSION);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the binding state when the service goes away, so later actions fall back to
            // rebinding.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Test orders only show a message. Otherwise the phone number gets the country code from the
     * stored country and the call starts after confirmation. ACTION_CALL needs the CALL_PHONE
     * permission; any exception, such as a missing permission, is shown to the driver as an alert.
     */
    public void performDial() {
    	if(orderInfo.type.equalsIgnoreCase("test")) {
    		alert("Это демо-заказ. Звонить и выезжать не куда не надо :))");
    	} else {
            final String phone = Country.getCountryBySharedPref(getContext()).appendCountryCodeToPhone(clientInfo.phone);
            alert("Совершить звонок клиенту на номер: " + phone + " ?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        if(!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                            alert("Ваш телефон не поддерживает звонки на сотовые операторы");
                        }
                        else {
                            final Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + phone));
                            startActivity(callIntent);
                        }
                    }
                    catch (Exception e) {
                        alert(e.getMessage());
                    }
                }
            }, true);
        }
    }
   
    /**
     * Passes the places in travel order: pickup first, then waypoints, then the destination when
     * one exists.
     */
    private void goToNavigator() {
        ArrayList<Place> orderPlaces = new ArrayList<>();
        orderPlaces.add(orderInfo.where_from);
        if(orderInfo.waypoints != null && !orderInfo.waypoints.isEmpty()) {
            orderPlaces.addAll(orderInfo.waypoints);
        }
        if(orderInfo.where_to != null) {
            orderPlaces.add(orderInfo.where_to);
        }

        Intent showSelectNav = new Intent(this, PlacesListForNavigation.class);
        showSelectNav.putParcelableArrayListExtra("orderPlaces", orderPlaces);
        startActivity(showSelectNav);
    }

	/**
	 * Cancelling is refused once the client reported going or the driver arrived. Otherwise the
	 * cancel-reason screen opens, and its reason is sent from onActivityResult under
	 * NOTICE_USER_REQUEST.
	 */
	public void showEnterNotice() {
		if(getStatus().equalsIgnoreCase(STATUS_ARRIVED)) {
			alert("Вы не можете отменить заказ, когда Вы подъехали к клиенту.\n" +
					"Если клиент все же не вышел, то нажмите кнопку «Выполнено» и сообщите о проблеме по номерам Call-центра в рабочее время. " +
					"Вам вернут деньги обратно после проверки Вашего заказа. В случае обмана с Вашей стороны, Ваш аккаунт будет заблокирован");
			
		} else if(getStatus().equalsIgnoreCase(STATUS_GOING)) {
			alert("Вы не можете отменить заказ, когда клиент уже сообщил, что выходит.\n" +
					"Если клиент все же не вышел, то нажмите кнопку «Выполнено» и сообщите о проблеме по номерам Call-центра в рабочее время. " +
					"Вам вернут деньги обратно после проверки Вашего заказа. В случае обмана с Вашей стороны, Ваш аккаунт будет заблокирован");
		} else {
			Intent intent = new Intent(getBaseContext(), EnterCancelNotice.class);
			startActivityForResult(intent, NOTICE_USER_REQUEST);
		}
	}

	/**
	 * Запустить активити таксометра.
	 */
	protected void startTaximeterActivity() {
		final Intent intent = new Intent(this, TaxometerActivity.class);
		intent.putExtra("order", orderInfo);
		startActivityForResult(intent, TAXIMETER_FINISH_WITH_NEW_PRICE);
    }

    /**
     * Leaves the order: the taximeter service and the countdown are stopped first. A new order
     * returns to OrderListActivity (clearing the stack above it); an order opened from the active
     * list returns its result instead.
     */
    protected void goToOrderListActivity() {
        stopTaxometerService();
        unregisterCountdownDeliveryBroadcast();
        sendBroadcast(new Intent("com.lanleza.taxi.OrderParsingService.STOP_COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION"));
        if(!isFromActiveOrders()) {
            final Intent intent = new Intent(getBaseContext(), OrderListActivity.class);
            intent.putExtra("isFree", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            finishActivityWithSendInfo();
        }
    }

    /**
     * stopSelf plus unbinding ends a bound service; the extra stopService also stops a service
     * that is running but not bound to this screen.
     */
    void stopTaxometerService() {
        if(isBindingToTaxometerService()) {
            mService.stopSelf();
            safeUnBindServiceConnection();
        }
        stopService(new Intent(this, TaxometerService.class));
    }

    /**
     * Polling is needed for every status except cancel (case-insensitive).
     */
    public boolean isNeedStartPoll() {
		boolean result = false;
		
		boolean noNeedPool = getStatus().equalsIgnoreCase(STATUS_CANCEL);
		
		result = !noNeedPool;
		
		return result;
	}
	
	protected boolean isFromActiveOrders() {
		return fromActiveOrders;
	}
	
	/**
	 * Returns RESULT_OK with the list position and the current status, then finishes.
	 */
	protected void finishActivityWithSendInfo() {
		setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("status", getStatus()));
		finish();
	}
	
	public String getStatus() {
        String status = orderInfo.status;
		return status;
	}

	/**
	 * Status changes go through Order.changeStatusOrder rather than direct field assignment.
	 */
	public void setStatus(String status) {
        orderInfo.changeStatusOrder(status);
	}
	
	public boolean isAcceptedStatus() {
		return orderInfo.status.equalsIgnoreCase(STATUS_ACCEPTED);
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == NOTICE_USER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if(isHasInternetAvailable()) {
					// Polling is stopped before the cancel request so a status update cannot
					// interleave with it; without connectivity only a toast is shown.
					String notice = data.getExtras().getString("notice");					
					listenerStatusOrderTask.stopTask();
					cancelOrderWithNotice(orderInfo.id, notice, HTTP_REQUEST_CANCEL_ORDER);
				} else {
					toast("Произошла ошибка. Для продолжения убедитесь, что интернет-подключение активно");
				}
			}
		} else if(requestCode == HTTP_REQUEST_DONE_ORDER || requestCode == HTTP_REQUEST_CANCEL_ORDER) {
			if (resultCode == RESULT_OK) {
                if(HTTP_REQUEST_DONE_ORDER == requestCode) {
                    DoneOrder doneOrder = data.getParcelableExtra("response");
                    if(doneOrder == null) {
                        throw new IllegalStateException("doneOrder is null");
                    }

                    // The balances returned by the done request are copied into the stored auth
                    // info before the invoice status is examined.
                    final AuthInfo authInfo = User.get(this);
                    if(authInfo != null) {
                        authInfo.balance = doneOrder.balance;
                        authInfo.balance_earned = doneOrder.balance_earned;
                        authInfo.save(this);
                    }

                    String invoiceStatus = null;
                    if(doneOrder.invoice != null) {
                        invoiceStatus = doneOrder.invoice.status;
                    }
                    if(!TextUtils.isEmpty(invoiceStatus)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setCancelable(false);
                        // Matching uses contains, so for example "payment_failed" counts as
                        // failed. failed or incomplete, or error while the order is waiting for
                        // payment, switches to wait_payment_method and offers the cash-or-wait
                        // choice.
                        final boolean needShowWarnAboutPayMethod =
                                (invoiceStatus.contains("failed") || invoiceStatus.contains("incomplete"))
                                || (invoiceStatus.contains("error") && doneOrder.isStatusWaitPayment());

                        if(needShowWarnAboutPayMethod) {
                            setStatus(STAT_WAIT_PAYMENT_METHOD);
                            showInvoiceAlertWithWaitSelectPayMethod(doneOrder.invoice.detailMessage(getApplicationContext()));
                        }
                        else if(invoiceStatus.contains("error")) {
                            alert.setTitle("Ошибка при оплате картой");
                            alert.setMessage(doneOrder.invoice.detailMessage(getContext()));
                            alert.setPositiveButton("Повторить?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    doneOrder();
                                }
                            });
                            alert.show();
                        }
                        else {
                            // A pending invoice asks the driver to press Done again, which reruns
                            // the confirmation flow.
                            if(invoiceStatus.contains("pending")) {
                                alert.setTitle("CityCab");
                                alert.setMessage("Счёт-фактура на оплату картой был создан успешно, но что-то пошло не так. Нажмите «Выполнить» еще раз.");
                                alert.setPositiveButton("Выполнить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       _safe_dismiss(dialog);
                                        performDoneOrderByConfirmDialog();
                                    }
                                });
                                alert.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        _safe_dismiss(dialog);
                                    }
                                });
                                alert.show();
                            }
                            else if(invoiceStatus.contains("successful")) {
                                setStatus(STATUS_DONE);
                                goToOrderListActivity();
                            }
                            else {
                                // An unrecognised non-empty invoice status throws instead of
                                // guessing an outcome.
                                throw new RuntimeException("unknown invoice status: " + invoiceStatus);
                            }
                        }
                    }
                    else {
                        setStatus(STATUS_DONE);
                        goToOrderListActivity();
                    }

                }
                else {
                    setStatus(STATUS_CANCEL);
                    goToOrderListActivity();
                }
			}
			else if(resultCode == 101) {
                // A failed cancel still stops the taximeter service and marks the session as moved
                // to done, leaving the continue caption available.
                if(requestCode == HTTP_REQUEST_CANCEL_ORDER) {
                    stopTaxometerServiceWithShowContinueProcessButton(Session.getActiveSessionForOrderId(orderInfo.getId()), true);
                }
				String message = data.getExtras().getString("message");
				final int code = data.getIntExtra("code", -1);
				// Codes -1, 49, 52 and 53 only show a toast and resume polling at once; any other
				// code shows an alert and resumes polling when it is dismissed with OK.
				if (code == -1 || code == 49 || code == 53 || code == 52) {
				    toast(message);
					startPoolingListenStatus();
				}
				else {
					alert(message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
									startPoolingListenStatus();
							}
						});
				}
			}
		} else if(requestCode == REQUEST_ORDER_NOTIFY_ACCEPTED) {
			if(resultCode == RESULT_OK) {
				// Confirmation accepted: the order becomes active, polling starts and the
				// taximeter state is set up.
				setStatus(STATUS_ACTIVE);
				startPoolingListenStatus();
				initTaxometer();
			} else if(resultCode == 101){
				// On failure the server's JSON, when present and parseable, updates the order
				// status; a parse error is ignored and only the message is shown.
				String jsonResult = data.getStringExtra("result");
				if(jsonResult != null && jsonResult.length() > 0) {										
					try {
						JSONObject jsonObject = new JSONObject(jsonResult);

						orderInfo.changeStatusOrder(jsonObject);
					} catch (JSONException e1) {				}
				}
				
				alert(data.getStringExtra("message"));
			} else if(resultCode == 0) {
				alert("Операция отменена пользователем");
			}
		} else if(requestCode == REQUEST_ENTER_ARRIVED_TIME) {
			if(resultCode == Activity.RESULT_OK) {
				// Minutes chosen in the picker; -1 when the extra is missing.
				int timeMinute = data.getIntExtra("arrived_time", -1);
				notifyArrivedTime((int)orderInfo.id, timeMinute, REQUEST_NOTIFY_ARRIVED_TIME);
			}
		} else if(requestCode == REQUEST_NOTIFY_ARRIVED_TIME) {
			if(resultCode == Activity.RESULT_OK) {
				setStatus(STATUS_ACTIVE);
				startPoolingListenStatus();
				initTaxometer();
			} else {
                // On failure the message, or a fallback when it is empty, is shown and the driver
                // is asked again through startNotifyAccepted.
                CharSequence message = data.getStringExtra("message");
                if(TextUtils.isEmpty(message)) {
                    message = "Неизвестная ошибка";
                }
                toast(message);

				startNotifyAccepted();
			}
		}
        else if(requestCode == TAXIMETER_FINISH_WITH_NEW_PRICE) {
            if(Activity.RESULT_OK == resultCode) {
                // The taximeter's final total becomes the order tariff, and the details switch to
                // the known-price text before the total alert is shown.
                double totalPrice = data.getExtras().getDouble("total_price");
                didUpdateAfterChangeOrderPrice(totalPrice);
                textViewPromoCodeInfoDetails.setText(R.string.label_promotional_code_details_known_price);
                showAlert((float) totalPrice);
            }
        }
        else if (requestCode == HTTP_REQUEST_DONE_ORDER_WITH_SWITCH_TO_CASH) {
            if (resultCode == Activity.RESULT_OK) {
                // Cash completion needs no invoice handling: balances are updated and the order is
                // done.
                DoneOrder doneOrder = data.getParcelableExtra("response");
                if (doneOrder == null) {
                    throw new IllegalStateException("doneOrder is null");
                }

                final AuthInfo authInfo = User.get(this);
                if(authInfo != null) {
                    authInfo.balance = doneOrder.balance;
                    authInfo.balance_earned = doneOrder.balance_earned;
                    authInfo.save(this);
                }

                setStatus(STATUS_DONE);
                goToOrderListActivity();
            }
        } else if (requestCode == HTTP_REQUEST_ORDER_STATUS_TO_WAIT_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The order is left in the waiting-for-client-payment status and the driver leaves
                // the screen.
                setStatus(STAT_WAIT_CLIENT_PAYMENT);
                goToOrderListActivity();
            }
            else if (resultCode == 101) {
                final String message = data.getStringExtra("message");
                alert(message);
            }
        }
    }

    /**
     * Payment-by-card failure dialog that cannot be dismissed. Taken cash completes the order as
     * cash; waiting moves it to waiting for payment. Each sends its own request code.
     */
    void showInvoiceAlertWithWaitSelectPayMethod(String invoiceMsg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setCancelable(false);
        alert.setTitle("Ошибка при оплате картой");
        alert.setMessage(invoiceMsg + "\r\nЕсли вы не брали с клиента деньги, администрация в любом случае разберётся с Вашим заказом в кратчайшие сроки, а Вы можете работать дальше. Спасибо!");
        alert.setPositiveButton("Взял наличные", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _safe_dismiss(dialog);
                doneOrderWithSwitchToCash((int)orderInfo.getId(), HTTP_REQUEST_DONE_ORDER_WITH_SWITCH_TO_CASH);
            }
        });
        alert.setNegativeButton("Ожидать оплату картой", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _safe_dismiss(dialog);
                orderStatusToWaitPayment((int)orderInfo.getId(), HTTP_REQUEST_ORDER_STATUS_TO_WAIT_PAYMENT);
            }
        });
        alert.show();
    }
		
	/**
	 * Fills four placeholders: taximeter price, absolute difference, the less/more word and the
	 * fixed price. Without a promo code, a total of 350 against a tariff of 300 gives 350, 50, the
	 * "more" word and 300, each formatted by the stored country. With a promo code both prices
	 * first go through getTotalPriceWithRefund.
	 */
	private String getLessOrAboveNotifyMessage(Session activeSession) {
        boolean isLess = activeSession.totalPriceIsLessThanOrderFixPrice(orderInfo, taxometerConfig);
        String lessOrAboveInnerMsg = isLess ? "меньше" : "больше";

        String notifyMessage = "Цена по Таксометру %s, что на %s %s, чем фиксированная в %s";
        if (orderInfo.promotional_code != null) {
            notifyMessage = String.format(notifyMessage,
                    Country.getCountryBySharedPref(getContext()).formatPrice(orderInfo.promotional_code.getTotalPriceWithRefund((float) activeSession.total_price)),
                    Country.getCountryBySharedPref(getContext()).formatPrice(Math.abs(orderInfo.promotional_code.getTotalPriceWithRefund((float) activeSession.total_price) - orderInfo.promotional_code.getTotalPriceWithRefund(orderInfo.tariff))),
                    lessOrAboveInnerMsg,
                    Country.getCountryBySharedPref(getContext()).formatPrice(orderInfo.promotional_code.getTotalPriceWithRefund(orderInfo.tariff))
            );
        } else {
            notifyMessage = String.format(notifyMessage,
                    Country.getCountryBySharedPref(getContext()).formatPrice(activeSession.total_price),
                    Country.getCountryBySharedPref(getContext()).formatPrice(Math.abs(activeSession.total_price - orderInfo.tariff)),
                    lessOrAboveInnerMsg,
                    Country.getCountryBySharedPref(getContext()).formatPrice(orderInfo.tariff)
            );
        }


        return notifyMessage;
    }

    /**
     * With discardAutoStart the session is marked as moved to done, so initTaxometer will not
     * auto-start the service and the button later resumes it. The service is then stopped and the
     * button shows done or continue; a null session only stops the service and shows continue.
     */
    private void stopTaxometerServiceWithShowContinueProcessButton(Session session, boolean discardAutoStart) {
        if(discardAutoStart && session != null) {
            session.did_move_order_to_done_status = 1;
            session.saveWithAutoDatabase();
        }
        stopTaxometerService();
        goToTaximeterWrapper.setVisibility(View.VISIBLE);
        goToTaximeter.setText(session != null && session.isDone() ? CAPTION_FOR_DONE_SESSION : CAPTION_FOR_CONTINUE_SESSION);
    }

    /**
     * Saves the new total as the order tariff (narrowed to float) and re-renders the price. The
     * visibility toggle and the invalidations force the price views to redraw.
     */
    private void didUpdateAfterChangeOrderPrice(double total_price) {
        orderInfo.tariff = (float)total_price;
        orderInfo.saveWithAutoDatabase();
        setOrderTariffDependingOnThePromotionalCode(orderInfo.getTariff());
        findViewById(R.id.tariffWrapper).setVisibility(View.INVISIBLE);
        findViewById(R.id.tariffWrapper).setVisibility(View.VISIBLE);
        findViewById(R.id.tariffWrapper).postInvalidateDelayed(100);
        findViewById(R.id.orderInfo).postInvalidate();
    }

    /**
     * When the promo refund goes to the driver and may already be shown, the driver's price is the
     * tariff minus the refund, floored at zero: 300 with a refund of 100 shows 200 and the refund
     * line, while a refund of 400 shows 0. Otherwise the refund line is hidden and the price shown
     * is getTotalPriceWithRefund for a non-refund promo, or the raw tariff.
     */
    private void setOrderTariffDependingOnThePromotionalCode(float tariffOrigin) {
        final PromoCodeInfo promoCodeInfo = orderInfo.getPromoCodeInfo();
        if(promoCodeInfo != null && promoCodeInfo.isRefundToDriver() && isPromotionalCodeReadyForDisplay()) {
            textViewPromoCodeRefund.setVisibility(View.VISIBLE);
            final float refundValue = promoCodeInfo.getRefundValue(tariffOrigin);
            textViewPrice.setText(Country.getCountryBySharedPref(this).formatPrice(tariffOrigin > refundValue ? tariffOrigin - refundValue : 0.0));
            textViewPromoCodeRefund.setText(String.format(
                    getString(R.string.placeholder_promotional_code_refund_details),
                    Country.getCountryBySharedPref(this).formatPrice(refundValue))
            );
        } else {
            textViewPromoCodeRefund.setVisibility(View.GONE);
            float settingTariff = tariffOrigin;
            if (promoCodeInfo != null) {
                if(!promoCodeInfo.isRefundToDriver()) {
                    settingTariff = promoCodeInfo.getTotalPriceWithRefund(tariffOrigin);
                }
            }

            textViewPrice.setText(Country.getCountryBySharedPref(this).formatPrice(settingTariff));
        }
    }

    /**
     * Final total alert. A promo code shown to the driver adds its refund value; a promo code that
     * is not shown to the driver only changes the total through getTotalPriceWithRefund; with no
     * promo code the price is shown as is.
     */
    private void showAlert(float price) {
        final PromoCodeInfo promoCodeInfo = orderInfo.getPromoCodeInfo();
        if(promoCodeInfo != null) {
            if(promoCodeInfo.shouldDisplayToDriver()) {
                alert(String.format(getString(R.string.placeholder_total_price_alert_with_promo),
                        Country.getCountryBySharedPref(getApplicationContext()).formatPrice(promoCodeInfo.getTotalPriceWithRefund(price)),
                        Country.getCountryBySharedPref(getApplicationContext()).formatPrice(promoCodeInfo.getRefundValue(price))
                ));
            } else {
                alert(String.format(getString(R.string.placeholder_total_price_alert),
                        Country.getCountryBySharedPref(getApplicationContext()).formatPrice(promoCodeInfo.getTotalPriceWithRefund(price))
                ));
            }
        } else {
            alert(String.format(getString(R.string.placeholder_total_price_alert),
                    Country.getCountryBySharedPref(getApplicationContext()).formatPrice(price)
            ));
        }
    }

    /**
     * Ready once more than 420 s have passed since acceptance, the status contains going or
     * arrived, or the stored session is done. For example, an order accepted 480 s ago is ready.
     * Being ready also cancels the pending check, as a side effect.
     */
    private boolean isPromotionalCodeReadyForDisplay() {
        boolean isReady = false;
        final long passed = (System.currentTimeMillis() - orderInfo.accepting_timestamp) / 1000;
        final Session activeSession = Session.getActiveSessionForOrderId(orderInfo.id);
        final boolean isSessionDone = activeSession != null && activeSession.isDone();
        if (passed > NEED_PASSED_FOR_SHOW_PROMO_CODE_SEC || orderInfo.status.contains(STATUS_ARRIVED) || orderInfo.status.contains(STATUS_GOING) || isSessionDone) {
            isReady = true;
        }

        if(isReady) {
            handler.removeCallbacks(checkNotifyPromoCode);
        }
        return isReady;
    }


    /**
     * Handler bound to the thread that constructs the activity (the main thread), so both
     * runnables below may touch views.
     */
    final Handler handler = new Handler();
    /**
     * Runs every second until 600 s have passed since acceptance, then shows the notice for card
     * orders. It stops rescheduling once the notice flag is already set.
     */
    protected Runnable checkNotifyOrderByCardCode = new Runnable() {
        @Override
        public void run() {
            boolean shouldShow = (System.currentTimeMillis() - orderInfo.accepting_timestamp) / 1000 > NEED_PASSED_FOR_NOTIFY_CARD_METHOD_SEC;
            if(shouldShow) {
                if(orderInfo.isCardPaymentMethod()) {
                    showOrderByCardNotifyLayout();
                }
            } else if(!orderInfo.is_notify_card_pay_method) {
                handler.postDelayed(this, 1000);
            }

        }
    };

    /**
     * Runs every second until isPromotionalCodeReadyForDisplay returns true, then shows the promo
     * layout.
     */
    protected Runnable checkNotifyPromoCode = new Runnable() {
        @Override
        public void run() {
            boolean shouldShow = isPromotionalCodeReadyForDisplay();
            if(shouldShow) {
                showPromoCodeInfoLayout();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

   /**
    * Shows the delivery countdown sent by the order service. Integer.MAX_VALUE, the default for a
    * missing extra, hides the view. Minutes and seconds are taken from the absolute value, so 75
    * shows "01:15" and an overdue -30 shows "00:30". The colour is chosen by band: above 120 s, 1
    * to 120 s, and zero or less.
    */
   BroadcastReceiver countdownDeliveryTimerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!action.contains("com.lanleza.taxi.OrderParsingService.COUNTDOWN_DELIVERY_TIMER_BROADCAST_ACTION")) {
                return;
            }

            final int timeRemainingSeconds = intent.getIntExtra("timeRemainingSeconds", Integer.MAX_VALUE);
            if(timeRemainingSeconds != Integer.MAX_VALUE) {
                findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.VISIBLE);

                String minutesString = String.format("%02d", Math.abs(timeRemainingSeconds) / 60);
                String secondsString = String.format("%02d", Math.abs(timeRemainingSeconds) % 60);
                final String timeString = minutesString + ':' + secondsString;

                final TextView countdownDeliveryTimerView = (TextView)findViewById(R.id.countdownDeliveryTimer);
                countdownDeliveryTimerView.setText(timeString);

                if(timeRemainingSeconds > 0) {
                    if(timeRemainingSeconds > 2 * 60) {
                        countdownDeliveryTimerView.setTextColor(Color.parseColor("#328f03"));
                    }
                    else {
                        countdownDeliveryTimerView.setTextColor(Color.parseColor("#e26512"));
                    }
                }
                else {
                    countdownDeliveryTimerView.setTextColor(Color.parseColor("#bc0f09"));
                }
            }
            else {
                findViewById(R.id.countdownDeliveryTimerWrapper).setVisibility(View.GONE);
            }
        }
    };

}
