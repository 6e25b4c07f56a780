/*
 * Wraps Google Cloud Messaging device registration and keeps its state in the private "iq_gcm"
 * SharedPreferences file. checkDeviceForPlayServiceAPKWithGCMRegistration stores the listener,
 * verifies Play Services and loads any cached registration ID. startRegistrationInBackGroundThread
 * then asks GCM for an ID off the main thread, caches it with the app version code and user id
 * when it differs from the cached one, and sends it to the server. It reports the result to the
 * listener through a Handler bound to the thread that built the object. A cached ID counts only
 * while its stored version code matches the installed one, and the isSaveOnServer flag is set once
 * the server confirms the save and cleared whenever a new ID is stored.
 */
package com.cytebex.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cytebex.datalayer.commands.general.IQNotifyReceiveMessage;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMAvailable {

    public static final String EXTRA_MESSAGE = "message";

    private static final String GCM_TAG = "GCM_TAG";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REGISTER_TIME = "registerTime";
    public static final String PROPERTY_IS_SAVE_ON_SERVER = "isSaveOnServer";
    public static final String PROP_USER_ID = "registeredOnUserId";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Context context;

    /**
     * GCM sender ID used for registration.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    String regid;

    /**
     * Created with the constructing thread's Looper, so that thread must have one; registration
     * results from the background task reach the listener through it.
     */
    final Handler handler        = new Handler();
    /**
     * Set by checkDeviceForPlayServiceAPKWithGCMRegistration; checkPlayServices and the
     * registration task report through it only if it was set first.
     */
    OnListenerSuccessGetDeviceToken onListener;

    public GCMAvailable(Context context) {

        // Keeping the application context lets the object and its background task outlive an
        // Activity without holding it.
        this.context = context.getApplicationContext();

    }

    /**
     * Returns true only when Play Services is available; on false the listener has already
     * received an error message. It does not register by itself, so the caller must still start
     * the background registration.
     */
    public boolean checkDeviceForPlayServiceAPKWithGCMRegistration(OnListenerSuccessGetDeviceToken onListener) {
        boolean result;
        this.onListener = onListener;

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            // Empty when nothing is cached or the cache predates the installed version.
            regid = getRegistrationId(context);

            if (regid.length() == 0) {
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns the cached ID, or "" when none is stored or the version differs; for example, an ID
     * stored under version code 12 reads as "" once version 13 is installed.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(GCM_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(GCM_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns -1 when no ID has been stored yet, since the user id is written only together with
     * an ID.
     */
    public int getRegisteringOnUserId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        int userId = prefs.getInt(PROP_USER_ID, -1);

        return userId;
    }

    public boolean notifySaveRegisterIdOnServer(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        // commit writes synchronously and returns whether the write succeeded.
        boolean commitResult = prefs.edit().putBoolean(PROPERTY_IS_SAVE_ON_SERVER, true).commit();
        return commitResult;
    }

    public boolean registerIdIsSaveAlreadyOnServer(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        boolean isSaveOnServer = prefs.getBoolean(PROPERTY_IS_SAVE_ON_SERVER, false);

        return isSaveOnServer;
    }

    public void resetSaveOnServerFlag(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        // After removal, registerIdIsSaveAlreadyOnServer falls back to its default of false.
        prefs.edit().remove(PROPERTY_IS_SAVE_ON_SERVER).commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("iq_gcm", Context.MODE_PRIVATE);
    }

    /**
     * Throws a RuntimeException when the package lookup fails, rather than returning a version
     * that could match a stored one.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * user_id is written only when the returned ID is new or changed. An IOException from register
     * sends its message and a null token to the listener, and nothing is stored or sent.
     */
    public void startRegistrationInBackGroundThread(final int user_id) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // Read before register so the new ID can be compared with the cached one.
                    String oldRegId = getRegistrationId(context);

                    // register is a blocking network call, which is why it runs in doInBackground;
                    // it overwrites the shared regid field.
                    regid = gcm.register(SENDER_ID);
                    Log.d(GCM_TAG, "RedId Prev: " + oldRegId);
                    Log.d(GCM_TAG, "RegId Current: " + regid);
                    msg = "Device registered, registration ID=" + regid;

                    // Store the registration ID locally only when it is new or changed.
                    boolean isNeedSave = TextUtils.isEmpty(oldRegId) || !regid.equalsIgnoreCase(oldRegId);
                    if (isNeedSave) {
                        storeRegistrationId(context, regid, user_id);
                    }

                    if (registerIdIsSaveAlreadyOnServer(context)) {
                    }

                    // Sent on every successful registration; the saved-on-server flag changes only
                    // inside the server callback.
                    sendRegistrationIdToBackend();

                    // Posting moves the callback onto the Handler's thread; regid is read when the
                    // runnable runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onListener != null) {
                                onListener.complete(null, regid);
                            }

                        }
                    });

                } catch (final IOException ex) {

                    msg = "Error :" + ex.getMessage();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onListener != null) {
                                onListener.complete(ex.getMessage(), null);
                            }
                        }
                    });

                }

                // Passed to onPostExecute, which logs it on the main thread.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(GCM_TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Uses the regid field as it is at call time. On an error the flag stays cleared, because
     * storeRegistrationId removed it.
     */
    private void sendRegistrationIdToBackend() {

        IQNotifyReceiveMessage command = new IQNotifyReceiveMessage(context);
        command.saveRegisterId(regid, new IQWebServiceProtocol() {
            @Override
            public void successResult(IQWebService sender, EntityObject entityObject) {

                notifySaveRegisterIdOnServer(context);
                Log.d(GCM_TAG, "Register Id did save on server.");
            }

            @Override
            public void errorResult(IQWebService sender, int errorCode, String message) {
                Log.d(GCM_TAG, "Register Id no save on server. Error: " + errorCode + " . Message: " + message);
            }
        });
    }

    private void storeRegistrationId(Context context, String regId, int user_id) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(GCM_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putLong(PROPERTY_REGISTER_TIME, System.currentTimeMillis());
        editor.putInt(PROP_USER_ID, user_id);
        // A newly stored ID counts as unsent until the server callback sets the flag again.
        editor.remove(PROPERTY_IS_SAVE_ON_SERVER);
        editor.commit();
    }

    /**
     * Any result other than SUCCESS returns false; the message sent to the listener depends only
     * on whether the error is user-recoverable.
     */
    public boolean checkPlayServices() {
        boolean result;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                if (onListener != null) {
                    onListener.complete("Google Play Service Is Not Available", null);
                }

            } else {
                if (onListener != null) {
                    onListener.complete("isUserRecoverableError is False", null);
                }
            }
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Error paths pass a message and a null token; the success path passes a null message and the
     * registration ID.
     */
    public interface OnListenerSuccessGetDeviceToken {
        void complete(String errorMessage, String token);
    }
}
