/*
 * Looks up the latitude and longitude of a city id from a server endpoint on a background thread,
 * and delivers the result on the thread that built this object. getLatLng wraps the caller's
 * protocol in a second protocol whose callbacks only post to the shared Handler, so the worker
 * thread never calls the caller directly. The request sends the city id and the iso code of the
 * country stored in shared preferences. An "error" key in the JSON reply, an I/O failure or a
 * parse failure all end in onError; otherwise onSuccess receives both coordinates.
 */
package com.cytebex.google.api;

import android.content.Context;
import android.os.Handler;

import com.cytebex.datalayer.http.HttpClient;
import com.cytebex.google.api.models.Country;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IQGetLatLngMethod {

    Context context;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this object, which must have one. That thread, normally the UI thread, is where the
     * caller's callbacks run.
     */
    final Handler handler = new Handler();

    public interface IQGetLatLngMethodProtocol{
        void onSuccess(Double latitude, Double longitude);
        void onError(String errorMsg);
    }

    public IQGetLatLngMethod(Context context){
        this.context = context;
    }

    public void getLatLng(final Long cityId, final IQGetLatLngMethodProtocol protocol){

        final IQGetLatLngMethodProtocol reTranslatingToUIThread;

        // Every result from the worker thread goes through this wrapper, so the caller's protocol
        // is only invoked from Handler posts.
        reTranslatingToUIThread = new IQGetLatLngMethodProtocol() {
            @Override
            public void onSuccess(final Double latitude, final Double longitude) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        protocol.onSuccess(latitude, longitude);
                    }
                });

            }

            @Override
            public void onError(final String errorMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        protocol.onError(errorMsg);
                    }
                });

            }
        };

        // Each call starts a new thread, and nothing cancels it, so the callback can fire after
        // the caller has finished.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                HttpClient httpClient = new HttpClient();
                String urlGetLonLatByCityID = Country.getDomainFromApiUrl(context, "async/getlatlng/");
                HashMap<String, String> params = new HashMap<>();
                params.put("city", cityId.toString());
                params.put("country", Country.getCountryBySharedPref(context).iso);

                try {
                    String response = httpClient.execute(urlGetLonLatByCityID, params);
                    JSONObject jsonObj = new JSONObject(response);
                    // The "error" key decides the branch even if the reply also holds coordinates.
                    if(!jsonObj.has("error")) {
                        // getDouble throws JSONException if a coordinate is missing or not
                        // numeric, which reaches the catch below and becomes onError.
                        Double latitude = jsonObj.getDouble("latitude");
                        Double longitude = jsonObj.getDouble("longitude");
                        reTranslatingToUIThread.onSuccess(latitude, longitude);

                    }else{
                        String errorMsg = jsonObj.getString("error");
                        reTranslatingToUIThread.onError(errorMsg);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // getMessage() may be null, and it is passed to onError as is.
                    reTranslatingToUIThread.onError(e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    reTranslatingToUIThread.onError(e.getMessage());
                }
            }
        });

        thread.start();

    }

}
