/*
 * Runs the driver app's startup sequence and shows each step's progress in one status view.
 * onCreate checks that the activity is the task root and that internet is available, may first
 * offer a vendor battery-restriction settings screen, and then asks the server whether the
 * installed version must be updated. Next, a background thread prepares the local database and GPS
 * is started. The first location fix leads either to server authentication and order
 * synchronization, or to a short timer that opens EnterActivity. Flags set before leaving for a
 * settings screen tell onResume which step to resume, and saveLocation carries the latest position
 * into every later step.
 */
package com.lanleza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cytebex.activity.NewVersionActivity;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.commands.general.IQAuthCmd;
import com.cytebex.datalayer.commands.general.IQChangeDataCmd;
import com.cytebex.datalayer.commands.general.IQCheckVersion;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.VersionInfo;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.datalayer.request.DataDriver;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DAOEntityObject;
import com.cytebex.db.DatabaseManager;
import com.cytebex.db.IQSQLiteHelperAbstract;
import com.cytebex.google.api.models.Locality;
import com.lanleza.gps.GPSFastLocation;
import com.lanleza.taxi.LanleZa;
import com.lanleza.taxi.R;
import com.lanleza.taxi.SyncStorage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("deprecation")
public class IndexActivity extends AbstractActivity {

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 11;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 12;

    private IQAuthCmd iqAuthCmd;

    private TextView statusTV = null;

    /**
     * Becomes true on the first location fix, so later GPS callbacks do not start authentication a
     * second time; it is never reset.
     */
    private boolean isReceive = false;

    private IQChangeDataCmd changeDataCmd;

    /**
     * Set when the user is sent to location settings; onResume then clears it and calls
     * startGPSProvider again.
     */
    private boolean isWaitingEnableProvider = false;

    /**
     * Checked by onResume before the second flag; when set, onResume only clears it and does not
     * continue the startup flow.
     */
    private boolean isWaitingIgnoreBatteryOptimizationAnswer = false;
    /**
     * Set when a power-manager screen is opened from the dialog; onResume clears it and runs
     * startCheckVersion, so startup continues once the user returns.
     */
    private boolean isWaitingIgnoreBatteryOptimizationAnswer2 = false;

    private static final int REQUEST_PERMISSIONS_BATTERY_OPTIMIZATION = 10;

    GPSFastLocation gpsFastLocation = null;

