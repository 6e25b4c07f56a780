/*
 * A modal loading screen that runs one server command chosen by the Class stored in its launching
 * Intent under "cmdClass". startActionMode matches that class, creates the command with this
 * activity, and stores it in iqWebService. It then starts the command with arguments read from
 * Intent extras. The command answers through the IQWebServiceProtocol callbacks successResult or
 * errorResult, which pack the reply and the caller's "bundle" extra into a result Intent and call
 * finish(). Back presses are swallowed, and onDestroy closes whichever command was stored last.
 */
package com.cytebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.R;
import com.cytebex.datalayer.commands.clients.IQAcceptOfferCmd;
import com.cytebex.datalayer.commands.clients.IQCancelOfferCmd;
import com.cytebex.datalayer.commands.clients.IQCancelOrderReasonCmd;
import com.cytebex.datalayer.commands.clients.IQChangeCardTypeCmd;
import com.cytebex.datalayer.commands.clients.IQContinueCreateOrder;
import com.cytebex.datalayer.commands.clients.IQContinueOrderCmd;
import com.cytebex.datalayer.commands.clients.IQGetRegisteredPromoCodes;
import com.cytebex.datalayer.commands.clients.IQPayDoneOrder;
import com.cytebex.datalayer.commands.clients.IQPrepareOrderCmd;
import com.cytebex.datalayer.commands.clients.IQRegisterPromoCode;
import com.cytebex.datalayer.commands.clients.IQRemoveOrderCmd;
import com.cytebex.datalayer.commands.clients.IQVoteCmd;
import com.cytebex.datalayer.commands.clients.IQWillBeGoingCmd;
import com.cytebex.datalayer.commands.drivers.IQAcceptOrderCmd;
import com.cytebex.datalayer.commands.drivers.IQActiveOrdersCmd;
import com.cytebex.datalayer.commands.drivers.IQAddOrderInFilter;
import com.cytebex.datalayer.commands.drivers.IQCancelOrderCmd;
import com.cytebex.datalayer.commands.drivers.IQChangeStatusCmd;
import com.cytebex.datalayer.commands.drivers.IQDoneOrderCmd;
import com.cytebex.datalayer.commands.drivers.IQDoneOrderWithSwitchToCash;
import com.cytebex.datalayer.commands.drivers.IQGpsUpdateCmd;
import com.cytebex.datalayer.commands.drivers.IQLoadPolygon;
import com.cytebex.datalayer.commands.drivers.IQNotifyAcceptedCmd;
import com.cytebex.datalayer.commands.drivers.IQNotifyArrivedTime;
import com.cytebex.datalayer.commands.drivers.IQOrderStatusToWaitPaymentCmd;
import com.cytebex.datalayer.commands.drivers.IQRemoveOfferCmd;
import com.cytebex.datalayer.commands.drivers.IQTakeOrderCmd;
import com.cytebex.datalayer.commands.general.IQAuthCmd;
import com.cytebex.datalayer.commands.general.IQChangeDataCmd;
import com.cytebex.datalayer.commands.general.IQExitCmd;
import com.cytebex.datalayer.commands.general.IQForgotPasswordCmd;
import com.cytebex.datalayer.commands.general.IQGetProfileCmd;
import com.cytebex.datalayer.commands.general.IQRegisterPhoneCmd;
import com.cytebex.datalayer.entity.BmCardType;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.OrderAddInfo;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.request.DataClient;
import com.cytebex.datalayer.request.DataDriver;
import com.cytebex.datalayer.request.RegisterClient;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every command gets this activity twice: in its constructor and as the protocol listener passed
 * to the method that starts it. Its replies therefore land in successResult or errorResult below.
 */
public class LoadDialog extends TrackedActivity implements IQWebServiceProtocol{

