/*
 * Sends form POST requests to a country-specific API and turns the JSON replies into entity
 * objects for a registered IQWebServiceProtocol. Callers fill dataParams through the add methods,
 * set a protocol, then call push or pushDelay. start adds the user token, device id and a hashed
 * secret, serialises dataParams into one data field beside the country code, and hands off to
 * AndroidHttpClient. The notifySuccess and notifyError overrides read the reply's code field to
 * pick success or error, and each outcome is posted through runCodeInUIThread to whichever
 * protocol is set when it runs.
 */
package com.cytebex.datalayer.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cytebex.AbstractApplication;
import com.cytebex.R;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.http.AndroidHttpClient;
import com.cytebex.datalayer.http.AsyncHttpClientProtocol;
import com.cytebex.datalayer.http.DeviceUuidFactory;
import com.cytebex.google.api.models.Country;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IQWebService extends AndroidHttpClient {

    /**
     * Code that _throw hands to errorResult for network failures and for replies that cannot be
     * read as the expected JSON; it matches ErrorCodes.ERROR_CODE_IO_EXCEPTION.
     */
    public static final int ERROR_CODE_IO_EXCEPTION = -1;

    protected IQWebServiceProtocol protocol;
    final Object paramLock = new Object();
    final Object protocolLock = new Object();
    protected String urlWebService = null;
    protected String SECRET_KEY = null;
    /**
     * When true, start sends the request without adding data, country, token or secret.
     */
    private boolean isCleanRequest = false;
    /**
     * Accumulates the request body under paramLock; start serialises it into the data form field
     * but never empties it, so keys stay for later requests from the same instance.
     */
    JSONObject dataParams = new JSONObject();
    boolean enablePHPLog = true;

    /**
     * The API base URL comes from the country saved in shared preferences at construction, while
     * the country form field is read again on each start, so the two can differ after a country
     * change.
     */
    public IQWebService(Context context) {
        super(context);
        this.context = context;
        mThis = this;
        int resApiUrl = Country.getCountryBySharedPref(context).apiUrl;
        setUrlWebService(context.getResources().getString(resApiUrl));
        SECRET_KEY = context.getResources().getString(R.string.secretKey);
    }


    /**
     * Stores the caller's object itself, not a copy, so start later puts user, device_uuid and
     * secret into that same object.
     */
    public void setDataParams(JSONObject params) {
        synchronized (paramLock) {
            dataParams = params;
        }
    }

    /**
     * A failed put is printed and dropped, leaving the key unset; the three overloads behave alike
     * and differ only in which one the compiler picks.
     */
    public void addDataParam(String key, JSONArray value) {
        try {
            synchronized (paramLock) {
                dataParams.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDataParam(String key, Object param) {
        try {
            synchronized (paramLock) {
                dataParams.put(key, param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDataParam(String key, JSONObject param) {
        try {
            synchronized (paramLock) {
                dataParams.put(key, param);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every key of object into dataParams, overwriting any same-named key; if one put
     * fails, the keys copied before it stay.
     */
    public void addDataManyParams(JSONObject object) {
        try {
            synchronized (paramLock) {
                Iterator<?> keys = object.keys();
                String currentKey = null;
                while (keys.hasNext()) {
                    currentKey = (String) keys.next().toString();
                    dataParams.put(currentKey, object.get(currentKey));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeParam(String name) {
        synchronized (paramLock) {
            dataParams.remove(name);
        }
    }

    public void addCarPhoto(String fileName) {
        addFile("car_photo", fileName);
    }

    /**
     * Builds the URL as urlWebService + controller + "/" + method with no separator before the
     * controller, so the base must end with one; for base B/, controller C and method m the
     * request goes to B/C/m.
     */
    public void push(String methodName) {
        push(AbstractApplication.getApiControllerName(), methodName);
    }

    public void pushDelay(String methodName, int delay) {
        pushDelay(AbstractApplication.getApiControllerName(), methodName, delay);
    }

    /**
     * No AsyncHttpClientProtocol is passed on; _success, _error and _throw call this class's own
     * protocol field instead.
     */
    private void push(String serviceName, String methodName) {
        start(urlWebService + serviceName + "/" + methodName, "POST", 0, null);
    }

    private void pushDelay(String serviceName, String methodName, int delay) {
        start(urlWebService + serviceName + "/" + methodName, "POST", delay, null);
    }


    /**
     * Clears the protocol before closing, so results still waiting in runCodeInUIThread find it
     * null and are dropped.
     */
    @Override
    public boolean close() {
        setProtocol(null);
        return super.close();
    }

    protected boolean isNeedAuthToken(){
        return true;
    }

    @Override
    public void start(String url, String method, int delay, AsyncHttpClientProtocol protocol) {
        // The whole build runs under paramLock, and the nested addDataParam calls take the same
        // lock again, which Java monitors allow on one thread.
        if (!isCleanRequest) {
            synchronized (paramLock) {
                if(isNeedAuthToken()) {
                    User user = new User();
                    JSONObject result = user.getAuthToken(context);
                    // Without a token the request still goes out; a user value put by an earlier
                    // call stays in dataParams because nothing removes it.
                    if (result != null) {
                        addDataParam("user", result);
                    }
                }
                addDataParam("device_uuid", DeviceUuidFactory.getInstance(context).getDeviceUuid().toString());
                try {
                    // The secret is recomputed on each call; if hashing throws, the exception is
                    // printed and the request is sent with no secret, since the old one was
                    // already removed.
                    dataParams.remove("secret");
                    addDataParam("secret", secretKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                clearParams();
                // Serialised only after the token, device id and secret are put, so all three
                // travel inside the one data field.
                addParam("data", dataParams.toString());
                addParam("country", Country.getCountryBySharedPref(context).iso);
            }
        }
        super.start(url, method, delay, protocol);
    }

    @Override
    protected void notifyError(IOException error) {
        super.notifyError(error);
        Log.d("HTTP_ERROR", error.toString());
        // Reports code -1 with a fixed message rather than the exception text, which only reaches
        // the log above.
        _throw(new IOException("\u041e\u0439. \u041f\u0440\u0438 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u043f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043e\u0447\u043a\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435."));
    }

    protected void setEnablePHPLog(boolean enablePHPLog) {
        this.enablePHPLog = enablePHPLog;
    }


    @Override
    protected void notifySuccess(String data) {
        super.notifySuccess(data);
        JSONObject json_data;
        try {
            // A body that is not a JSON object goes to _throw, so the protocol gets code -1 with
            // the raw body as message.
            json_data = new JSONObject(data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            _throw(new JSONException(data));
            return;
        }
        try {
            // A missing or non-numeric code, or a missing action on success, throws JSONException
            // and ends in _throw rather than _error.
            int code = json_data.getInt("code");
            // code 0 means the request succeeded
            if (code == 0) {
                String action = json_data.getString("action");
                JSONObject results = null;
                // A results object is used as is, and any other non-null value is wrapped, so
                // [1,2] becomes {"result_array":[1,2]} for Gson. Absent or null results, or a null
                // class from getResponseClass, give a null response object.
                if(json_data.has("results") && !json_data.isNull("results")){
                    Object result = json_data.get("results");
                    if (result instanceof JSONObject) {
                        results = (JSONObject) result;
                    } else {
                        results = new JSONObject();
                        results.put("result_array", result);
                    }
                }
                if (results != null) {
                    _success(toResponseObject(results, getResponseClass(action)));
                } else {
                    _success(null);
                }

            } else {
                // Here results must be a JSON object, or getJSONObject throws and the reply goes
                // to _throw. When results are absent, those saved from an earlier error are kept.
                if(json_data.has("results") && !json_data.isNull("results")) {
                    JSONObject errorResults = json_data.getJSONObject("results");
                    saveResults(errorResults);
                }
                // Logging does not change delivery, but a missing message makes getString throw,
                // so such replies end in _throw.
                if (enablePHPLog) {
                    String message = json_data.getString("message");
                    String trace = json_data.optString("trace");
                    Log.e("PHP_ERROR", "[" + code + "] " + message);
                    if (!TextUtils.isEmpty(trace)) {
                        Log.e("PHP_ERROR", trace);
                    }
                }
                // For code 12 and message text, the protocol receives "[CODE: 12] text".
                _error(code, json_data.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            _throw(e);
        }
    }

    /**
     * Never cleared, so after an error reply without results it still holds those of an earlier
     * one.
     */
    private JSONObject lastResultsInErrorResponse;
    private void saveResults(JSONObject errorResults) {
        lastResultsInErrorResponse = errorResults;
    }

    public JSONObject getLastResultsInErrorResponse() {
        return lastResultsInErrorResponse;
    }

    /**
     * Each delivery method reads protocol only when its Runnable runs, under protocolLock, so a
     * protocol cleared in between gets nothing, and the callback runs while that lock is held.
     */
    protected void _throw(final Exception ex) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (protocolLock) {
                    if (protocol != null) {
                        protocol.errorResult(IQWebService.this, ERROR_CODE_IO_EXCEPTION, ex.getMessage());
                    }
                }
            }
        });
    }

    protected void _error(final int code, final String message) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (protocolLock) {
                    if (protocol != null) {
                        protocol.errorResult(IQWebService.this, code, "[CODE: " + code + "] " + message);
                    }
                }
            }
        });
    }

    protected void _success(final EntityObject response_object) {
        runCodeInUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (protocolLock) {
                    if (protocol != null) {
                        protocol.successResult(IQWebService.this, response_object);
                    }
                }
            }
        });
    }

    public void setProtocol(IQWebServiceProtocol protocol) {
        synchronized (protocolLock) {
            this.protocol = protocol;
        }
    }

    /**
     * Creates a new Gson per call and maps JSON field names onto the class; a null class yields
     * null.
     */
    public EntityObject toResponseObject(JSONObject jsonObject, Class<? extends EntityObject> responseObjectClass) {
        EntityObject result = null;
        if (responseObjectClass != null) {
            Gson gson = new Gson();
            result = gson.fromJson(jsonObject.toString(), responseObjectClass);
        }
        return result;
    }

    /**
     * Maps the reply's action string to the entity class for its results; returning null means
     * success with no object.
     */
    protected abstract Class<? extends EntityObject> getResponseClass(String action);

    /**
     * Depends only on SECRET_KEY and getEncoding, so it is the same for every request of an
     * instance.
     */
    protected String secretKey() throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return sha256(SECRET_KEY + "_NULL", getEncoding());
    }

    /**
     * Returns the SHA-256 digest of base, encoded in the given charset, as 64 lowercase hex
     * characters; an unknown charset throws UnsupportedEncodingException.
     */
    public static String sha256(String base, String encoding) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(base.getBytes(encoding));
        byte[] digest = md.digest();

        StringBuilder hexString = new StringBuilder();
        for (byte item : digest) {
            // Masking with 0xff maps a negative byte into 0 to 255, so -1 gives ff, not ffffffff;
            // a byte of 10 gives "a", which the next line pads to "0a".
            String hex = Integer.toHexString(0xff & item);
            if (hex.length() == 1) hexString.append(0);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public void setCleanRequest(boolean cleanRequest) {
        isCleanRequest = cleanRequest;
    }

    public void setUrlWebService(String urlWebService) {
        this.urlWebService = urlWebService;
    }

}