    /**
     * One-shot 750 ms timer with no tick work; it is started only when no stored user exists, and
     * it then opens EnterActivity. onDestroy cancels it so it cannot fire after the activity is
     * gone.
     */
    public CountDownTimer timerAbstract = new CountDownTimer(750, 750) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            goToEnterActivity();
        }
    };

    /**
     * Latest known position, passed to authentication, the active-order check and EnterActivity.
     */
    private Location saveLocation;

    /**
     * Request code for NewVersionActivity; its result decides between opening a download link and
     * continuing startup.
     */
    private final static int ACCEPT_UPLOAD_NEW_VERSION = 1;

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        // A launch that is not the task root finishes at once without a transition animation and
        // does none of the startup work.
        if (!isTaskRoot()) {
            finish(false);
        } else {
            setContentView(R.layout.loaders);
            statusTV = (TextView) findViewById(R.id.status);

            if(!isHasInternetAvailable()) {
                alertFinish("Включите интернет для дальнейшего использования системы");
            } else {

                // Placeholder coordinates lie outside the valid latitude and longitude ranges and
                // stay until the first GPS fix replaces saveLocation.
                saveLocation = new Location(LocationManager.GPS_PROVIDER);
                saveLocation.setLatitude(-360.0);
                saveLocation.setLongitude(-360.0);

                // When a battery dialog is shown, the version check waits for the dialog's buttons
                // or for onResume; otherwise it starts now.
                if(!requestIgnoreBatteryOptimizationsInCustomLauncher()) {
                    startCheckVersion();
                }
            }
        }
    }

    /**
     * Power-manager screens tried in order; only the first one that resolves to an activity is
     * offered.
     */
    private final Intent[] POWERMANAGER_INTENTS = {
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
    };

    final Intent huaweiProtectActivityIntent = new Intent()
            .setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Shows the battery-restriction dialog for the first resolvable screen and returns true if a
     * dialog was shown, false otherwise. Three sources are tried in turn: the intent array, the
     * protect-activity intent, then a launch intent for the listed package. In every dialog, the
     * positive button opens the screen and sets the flag onResume uses, while cancel goes straight
     * to startCheckVersion.
     */
    boolean requestIgnoreBatteryOptimizationsInCustomLauncher() {

        boolean res = false;

        SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);

        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if(skipMessage) {
            String savedVersionName = settings.getString("skipProtectedAppsMessageVersionName", "");
            // A saved opt-out is honoured only if its stored version name is contained in the same
            // literal the checkbox listener writes; otherwise the dialog is shown again.
            if ( "1.670".contains(savedVersionName) ) return res;
        }

        for (final Intent intent: POWERMANAGER_INTENTS) {
            if(isCallable(intent)) {
                turnOffIgnoreBatteryOptimizationAlert(
                        (dialog, which) -> {
                            isWaitingIgnoreBatteryOptimizationAnswer2 = true;
                            startActivity(intent);
                        },
                        (dialog, which) -> {
							startCheckVersion();
                        });
                res = true;
                break;
            }
        }

        // Reached only when no intent in the array resolved.
        if(!res) {
            if(isCallable(huaweiProtectActivityIntent)) {
                turnOffIgnoreBatteryOptimizationAlert(
                        (dialog, which) -> {
                            isWaitingIgnoreBatteryOptimizationAnswer2 = true;
                            // This path starts the screen through a shell command instead of
                            // startActivity.
                            huaweiProtectedApps();
                        },
                        (dialog, which) -> {
							startCheckVersion();
                        });
                res = true;
            }
        }

        // Last fallback: any launchable entry point of the listed packages, checked with the same
        // resolver test before it is offered.
        if(!res) {
            String[] testLaunchableIntentPackageNames = {"com.huawei.systemmanager"};
            for(String packageName : testLaunchableIntentPackageNames) {
                Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(packageName);
                if(launchIntentForPackage != null) {
                    if (isCallable(launchIntentForPackage)) {
                        turnOffIgnoreBatteryOptimizationAlert((dialog, which) -> {
                                    isWaitingIgnoreBatteryOptimizationAnswer2 = true;
                                    startActivity(launchIntentForPackage);
                                },
                                (dialog, which) -> startCheckVersion());

                        res = true;
                        break;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Builds the warning dialog with a do-not-show-again checkbox. The negative button and a
     * cancel by back press or outside touch both call dismissSettingsListener, so a dismissed
     * dialog still moves startup on.
     */
    private void turnOffIgnoreBatteryOptimizationAlert(
            AlertDialog.OnClickListener openSettingsListener,
            AlertDialog.OnClickListener dismissSettingsListener
    ) {
        CheckBox dontShowAgain = new CheckBox(this);
        dontShowAgain.setText("Не показывать снова");
        // Every toggle rewrites both keys synchronously with commit, so unchecking the box clears
        // the opt-out again.
        dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences settings = getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("skipProtectedAppsMessage", isChecked);
            editor.putString("skipProtectedAppsMessageVersionName", "1.670");
            editor.commit();
        });

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Внимание!")
                .setMessage("Для стабильной работы в LanleZa необходимо снять какие-либо ограничения (и/или отключить настройки энергосбережения) для нашего приложения, которые могут препятствовать нормальной работе в фоновом режиме, добавив его в белый список.\nЕсли у Вас не получается это сделать, обратитесь в тех. поддержку и мы Вам поможем!\n\nЕсли Вы не выполните это требование и таксометр будет работать не корректно, то будете оштрафованы или заблокированы!")
                .setView(dontShowAgain)
                .setPositiveButton("Открыть настройки", openSettingsListener)
                .setNegativeButton(android.R.string.cancel, dismissSettingsListener)
                .setOnCancelListener(dialog -> dismissSettingsListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .show();
    }

    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            // The user serial from getUserSerial is appended only from API level 17 on.
            if (Build.VERSION.SDK_INT >= 17) {
                cmd += " --user " + getUserSerial();
            }
            // The process result is not read, and an IOException is ignored.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {}
    }

    /**
     * Gets the current user's serial number through reflection on Process.myUserHandle and the
     * user service's getSerialNumberForUser. A missing service, a null result or any caught
     * reflection failure yields an empty string.
     */
    private String getUserSerial() {
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException exception) {
        }

        return "";
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, the same matching that
     * startActivity uses for implicit intents.
     */
    private boolean isCallable(@NonNull Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onResume() {
        // The flags are checked in order and only one is handled per resume; each is cleared
        // before acting, so a later resume does not repeat the step.
        if (isWaitingEnableProvider) {
            isWaitingEnableProvider = false;
            startGPSProvider();
        } else if(isWaitingIgnoreBatteryOptimizationAnswer) {
            isWaitingIgnoreBatteryOptimizationAnswer = false;
        } else if(isWaitingIgnoreBatteryOptimizationAnswer2) {
            isWaitingIgnoreBatteryOptimizationAnswer2 = false;
            startCheckVersion();
        }

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 returns a chosen locality. It is saved on the server first, and only on
        // success does authentication run with the current saveLocation.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                Locality locality = data.getParcelableExtra("locality");

                changeDataCmd = new IQChangeDataCmd(this);
                DataDriver dataDriver = new DataDriver();
                dataDriver.setLocality(locality.name);
                changeDataCmd.changeDataClientAction(dataDriver, new IQWebServiceProtocol() {
                    @Override
                    public void successResult(IQWebService sender, EntityObject entityObject) {
                        startAuthUser(saveLocation);
                    }

                    @Override
                    public void errorResult(IQWebService sender, int errorCode, String message) {
                        goToEnterActivityWithError(message, errorCode);
                    }
                });

                setStatus("Сохранение города...");
            }
        } else if (requestCode == ACCEPT_UPLOAD_NEW_VERSION) {
            if (resultCode == Activity.RESULT_OK) {

                finish();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getStringExtra("link")));
                    startActivity(i);
                }catch (ActivityNotFoundException e){
                    String browser_link = data.getStringExtra("browser_link");
                    if(!TextUtils.isEmpty(browser_link)) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(browser_link));
                        startActivity(i);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Declining the update continues startup as if no update were required.
                continueProcess();
            }
        }
    }

    /**
     * Sends the installed versionName with the role string to the server. A required update opens
     * NewVersionActivity, any other success continues to database setup, and a server error or
     * failed package lookup ends in alertFinish.
     */
    protected void startCheckVersion () {
        try {
            String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            IQCheckVersion iqCheckVersion = new IQCheckVersion(this);
            iqCheckVersion.start("driver", app_ver, new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject entityObject) {
                    VersionInfo versionInfo = (VersionInfo )entityObject;
                    if (versionInfo.isNeedUpdateApplication()){
                        openNewVersionActivity(versionInfo);
                    }else {
                        continueProcess();
                    }
                }

                private void openNewVersionActivity(VersionInfo versionInfo) {
                    Intent intent = new Intent(getContext(), NewVersionActivity.class);
                    intent.putExtra("version", versionInfo);
                    startActivityForResult(intent, ACCEPT_UPLOAD_NEW_VERSION);
                }

                @Override
                public void errorResult(IQWebService sender, int errorCode, String message) {
                    alertFinish(message);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            alertFinish(e.getMessage());
        }
    }

    /**
     * Database work runs on a new thread. City data is imported only when the country table is
     * empty, old taximeter rows are then pruned, and the database is closed. GPS startup is posted
     * back to the UI thread because it shows dialogs and updates the status view.
     */
    protected void startInitDataBase() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
                long countryCount = DAOEntityObject.count("country");
                if (countryCount == 0) {
                    IQSQLiteHelperAbstract.importDataCityDb(getApplicationContext(), sqLiteDatabase);
                }

                cleanUpOldTaximeterData(sqLiteDatabase);

                DatabaseManager.getInstance().closeDatabase();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startGPSProvider();
                    }
                });
            }
        });

        setStatus("Инициализация базы...");
        thread.start();
    }

    /**
     * Keeps only rows from the newest session's order_id upward. Example: sessions with order_id
     * 40, 41 and 42, sorted descending, give 42 first, so rows below 42 are deleted from session
     * and order_location and VACUUM then compacts the file. IS_CLEAN_UP is saved only in that
     * branch; with no sessions the location table is emptied and the check runs again on the next
     * start.
     */
    @SuppressWarnings("unchecked")
	protected void cleanUpOldTaximeterData(SQLiteDatabase sqLiteDatabase) {
        SharedPreferences sharedPreferences = getSharedPreferences(IndexActivity.class.getCanonicalName(), Context.MODE_PRIVATE);
        boolean is_clean_up = sharedPreferences.getBoolean("IS_CLEAN_UP", false);
        if (!is_clean_up) {
            List<Session> fetchAll = Session.fetchAll(Session.class, sqLiteDatabase, null, null, "order_id DESC");
            if (fetchAll.size() == 0) {
                sqLiteDatabase.execSQL("DELETE FROM order_location");
                sqLiteDatabase.execSQL("VACUUM");
            } else {
                Session lastSession = fetchAll.get(0);
                sqLiteDatabase.delete("session", "order_id < ?", new String[]{String.valueOf(lastSession.order_id)});
                sqLiteDatabase.delete("order_location", "order_id < ?", new String[]{String.valueOf(lastSession.order_id)});
                sqLiteDatabase.execSQL("VACUUM");

                sharedPreferences.edit().putBoolean("IS_CLEAN_UP", true).commit();
            }
        }
    }

    protected void continueProcess() {
            startInitDataBase();
    }

    protected void startGPSProvider() {
        // The locator is created once and reused when onResume retries after settings.
        if (gpsFastLocation == null) {
            gpsFastLocation = new GPSFastLocation(getApplicationContext());
        }

        // With GPS off, the user is pointed to location settings, and isWaitingEnableProvider
        // makes onResume call this method again on return.
        if (!gpsFastLocation.isEnableGps()) {
            String messageError = gpsFastLocation.getErrorForDisablingProvider();
            setStatus("Ждем пока Вы включите GPS...");
            isWaitingEnableProvider = true;
            alertFinishWithCancel(messageError,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settingsIntent);
                        }
                    });
        } else {
            setStatus("Поиск местоположения.");
            gpsFastLocation.start(5000L, new GPSFastLocation.GPSFastLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!isReceive) {
                        isReceive = true;
                        saveLocation = location;
                        // startAuthUser returns false when no user is stored, and the timer then
                        // opens EnterActivity after 750 ms.
                        if (!startAuthUser(location)) {
                            timerAbstract.start();
                            setStatus("Загрузка...");
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns false at once when no stored user exists. Otherwise it sends the stored phone,
     * password, app version and given coordinates, and returns true as soon as the request is
     * issued. On success, if postAuth accepts the returned AuthInfo, SyncStorage syncs orders
     * before checkActiveAndSleepOrders continues with saveLocation and the server time.
     */
    protected boolean startAuthUser (Location location) {
        setStatus("Аутентификация...");
        if (!User.isExists(getContext())) {
            return false;
        } else {
            final AuthInfo authInfo = User.get(getContext());
            iqAuthCmd = new IQAuthCmd(this);
        	iqAuthCmd.auth(authInfo.phone,authInfo.getPassword(), LanleZa.getVersion(getContext()), location.getLatitude(), location.getLongitude(), new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject entityObject) {
                    AuthInfo newAuthObject = (AuthInfo)entityObject;
                    // The server reply is given the stored password, so the object passed to
                    // postAuth carries the same credentials that were just accepted.
                    newAuthObject.setPassword(authInfo.getPassword());
                    if (postAuth(newAuthObject)) {
                        setStatus("Синхронизация заказов...");
                        new SyncStorage(getApplicationContext(), new SyncStorage.Listener() {
                            @Override
                            public void onComplete(String message, int server_time, List<Intent> notifyIntentList) {
                                // A non-null message from the sync ends startup with an alert
                                // instead of checking orders.
                                if (message != null) {
                                    alertFinish(message);
                                } else {
                                    setStatus("Проверка текущих заказов...");
                                    checkActiveAndSleepOrders(saveLocation, server_time, notifyIntentList);
                                }
                            }
                        }, false, false);
                    }
                }

                @Override
                public void errorResult(IQWebService sender, int errorCode, String message) {
                    // Error code 5: the stored password was rejected
                    if (errorCode == 5){
                        User.clearPassword(getContext());
                    }
                    goToEnterActivityWithError(message, errorCode);
                }
            });

            return true;
        }
    }

    protected void goToEnterActivity () {
        goToEnterActivityWithError(null, 0);
    }

    /**
     * The error and its code are added only when error is not null. The location is always
     * attached, and it may still hold the placeholder coordinates.
     */
    protected void goToEnterActivityWithError (String error, int code) {
    	Intent intent = new Intent(getBaseContext(), EnterActivity.class);
        if (error != null) {
            intent.putExtra("code", code);
            intent.putExtra("error", error);
        }

        intent.putExtra("location", saveLocation);
        startActivity(intent);
        this.finish();
    }

    /**
     * statusTV is assigned only on the task-root path in onCreate.
     */
    protected void setStatus(CharSequence status) {
        this.statusTV.setText(status);
    }

    /**
     * Passing false suppresses the closing transition with overridePendingTransition(0, 0); the
     * plain finish() override below animates normally.
     */
    public void finish(boolean withAnimation) {
        super.finish();
        if(!withAnimation) overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        finish(true);
    }

    @Override
    public void onDestroy() {
        // Stopping the timer and the locator here keeps their callbacks from reaching a destroyed
        // activity.
        if (timerAbstract != null) {
            timerAbstract.cancel();
        }

        if (gpsFastLocation != null) {
            gpsFastLocation.stop();
        }

        super.onDestroy();
    }
}
