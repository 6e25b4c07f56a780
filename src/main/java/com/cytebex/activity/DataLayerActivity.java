/*
 * Gives activities one helper per server command: each builds an Intent whose extras carry the
 * arguments under fixed keys and passes it, with the IQWebService subclass that runs the command,
 * to startRequestWithDialog. That method stamps the command class and any shared bundle onto the
 * intent, targets LoadDialog and starts it for a result, so the outcome returns to the subclass
 * through onActivityResult under the request code given. The bundle field is shared state: the put
 * helpers create it lazily and add to it, and it rides on every later request until setBundle
 * replaces it, so values must be put before the request that needs them.
 */
package com.cytebex.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cytebex.datalayer.commands.clients.IQAcceptOfferCmd;
import com.cytebex.datalayer.commands.clients.IQCancelOfferCmd;
import com.cytebex.datalayer.commands.clients.IQCancelOrderReasonCmd;
import com.cytebex.datalayer.commands.clients.IQChangeCardTypeCmd;
import com.cytebex.datalayer.commands.clients.IQContinueCreateOrder;
import com.cytebex.datalayer.commands.clients.IQContinueOrderCmd;
import com.cytebex.datalayer.commands.clients.IQPayDoneOrder;
import com.cytebex.datalayer.commands.clients.IQPrepareOrderCmd;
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
import com.cytebex.datalayer.entity.OrderAddInfo;
import com.cytebex.datalayer.entity.Place;
import com.cytebex.datalayer.request.DataClient;
import com.cytebex.datalayer.request.DataDriver;
import com.cytebex.datalayer.request.RegisterClient;
import com.cytebex.datalayer.service.IQWebService;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class DataLayerActivity extends TrackedActivity {

    /**
     * Forwarded under "bundle" with every request while non-null; nothing in this class clears it
     * after a request is started.
     */
    Bundle bundle = null;

    protected void changeCardType(long instrument_id, BmCardType bmCardType, int code) {
        Intent intent = new Intent();
        intent.putExtra("instrument_id", instrument_id);
        intent.putExtra("bmCardType", bmCardType);
        startRequestWithDialog(IQChangeCardTypeCmd.class, intent, code);
    }

    protected void acceptOffer(int offerId, int code) {
        Intent intent = new Intent();
        intent.putExtra("offerId", offerId);
        startRequestWithDialog(IQAcceptOfferCmd.class, intent, code);
    }

    protected void cancelOffer(int offerId, int code) {
        Intent intent = new Intent();
        intent.putExtra("offerId", offerId);
        startRequestWithDialog(IQCancelOfferCmd.class, intent, code);
    }

    protected void cancelOrderWithReason(int orderId, String reason, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("reason", reason);
        startRequestWithDialog(IQCancelOrderReasonCmd.class, intent, code);
    }

    protected void continueOrder(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQContinueOrderCmd.class, intent, code);
    }

    protected void continueCreateOrder(int orderId, int addTariff, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("addTariff", addTariff);
        startRequestWithDialog(IQContinueCreateOrder.class, intent, code);
    }

    /**
     * Marks the request with isJson set to true and passes the JSON as its string form; the
     * Place-based overload below sends the same command class without isJson, so that flag is what
     * tells the two intents apart.
     */
    protected void prepareOrder(JSONObject prepareOrderJSON, int code) {
        Intent intent = new Intent();
        intent.putExtra("isJson", true);
        intent.putExtra("json", prepareOrderJSON.toString());
        startRequestWithDialog(IQPrepareOrderCmd.class, intent, code);
    }

    /**
     * The three single objects go in as individual extras and wayPoints as a parcelable list, all
     * under their own keys with no null checks.
     */
    protected void prepareOrder(Place whereFrom, Place whereTo, ArrayList<Place> wayPoints, OrderAddInfo orderAddInfo, int code) {
        Intent intent = new Intent();
        intent.putExtra("whereFrom", whereFrom);
        intent.putExtra("whereTo", whereTo);
        intent.putParcelableArrayListExtra("wayPoints", wayPoints);
        intent.putExtra("orderAddInfo", orderAddInfo);
        startRequestWithDialog(IQPrepareOrderCmd.class, intent, code);
    }

    protected void removeOrder(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQRemoveOrderCmd.class, intent, code);
    }

    /**
     * Sends the order, driver, rating and review together; mark is stored as a float extra and
     * clientReview is put even when null.
     */
    protected void vote(int orderId, int driverId, float mark, String clientReview, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("driverId", driverId);
        intent.putExtra("mark", mark);
        intent.putExtra("clientReview", clientReview);
        startRequestWithDialog(IQVoteCmd.class, intent, code);
    }

    protected void willBeGoing(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQWillBeGoingCmd.class, intent, code);
    }

    /**
     * Sent through IQAcceptOrderCmd, with the proposed tariff as a float extra next to the order
     * id.
     */
    protected void createOfferForOrderId(int orderId, float tariff, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("tariff", tariff);
        startRequestWithDialog(IQAcceptOrderCmd.class, intent, code);
    }

    protected void takeOrder(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQTakeOrderCmd.class, intent, code);
    }


    /**
     * The time argument is stored under "arrivedTime", not "time".
     */
    protected void notifyArrivedTime(int orderId, int time, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("arrivedTime", time);
        startRequestWithDialog(IQNotifyArrivedTime.class, intent, code);

    }

    /**
     * getActiveOrders and getSleepOrders share IQActiveOrdersCmd and differ only in the "type"
     * extra, FETCH_ACTIVE here and FETCH_SLEEP below.
     */
    protected void getActiveOrders(int code) {
        Intent intent = new Intent();
        intent.putExtra("type", "FETCH_ACTIVE");
        startRequestWithDialog(IQActiveOrdersCmd.class, intent, code);
    }

    protected void getSleepOrders(int code) {
        Intent intent = new Intent();
        intent.putExtra("type", "FETCH_SLEEP");
        startRequestWithDialog(IQActiveOrdersCmd.class, intent, code);
    }


    protected void addOrderToFilter(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQAddOrderInFilter.class, intent, code);
    }

    /**
     * orderId is put as a long here, while the other helpers put it as an int, so this extra has a
     * different type for this command.
     */
    protected void cancelOrderWithNotice(long orderId, String notice, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("notice", notice);
        startRequestWithDialog(IQCancelOrderCmd.class, intent, code);
    }

    /**
     * changeTo is passed through unchanged under "status"; no value check is made here.
     */
    protected void changeStatusDriver(String changeTo, int code) {
        Intent intent = new Intent();
        intent.putExtra("status", changeTo);
        startRequestWithDialog(IQChangeStatusCmd.class, intent, code);
    }

    protected void payDoneOrder(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQPayDoneOrder.class, intent, code);
    }

    /**
     * Same command as the four-argument overload below but with no duration extras, so only
     * orderId reaches IQDoneOrderCmd.
     */
    protected void doneOrder(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQDoneOrderCmd.class, intent, code);
    }

    protected void doneOrderWithSwitchToCash(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQDoneOrderWithSwitchToCash.class, intent, code);
    }

    protected void orderStatusToWaitPayment(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQOrderStatusToWaitPaymentCmd.class, intent, code);
    }

    /**
     * Adds durationInside and durationOutside to the same IQDoneOrderCmd request that the
     * two-argument doneOrder sends.
     */
    protected void doneOrder(int orderId, int durationInside, int durationOutside, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("durationInside", durationInside);
        intent.putExtra("durationOutside", durationOutside);
        startRequestWithDialog(IQDoneOrderCmd.class, intent, code);
    }

    /**
     * Each coordinate is put only when non-null, so a missing value leaves its extra absent rather
     * than zero; with both null the request carries only the command class and any bundle.
     */
    protected void gpsUpdate(Double latitude, Double longitude, int code) {
        Intent intent = new Intent();
        if(latitude!= null)
            intent.putExtra("latitude", latitude.doubleValue());
        if(longitude!= null)
            intent.putExtra("longitude", longitude.doubleValue());
        startRequestWithDialog(IQGpsUpdateCmd.class, intent, code);
    }

    protected void notifyAccepted(int orderId, int code) {
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        startRequestWithDialog(IQNotifyAcceptedCmd.class, intent, code);
    }

    protected void removeOffer(int offerId, int code) {
        Intent intent = new Intent();
        intent.putExtra("offerId", offerId);
        startRequestWithDialog(IQRemoveOfferCmd.class, intent, code);
    }

    /**
     * Delegates with null coordinates, so no latitude or longitude extras are sent.
     */
    protected void auth(String phone, String password, String appVersion, int code) {
        auth(phone, password, appVersion, null, null, code);
    }

    /**
     * phone, password and appVersion are always put, even when null; the coordinates follow the
     * same skip-when-null rule as gpsUpdate.
     */
    protected void auth(String phone, String password, String appVersion, Double latitude, Double longitude, int code) {
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        intent.putExtra("password", password);
        intent.putExtra("appVersion", appVersion);
        if (latitude != null)
            intent.putExtra("latitude", latitude.doubleValue());
        if (longitude != null)
            intent.putExtra("longitude", longitude.doubleValue());
        startRequestWithDialog(IQAuthCmd.class, intent, code);
    }


    /**
     * changeDataClient and both changeDataDriver overloads use IQChangeDataCmd and differ only in
     * their extra keys: dataClient here, dataDriver and photoPath below.
     */
    protected void changeDataClient(DataClient dataClient, int code) {
        Intent intent = new Intent();
        intent.putExtra("dataClient", dataClient);
        startRequestWithDialog(IQChangeDataCmd.class, intent, code);
    }

    protected void changeDataDriver(DataDriver dataDriver, String filePath, int code) {
        Intent intent = new Intent();
        intent.putExtra("dataDriver", dataDriver);
        intent.putExtra("photoPath", filePath);
        startRequestWithDialog(IQChangeDataCmd.class, intent, code);
    }

    /**
     * Заполняет DataDriver только непустыми значениями.
     */
    protected void changeDataDriver(String first_name, String last_name, String middle_name, String car_mark, String car_number, String locality, String password, String identityPassword, String select_file, int code) {
        // Starts from a new DataDriver, so any field passed as null or empty is left unset by this
        // method.
        DataDriver dataDriver = new DataDriver();
        if (first_name != null && first_name.length() > 0) {
            dataDriver.setFirst_name(first_name); // имя
        }
        if (last_name != null && last_name.length() > 0) {
            dataDriver.setLast_name(last_name); // фамилия
        }
        if (middle_name != null && middle_name.length() > 0) {
            dataDriver.setMiddle_name(middle_name); // отчество
        }

        if (car_mark != null && car_mark.length() > 0) {
            dataDriver.setCar_mark(car_mark); //марка
        }
        if (car_number != null && car_number.length() > 0) {
            dataDriver.setCar_number(car_number); // номер автомобиля
        }

        if (locality != null && locality.length() > 0) {
            dataDriver.setLocality(locality); // город
        }
        // identityPassword is compared only when password is non-empty; for example password "abc"
        // with identityPassword "abd" throws IllegalArgumentException before any request starts,
        // while an empty password skips both the check and the update.
        if (password != null && password.length() > 0) {
            if (!password.equals(identityPassword))
                throw new IllegalArgumentException("Пароли не совпадают");

            dataDriver.setPassword(password); // пароль
        }
        // select_file is forwarded as the photoPath extra even when null or empty.
        changeDataDriver(dataDriver, select_file, code);
    }

    /**
     * Passes no intent; startRequestWithDialog creates one, so the request carries only the
     * command class and any bundle.
     */
    protected void exitDriver(int code) {
        startRequestWithDialog(IQExitCmd.class, null, code);
    }


    /**
     * The three forgot-password helpers share IQForgotPasswordCmd and differ by step: 0 sends the
     * phone, 1 adds the verification code, 2 adds the new password as well.
     */
    protected void requestForgot(String phone, int code) {
        __startRequestForgotWithStep(0, phone, null, null, code);
    }

    protected void verifyForgotCode(String phone, String verifyCode, int code) {
        __startRequestForgotWithStep(1, phone, verifyCode, null, code);
    }

    /**
     * Here code is the verification code and requestCode is the activity request code, whereas in
     * the other helpers code is the request code.
     */
    protected void changeForgotPassword(String phone, String code, String password, int requestCode) {
        __startRequestForgotWithStep(2, phone, code, password, requestCode);
    }

    /**
     * All three strings are put every time, so the ones a step does not use arrive as null extras
     * rather than being absent.
     */
    protected void __startRequestForgotWithStep(int step, String phone, String code, String password, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        intent.putExtra("code", code);
        intent.putExtra("password", password);

        intent.putExtra("step", step);
        startRequestWithDialog(IQForgotPasswordCmd.class, intent, requestCode);
    }

    /**
     * 0 РегШаг1
     */
    protected void requestRegister(String phone, int code) {
        __startRequestRegister(0, phone, null, code);
    }

    /**
     * 1 РегШаг2
     */
    protected void verifyRegisterPhone(String phone, String verifyCode, int code) {
        __startRequestRegister(1, phone, verifyCode, code);
    }

    /**
     * Shared by registration steps 0 and 1; step 2 goes through registerClientComplete, which
     * builds its own intent.
     */
    protected void __startRequestRegister(int step, String phone, String verifyCode, int code) {
        Intent intent = new Intent();
        intent.putExtra("step", step);
        intent.putExtra("phone", phone);
        intent.putExtra("code", verifyCode);
        startRequestWithDialog(IQRegisterPhoneCmd.class, intent, code);
    }

    /**
     * 2 РегШаг3
     * при регистрации регистрационных данных пользователя:
     */
    protected void registerClientComplete(RegisterClient registerClientData, int code) {
        // Step 2 carries only the step number and the RegisterClient payload; the phone and code
        // from earlier steps are not resent.
        Intent intent = new Intent();
        intent.putExtra("step", 2);
        intent.putExtra("registerClient", registerClientData);
        startRequestWithDialog(IQRegisterPhoneCmd.class, intent, code);
    }


    /**
     * Public, unlike the other helpers, and sends nothing beyond the command class and any bundle.
     */
    public void getProfile(int code) {
        startRequestWithDialog(IQGetProfileCmd.class, null, code);
    }

    /**
     * Replaces the shared bundle outright; passing null stops any bundle from being attached to
     * later requests.
     */
    protected void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The put helpers create the bundle on first use and keep adding to it, so keys from earlier
     * calls persist and a repeated key is overwritten.
     */
    protected void putStringInBundle(String key, String val) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(key, val);
    }

    protected void putIntInBundle(String key, int val) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(key, val);
    }

    protected void putLongInBundle(String key, long val) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putLong(key, val);
    }

    /**
     * Mutates the caller's intent when one is given. setFlags replaces any flags already on it
     * with FLAG_ACTIVITY_NO_HISTORY, so LoadDialog is not kept in the back stack once the user
     * leaves it, and its result comes back to this activity's onActivityResult with requestCode.
     */
    public void startRequestWithDialog(Class<? extends IQWebService> cmdClass, Intent sendingIntent, int requestCode) {
        if (sendingIntent == null) {
            sendingIntent = new Intent();
        }
        sendingIntent.putExtra("cmdClass", cmdClass);
        if (bundle != null) {
            sendingIntent.putExtra("bundle", bundle);
        }
        sendingIntent.setClass(this, LoadDialog.class);
        sendingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(sendingIntent, requestCode);
    }


}