	/**
	 * Extra names in the result Intent. ERROR_RESULT_KEY holds the JSON text of the server's error
	 * results, while ERROR_CODE_KEY and ERROR_MESSAGE_KEY hold the values given to errorResult.
	 * RESPONSE_OBJECT_KEY holds the entity given to successResult.
	 */
	public static final String ERROR_RESULT_KEY = "result";
	public static final String ERROR_CODE_KEY = "code";
	public static final String ERROR_MESSAGE_KEY = "message";
	public static final String RESPONSE_OBJECT_KEY = "response";

	/**
	 * Result code set by errorResult. It differs from RESULT_OK and RESULT_CANCELED, so the
	 * caller's onActivityResult can tell a server error from success or cancellation.
	 */
	public static final int RESULT_ERROR = 101;
	/**
	 * Last command created by saveServiceInstance. It is kept so onDestroy can close it, and each
	 * branch stores it before starting the command.
	 */
	IQWebService iqWebService;

	private TextView statusOperation;
	
	/**
	 * Public and null-guarded, so it can be called at any time. Only the accept-order and polygon
	 * branches set a status text; every other command leaves the layout's own text.
	 */
	public void changeStatus(String text) {
		if (statusOperation != null)
			statusOperation.setText(text);
	}
	
	/**
	 * With Back ignored, the screen closes through the finish() calls in the two callbacks rather
	 * than by the user leaving a request half done.
	 */
	@Override
	public void onBackPressed() {
		// не завршаем
	};
	
	@Override
	public void onCreate(Bundle saveInstance) {
		// 1. Запрещаем заголовок Activity
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title window feature above must be requested before setContentView below, because
		// Android rejects feature requests once content has been added.
		super.onCreate(saveInstance);

		this.setContentView(R.layout.modal_loading);

        statusOperation = (TextView) findViewById(R.id.statusOperation);

        // onCreate does not look at saveInstance. A configuration change does not recreate this
        // screen (configChanges in the manifest), so a command under way is not sent twice.
        Serializable extra = getIntent().getSerializableExtra("cmdClass");

        // If the extra is missing or not a Class, nothing is started and neither callback runs.
        // The same happens when startActionMode finds no matching class.
        if (extra != null && extra instanceof Class) {
            Class runClass = (Class) extra;
            startActionMode(runClass);
        }
	}

