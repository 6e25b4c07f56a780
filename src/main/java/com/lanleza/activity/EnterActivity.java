/*
 * Handles driver login. The phone number, joined with the chosen country's code, and the password
 * go to auth with the app version and, when present, the location passed in the intent. A
 * successful reply is stored with the typed password and, if postAuth accepts it, starts a server
 * sync behind a progress dialog that ends in an error screen or in checkActiveAndSleepOrders.
 * Registration and the phone list first make the driver pick a country when none is stored,
 * carrying the pending action through the country screen. inSync and disableAutoFillLogin are
 * saved so a recreated screen resumes the sync and does not refill cleared fields.
 */
package com.lanleza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.request.DataDriver;
import com.cytebex.google.api.models.Country;
import com.cytebex.google.api.models.Locality;
import com.lanleza.dialog.CountryList;
import com.lanleza.taxi.LanleZa;
import com.lanleza.taxi.R;
import com.lanleza.taxi.SyncStorage;

import java.util.List;

/**
 * Класс активности для входа в программу,
 * который позволяет водителю такси ввести данные
 * о своём логине и пароле, либо зарегистрировать
 * данные, если они ещё неизвестны
 */
public class EnterActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to route each returning result.
     */
    private static final int AUTH_CODE_DIALOG = 102;
    private static final int REQUEST_LOCATION_CHANGE = 103;

    private final static int REQUEST_SELECT_COUNTRY = 104;
    private final static int REQUEST_SELECT_COUNTRY_AFTER_ACTION = 105;

    protected Button btnEnter;
    protected Button btnReg;
    protected EditText userPhoneNumber;
    protected EditText userPass;
    /**
     * Set when a sync starts and read back in onCreate, so a sync running when the screen was
     * recreated is started again.
     */
    private boolean inSync = false;
    /**
     * Set after a country change so that onResume, which runs after onActivityResult, does not
     * write the stored phone and password back into the fields just cleared.
     */
    private boolean disableAutoFillLogin = false;

    private Location location;

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.login);

        initUI();
        // loginAction sends coordinates only when this extra is present.
        location = getIntent().getParcelableExtra("location");
        assert location != null;
        if (saveInstance != null) {
            inSync = saveInstance.getBoolean("inSync");
            disableAutoFillLogin = saveInstance.getBoolean("disableAutoFillLogin");
        }

        if (inSync) {
            startSyncWithServer();
        }

        EditText countryName = (EditText) findViewById(R.id.countryAnchor);
        countryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), CountryList.class), REQUEST_SELECT_COUNTRY);
            }
        });

        // Shows the stored country with isInitializing true; choices returned from CountryList
        // pass false.
        changeCounty(User.getCountryId(this), true);
    }

    private void changeCounty(int id, boolean isInitializing) {
        Country.updateCountryControls(this, id, R.id.countryFlag, R.id.countryAnchor, R.id.countryCode, isInitializing);
    }

    private void initUI() {
        ((TextView) findViewById(R.id.headerTV)).setText("Авторизация");

        userPhoneNumber = (EditText) findViewById(R.id.EditTextPhoneNumber);
        userPass = (EditText) findViewById(R.id.EditTextPass);


        userPhoneNumber.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);
        userPass.setTypeface(AbstractApplication.Fonts.ROBOTO_LIGHT);

        ((TextView) findViewById(R.id.TextViewPhoneNumber)).setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        ((TextView) findViewById(R.id.TextViewPass)).setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);

        btnEnter = (Button) findViewById(R.id.imageButtonEnter);
        btnReg = (Button) findViewById(R.id.imageButtonReg);
        btnEnter.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);
        btnReg.setTypeface(AbstractApplication.Fonts.ROBOTO_REQUAL);

        //Set listeners
        btnEnter.setOnClickListener(this);
        btnReg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonEnter: {
                loginAction(v);
                break;
            }
            case R.id.imageButtonReg: {
                registerAction(v);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Example: with no country stored, tapping register opens CountryList tagged
     * "action.register"; on RESULT_OK onActivityResult applies the chosen id, clears both fields
     * and then calls goToRegister.
     */
    private void registerAction(View v) {
        //Если страна не выбрана, сначала предлагаем её выбрать
        if (User.getCountryId(getContext(), -1) == -1) {
            startActivityForResult(new Intent(getActivity(), CountryList.class).setAction("action.register"), REQUEST_SELECT_COUNTRY_AFTER_ACTION);
            return;
        } else {
            goToRegister();
        }
    }

    @Override
    protected void showListPhoneNumbers() {
        // Same country guard as registration; the "action.calling" tag brings the flow back to the
        // parent's phone list once a country is chosen.
        if (User.getCountryId(getBaseContext(), -1) == -1) {
            startActivityForResult(new Intent(getActivity(), CountryList.class).setAction("action.calling"), REQUEST_SELECT_COUNTRY_AFTER_ACTION);
            return;
        } else {
            super.showListPhoneNumbers();
        }
    }

    private void goToRegister() {
        // Opens the driver request form in a browser, at an address built from the country's API
        // domain.
        String url = Country.getDomainFromApiUrl(this, "index/for-drivers#formReqDriver");
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    private void loginAction(View v) {
        try {
            String phoneNumber = userPhoneNumber.getText().toString();
            // The typed number is combined with the country stored in preferences before sending,
            // so changing the country changes the number that is sent.
            phoneNumber = Country.getCountryBySharedPref(this).appendCodeFixToPhone(phoneNumber);
            if (location != null) {
                auth(
                        phoneNumber,
                        userPass.getText().toString(),
                        LanleZa.getVersion(getContext()),
                        Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()),
                        AUTH_CODE_DIALOG
                );
            } else {
                auth(
                        phoneNumber,
                        userPass.getText().toString(),
                        LanleZa.getVersion(getContext()),
                        AUTH_CODE_DIALOG
                );
            }
        } catch (IllegalArgumentException ex) {
            alert(ex.getMessage());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == AUTH_CODE_DIALOG) {
                AuthInfo newAuthObject = data.getParcelableExtra("response");
                assert newAuthObject != null;
                // The reply is stored with the password from the field, the one that just logged
                // in.
                newAuthObject.setPassword(userPass.getText().toString());
                if (postAuth(newAuthObject)) {
                    startSyncWithServer();
                }
            } else if (requestCode == 200) {
                // A result under code 200 carries a locality, which is sent as the driver's new
                // locality under REQUEST_LOCATION_CHANGE.
                Locality locality = (Locality) data.getParcelableExtra("locality");
                DataDriver dataDriver = new DataDriver();
                dataDriver.setLocality(locality.name);
                changeDataDriver(dataDriver, null, REQUEST_LOCATION_CHANGE);

            } else if (requestCode == REQUEST_LOCATION_CHANGE) {
                // Once the locality change succeeds, clicking enter reruns loginAction and retries
                // the login.
                btnEnter.performClick();
            } else if (requestCode == REQUEST_SELECT_COUNTRY || requestCode == REQUEST_SELECT_COUNTRY_AFTER_ACTION) {
                // A new country makes the stored login stale, so both fields are cleared and
                // autofill is turned off.
                changeCounty(data.getIntExtra("id", -1), false);
                disableAutoFillLogin = true;
                userPhoneNumber.setText("");
                userPass.setText("");

                if (requestCode == REQUEST_SELECT_COUNTRY_AFTER_ACTION) {
                    // getAction reads the tag set when CountryList was started, so the list must
                    // return it in its result intent. The parent's showListPhoneNumbers is called
                    // directly to skip this class's country check.
                    if (data.getAction().equalsIgnoreCase("action.register")) {
                        goToRegister();
                    } else if (data.getAction().equalsIgnoreCase("action.calling")) {
                        super.showListPhoneNumbers();
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Dismissing the plain country picker is silent; any other cancelled request shows an
            // alert.
            if (requestCode != REQUEST_SELECT_COUNTRY) {
                alert("Ваш запрос был отменён");
            }
        } else if (resultCode == 101) {
            //Ошибка
            String err = data.getStringExtra("message");
            // Code 101 is a failure whose text comes in the message extra.
            alert(err);
        }
    }


    private void startSyncWithServer() {
        // Set first so that a recreation during the sync saves true and starts it again.
        inSync = true;
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("Синхронизация с сервером");
        pd.setIndeterminate(true);
        // Not cancelable, so the driver waits for onComplete.
        pd.setCancelable(false);
        if (!EnterActivity.this.isFinishing()) {
            pd.show();
        }
        new SyncStorage(getApplicationContext(), new SyncStorage.Listener() {
            @Override
            public void onComplete(String error, int serverTime, List<Intent> notifyIntentList) {
                // Dismissed only while the activity is alive and the dialog is shown, and any
                // exception from dismiss is caught, since the callback may arrive after the window
                // is gone.
                if (!EnterActivity.this.isFinishing() && pd.isShowing()) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // An error closes this screen through alertFinish; otherwise the server time and
                // notification intents go on to the order check with the login location.
                if (error != null) {
                    if (!EnterActivity.this.isFinishing()) {
                        alertFinish(error);
                    }
                } else {
                    checkActiveAndSleepOrders(location, serverTime, notifyIntentList);
                }
            }
        }, false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // A withExit extra closes the login screen as soon as it resumes.
        if (intent.getBooleanExtra("withExit", false)) {
            finish();
        } else {
            final AuthInfo auth = User.get(getContext());
            if (auth != null && !disableAutoFillLogin) {
                if ((auth.phone != null) && (auth.phone.length() > 0)) {
                    userPhoneNumber.setText(auth.phone.substring(1)); //Убираем первый символ из номера телефона
                }
                if ((auth.getPassword() != null) && (auth.getPassword().length() > 0)) {
                    userPass.setText(auth.getPassword());
                }
            }
            String error = intent.getStringExtra("error");
            if (error != null && error.length() > 0) {
                alert(error);
                // Both extras are removed so the error shows once and not again on every later
                // resume.
                intent.removeExtra("error");
                intent.removeExtra("code");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Restored in onCreate, which restarts the sync when inSync is true.
        savedInstanceState.putBoolean("inSync", inSync);
        savedInstanceState.putBoolean("disableAutoFillLogin", disableAutoFillLogin);
        super.onSaveInstanceState(savedInstanceState);
    }
}