    /**
     * Выбор действия и старт веб-сервиса
     * @param runClass
     */
    private void startActionMode(Class runClass) {
        // Для драйвера
        if( runClass == IQAcceptOrderCmd.class ) {
            // Set before the command starts, so the text is visible while the request is pending.
            changeStatus("Создание предложения для клиента...");
            acceptOrderCmd();

        } else if( runClass == IQActiveOrdersCmd.class ){
            getActiveOrdersCmd();

        } else if( runClass == IQAddOrderInFilter.class ){
            addOrderInFilterCmd();

        } else if( runClass == IQCancelOrderCmd.class ){
            cancelOrderWithNoticeCmd();

        } else if( runClass == IQChangeStatusCmd.class ){
            changeStatusDriverCmd();

        } else if( runClass == IQDoneOrderCmd.class ){
            doneOrderCmd();

        } else if( runClass == IQPayDoneOrder.class ){
            payDoneOrderCmd();

        } else if( runClass == IQDoneOrderWithSwitchToCash.class ){
            doneOrderWithSwitchToCashCmd();

        } else if( runClass == IQOrderStatusToWaitPaymentCmd.class ){
            orderStatusToWaitPaymentCmd();

        } else if( runClass == IQGpsUpdateCmd.class ){
            gpsUpdateCmd();

        } else if( runClass == IQNotifyAcceptedCmd.class ){
            notifyAcceptedCmd();

        } else if( runClass == IQRemoveOfferCmd.class ){
            removeOfferCmd();

        } else if( runClass == IQTakeOrderCmd.class ){
            takeOrderCmd();

        } else if( runClass == IQNotifyArrivedTime.class ){
            notifyArrivedTime();

        } else if( runClass == IQAuthCmd.class ){
            authUserCmd();

        } else if( runClass == IQChangeDataCmd.class ){
            changeDataCmd();

        } else if( runClass == IQExitCmd.class ){
            exitCmd();

        } else if( runClass == IQForgotPasswordCmd.class ){
            forgotPasswordCmd();

        } else if( runClass == IQRegisterPhoneCmd.class ){
            registerUserCmd();

            // Для клиента
        } else if( runClass == IQAcceptOfferCmd.class ){
            acceptOfferCmd();

        } else if( runClass == IQCancelOfferCmd.class ){
            cancelOfferCmd();

        } else if( runClass == IQCancelOrderReasonCmd.class ){
            cancelOrderWithReasonCmd();

        } else if( runClass == IQContinueOrderCmd.class ){
            continueOrderCmd();

        } else if( runClass == IQPrepareOrderCmd.class ){
            prepareOrderCmd();

        } else if( runClass == IQRemoveOrderCmd.class ){
            removeOrderCmd();

        } else if( runClass == IQVoteCmd.class ){
            voteCmd();

        } else if( runClass == IQWillBeGoingCmd.class ){
            willBeGoingCmd();

        } else if( runClass == IQContinueCreateOrder.class ){
            continueCreateOrderCmd();

		} else if( runClass == IQLoadPolygon.class ){
			// The polygon and profile commands need no extras and are built inline rather than in
			// a helper. They are still stored first so onDestroy can close them.
			IQLoadPolygon iqLoadPolygon = new IQLoadPolygon(this);
			saveServiceInstance(iqLoadPolygon);
			changeStatus("Получение полигона для Вашего города, который указан в профиле");
			iqLoadPolygon.start(this);

		} else if( runClass == IQGetProfileCmd.class ){
			IQGetProfileCmd iqGetProfileCmd = new IQGetProfileCmd(this);
			saveServiceInstance(iqGetProfileCmd);
			iqGetProfileCmd.start(this);

        } else if(runClass == IQChangeCardTypeCmd.class){
            changeCardTypeCmd();
        } else if(runClass == IQRegisterPromoCode.class){
            registerPromoCode();
        } else if(runClass == IQGetRegisteredPromoCodes.class){
            getRegisteredPromoCodes();
        }
        }

    /**
     * Most helpers read "orderId" with -1 as the default for a missing extra. The assert only
     * states that the caller must supply a real id.
     */
    private void willBeGoingCmd() {
        IQWillBeGoingCmd cmd = new IQWillBeGoingCmd(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        assert orderId != -1;

        cmd.willBeGoing(orderId, this);
    }

    /**
     * The "mark" extra is a float. "clientReview" is passed as is, so it is null when the caller
     * omitted it.
     */
    private void voteCmd() {
        IQVoteCmd cmd = new IQVoteCmd(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        assert orderId != -1;

        int driverId = getIntent().getIntExtra("driverId", -1);
        assert driverId != -1;

        float mark = getIntent().getFloatExtra("mark", -1);
        assert mark != -1;

        String clientReview = getIntent().getStringExtra("clientReview");

        cmd.voteToOrder(orderId, driverId, mark, clientReview, this);
    }

    /**
     * Sends only the order id, read with the same -1 default as the other order commands.
     */
    private void removeOrderCmd() {
        IQRemoveOrderCmd cmd = new IQRemoveOrderCmd(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        assert orderId != -1;

        cmd.removeOrder(orderId, this);
    }

    private void prepareOrderCmd() {
        IQPrepareOrderCmd cmd = new IQPrepareOrderCmd(this);
        saveServiceInstance(cmd);

        // With "isJson" true, the caller's prepared JSON string is sent unchanged. Otherwise the
        // order is built from Place and OrderAddInfo parcelables, and any of them the caller left
        // out arrive as null.
        if (getIntent().getBooleanExtra("isJson", false))
        {// получаем из json строки
            String json = getIntent().getStringExtra("json");
            cmd.prepareOrder(json, this);

        } else {
            Place whereFrom = getIntent().getParcelableExtra("whereFrom");

            Place whereTo = getIntent().getParcelableExtra("whereTo");

            ArrayList<Place> wayPoints = getIntent().getParcelableArrayListExtra("wayPoints");

            OrderAddInfo orderAddInfo = getIntent().getParcelableExtra("orderAddInfo");

            cmd.prepareOrder(whereFrom, whereTo, wayPoints, orderAddInfo, this);
        }

    }

    /**
     * Resumes the order named by "orderId", which must be supplied like in the other order
     * commands.
     */
    private void continueOrderCmd() {
        IQContinueOrderCmd cmd = new IQContinueOrderCmd(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        assert orderId != -1;

        cmd.continueOrderAction(orderId, this);
    }

    private void continueCreateOrderCmd() {
        IQContinueCreateOrder cmd = new IQContinueCreateOrder(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        // Unlike orderId, "addTariff" has a usable default of 0. A missing extra therefore calls
        // start(orderId, 0, this).
        int addTariff = getIntent().getIntExtra("addTariff", 0);
        assert orderId != -1;
        cmd.start(orderId, addTariff, this);
    }

    /**
     * "reason" is free text and is null when absent. It is sent with the order id through
     * cancelOrderWithNotice.
     */
    private void cancelOrderWithReasonCmd() {
        IQCancelOrderReasonCmd cmd = new IQCancelOrderReasonCmd(this);
        saveServiceInstance(cmd);

        int orderId = getIntent().getIntExtra("orderId", -1);
        assert orderId != -1;

        String reason = getIntent().getStringExtra("reason");

        cmd.cancelOrderWithNotice(orderId, reason, this);
    }

    /**
     * Offer commands use "offerId" rather than "orderId", with the same -1 default.
     */
    private void cancelOfferCmd() {
        IQCancelOfferCmd cmd = new IQCancelOfferCmd(this);
        saveServiceInstance(cmd);

        int offerId = getIntent().getIntExtra("offerId", -1);
        assert offerId != -1;

        cmd.cancelOffer(offerId, this);
    }

    private void acceptOfferCmd() {
        IQAcceptOfferCmd cmd = new IQAcceptOfferCmd(this);
        saveServiceInstance(cmd);

        int offerId = getIntent().getIntExtra("offerId", -1);
        assert offerId != -1;

        cmd.acceptOffer(offerId, this);
    }

    //====================== Пользователи ===============================================

	// ссылка на сервис
    private void saveServiceInstance(IQWebService iqWebService) {
		this.iqWebService = iqWebService;
	}

	private void registerUserCmd() {
		// The step must be 0, 1 or 2, and -1 means the extra is missing. The check runs before any
		// command is created, so a throw here happens inside onCreate with nothing stored.
		// Example: step 1 calls verifyPhone(phone, code).
		int step = getIntent().getIntExtra("step", -1);
		if (step == -1)
			throw new IllegalArgumentException("Please set step number for registerUserCmd(); action");
		else if (step > 2)
			throw  new IllegalArgumentException("Step number for registerUserCmd(); no valid");


		String phone = getIntent().getStringExtra("phone");
		String code = getIntent().getStringExtra("code");
		IQRegisterPhoneCmd cmd = new IQRegisterPhoneCmd(this);
		saveServiceInstance(cmd);
		
		switch (step) {
		case 0:
			cmd.registerPhone(phone, this);
			break;
		case 1:
			cmd.verifyPhone(phone, code, this);
			break;
		case 2:
			// The RegisterClient parcelable is read only for the last step. Steps 0 and 1 use just
			// the phone and code extras.
			RegisterClient registerClient = getIntent().getParcelableExtra("registerClient");
			cmd.completeRegisterClient(registerClient, this);
			break;
		}
	}

	private void forgotPasswordCmd() {
		// Same step range as registration. Step 2 sends phone, code and the new password together,
		// so the caller must pass again the code used in step 1.
		int step = getIntent().getIntExtra("step", -1);
		if (step == -1)
			throw new IllegalArgumentException("Please set step number for forgotPasswordCmd(); action");
		else if (step > 2)
			throw new IllegalArgumentException("Step number for forgotPasswordCmd(); no valid");

		String phone = getIntent().getStringExtra("phone");
		String code = getIntent().getStringExtra("code");
		String password = getIntent().getStringExtra("password");
		IQForgotPasswordCmd iqForgotPasswordCmd = new IQForgotPasswordCmd(this);
		saveServiceInstance(iqForgotPasswordCmd);

		switch (step) {
			case 0:
				iqForgotPasswordCmd.requestForgot(phone, this);
				break;
			case 1:
				iqForgotPasswordCmd.verifyPhone(phone, code, this);
				break;
			case 2:
				iqForgotPasswordCmd.changePassword(phone, code, password, this);
				break;
		}
	}

	private void exitCmd() {
		// Needs no extras; the command receives only this activity.
		IQExitCmd iqExitCmd = new IQExitCmd(this);
		saveServiceInstance(iqExitCmd);
		iqExitCmd.exitAction(this);
	}

	private void changeDataCmd() {
		IQChangeDataCmd cmd = new IQChangeDataCmd(this);
		saveServiceInstance(cmd);

		// The application's project type decides which profile parcelable is expected. A driver
		// build sends DataDriver plus an optional photo path.
		if (AbstractApplication.typeProject == AbstractApplication.TypeProject.DRIVER) {
			DataDriver dataDriver = getIntent().getParcelableExtra("dataDriver");
			String photoPath = getIntent().getStringExtra("photoPath");
			cmd.changeDataDriverAction(dataDriver, photoPath, this);

		} else {
			Parcelable extra = getIntent().getParcelableExtra("dataClient");
			// In a client build, if the extra is absent or not a DataClient, no command is started
			// and the screen gets no reply.
			if (extra instanceof DataClient) {
				DataClient data = (DataClient) extra;
				cmd.changeDataClientAction(data, this);
			}
		}

	}

	private void authUserCmd() {
		IQAuthCmd cmd = new IQAuthCmd(this);
		saveServiceInstance(cmd);

		String phone = getIntent().getStringExtra("phone");
		String password = getIntent().getStringExtra("password");
		// Missing coordinates reach auth as null rather than 0, through getDoubleObject.
		Double lat = getDoubleObject("latitude");
		Double lng = getDoubleObject("longitude");
		String appVersion = getIntent().getStringExtra("appVersion");

		cmd.auth(phone, password, appVersion, lat, lng, this);
	}

	//====================== Driver Client Commands ======================
	private void removeOfferCmd() {
		// Driver-side removal of an offer, keyed by "offerId".
		IQRemoveOfferCmd cmd = new IQRemoveOfferCmd(this);
		saveServiceInstance(cmd);

		int offerId = getIntent().getIntExtra("offerId", -1);
		assert offerId != -1;

		cmd.removeOffer(offerId, this);
	}

	private void notifyAcceptedCmd() {
		// Sends a notification for the order named by "orderId".
		IQNotifyAcceptedCmd cmd = new IQNotifyAcceptedCmd(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		assert orderId != -1;

		cmd.sendNotify(orderId, this);

	}

	private void gpsUpdateCmd() {
		IQGpsUpdateCmd cmd = new IQGpsUpdateCmd(this);
		saveServiceInstance(cmd);

        // A missing "speed" extra becomes 0 and is boxed to match the Float parameter. The first
        // argument to update is always 0L.
        Float speed  = getIntent().getFloatExtra("speed", 0f);

		cmd.update(0L, getDoubleObject("latitude"), getDoubleObject("longitude"), speed, this);
	}

	private void doneOrderCmd() {
		IQDoneOrderCmd cmd = new IQDoneOrderCmd(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		assert orderId != -1;


		int duration_inside = getIntent().getIntExtra("durationInside", -1);
		int duration_outside = getIntent().getIntExtra("durationOutside", -1);

		// The short form is used only when both durations are missing. If only one is given, both
		// go through and the missing one is sent as -1. Example: durationInside=120 alone gives
		// doneOrder(id, 120, -1).
		if (duration_inside ==-1 && duration_outside==-1) {

			cmd.doneOrder(orderId, this);

		} else {

			cmd.doneOrder(orderId, duration_inside, duration_outside, this);

		}

	}

	private void doneOrderWithSwitchToCashCmd() {
		IQDoneOrderWithSwitchToCash cmd = new IQDoneOrderWithSwitchToCash(this);
		saveServiceInstance(cmd);

		// Unlike most helpers, there is no assert here, and a missing id is forwarded as -1. The
		// same holds for the two payment commands below.
		int orderId = getIntent().getIntExtra("orderId", -1);
		cmd.doneOrder(orderId, this);
	}

	private void orderStatusToWaitPaymentCmd() {
		IQOrderStatusToWaitPaymentCmd cmd = new IQOrderStatusToWaitPaymentCmd(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		// Moves the order to a waiting-for-payment status using only its id.
		cmd.orderStatusToWaitPayment(orderId, this);
	}

	private void payDoneOrderCmd() {
		IQPayDoneOrder cmd = new IQPayDoneOrder(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		// Sends the order id to the pay-done command with no other data.
		cmd.payDoneOrder(orderId, this);
	}

	private void changeStatusDriverCmd() {
		IQChangeStatusCmd cmd = new IQChangeStatusCmd(this);
		saveServiceInstance(cmd);

		String status = getIntent().getStringExtra("status");
		// Expects "busy" or "free", in any letter case.
		assert status.equalsIgnoreCase("busy") || status.equalsIgnoreCase("free");
		cmd._setStatus(status, this);
	}

	private void cancelOrderWithNoticeCmd() {
		IQCancelOrderCmd cmd = new IQCancelOrderCmd(this);
		saveServiceInstance(cmd);

		// This id is read as a long, so the caller must put a long extra. Bundle returns the -1
		// default when the stored value is an int.
		long orderId = getIntent().getLongExtra("orderId", -1);
		assert orderId != -1;

		String notice = getIntent().getStringExtra("notice");
		cmd.cancelOrderWithNotice(orderId, notice, this);
	}

	private void addOrderInFilterCmd() {
		IQAddOrderInFilter cmd = new IQAddOrderInFilter(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		assert orderId != -1;

		// Adds the order named by "orderId" through the filter command.
		cmd.addOrderInFilter(orderId, this);
	}

	private void getActiveOrdersCmd() {
		IQActiveOrdersCmd cmd = new IQActiveOrdersCmd(this);
		saveServiceInstance(cmd);

		String type = getIntent().getExtras().getString("type");

		// The "type" extra is compared without regard to case. Any value other than FETCH_ACTIVE
		// or FETCH_SLEEP starts no request.
		if ("FETCH_ACTIVE".equalsIgnoreCase(type)) {
			cmd.getActiveOrders(this);
		} else if ("FETCH_SLEEP".equalsIgnoreCase(type)) {
			cmd.getSleepOrders(this);
		}
	}

	private void acceptOrderCmd() {
		IQAcceptOrderCmd cmd = new IQAcceptOrderCmd(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		assert orderId != -1;

		// The tariff offered with the order comes as a float, with -1 marking a missing extra.
		float tariff = getIntent().getFloatExtra("tariff", -1f);
		assert tariff != -1;

		cmd.acceptOrderId(orderId, tariff, this);
	}

	private void takeOrderCmd() {
		IQTakeOrderCmd cmd = new IQTakeOrderCmd(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		assert orderId != -1;

		// Starts the take-order command with only the order id.
		cmd.start(orderId, this);
	}

	private void notifyArrivedTime() {
		IQNotifyArrivedTime cmd = new IQNotifyArrivedTime(this);
		saveServiceInstance(cmd);

		int orderId = getIntent().getIntExtra("orderId", -1);
		// Both extras are required. arrivedTime is an int forwarded unchanged to start.
		int arrivedTime = getIntent().getIntExtra("arrivedTime", -1);

		assert orderId != -1;
		assert arrivedTime != -1;

		cmd.start(orderId, arrivedTime, this);
	}

	private void changeCardTypeCmd(){
	    IQChangeCardTypeCmd cmd = new IQChangeCardTypeCmd(this);
	    saveServiceInstance(cmd);
	
	    BmCardType type = getIntent().getParcelableExtra("bmCardType");
	    // A missing "instrument_id" is forwarded as -1, and a missing card type as null.
	    long instrumentId = getIntent().getLongExtra("instrument_id", -1);

	    cmd.start(instrumentId, type, this);
    }

    private void registerPromoCode() {
        IQRegisterPromoCode cmd = new IQRegisterPromoCode(this);
        saveServiceInstance(cmd);

        String promoCode = getIntent().getStringExtra("promo_code");
        // Only a non-empty code is sent. With a missing or empty code, the command is created and
        // stored but never started.
        if (promoCode != null && !promoCode.equals(""))
            cmd.registerPromoCode(promoCode, this);
    }

    private void getRegisteredPromoCodes() {
        IQGetRegisteredPromoCodes cmd = new IQGetRegisteredPromoCodes(this);
        saveServiceInstance(cmd);

        // Takes no extras and asks for the list of promo codes already registered.
        cmd.getPromoCodes(this);
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only delegates; this screen saves no state of its own.
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs both after a callback's finish() and when the system destroys the screen. In either
	 * case the last stored command is closed.
	 */
	@Override
	public void onDestroy() {
		// закрываем коннест если активити уже будет все
		if (iqWebService != null)
			iqWebService.close();
		super.onDestroy();
	}

	protected Double getDoubleObject(String keyName) {
		// NaN is the marker for a missing key, so a missing "latitude" returns null. A caller that
		// deliberately stores NaN also gets null.
		Double lat = getIntent().getDoubleExtra(keyName, Double.NaN);
		if (lat.isNaN())
			lat = null;
		return lat;
	}


	//===================================== WebProtocol ========================================
	@Override
	public void successResult(IQWebService sender, EntityObject object) {
		Intent data = new Intent();
		// A null entity leaves RESPONSE_OBJECT_KEY out of the result, so the caller must handle
		// its absence.
		if (object != null)
			data.putExtra(RESPONSE_OBJECT_KEY, object);

		// The caller's "bundle" extra is copied back unchanged, on success and on error alike.
		// This lets the caller carry its own context through the request.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null)
			data.putExtra("bundle", bundle);
		
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void errorResult(IQWebService sender, int codeError, String errorResult) {
		Intent data = new Intent();
		// The server's last error results are added as JSON text only when present. The code and
		// message are always added.
		JSONObject results = sender.getLastResultsInErrorResponse();
		if (results != null)
			data.putExtra(ERROR_RESULT_KEY, results.toString());

		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null)
			data.putExtra("bundle", bundle);
		
		data.putExtra(ERROR_CODE_KEY, codeError);
		data.putExtra(ERROR_MESSAGE_KEY, errorResult);
		setResult(RESULT_ERROR, data);
		finish();
	}

	public AbstractApplication getApplicationInstance() {
		// Casts to the app's own Application subclass; any other Application type would throw
		// ClassCastException.
		return (AbstractApplication) super.getApplication();
	}
}
