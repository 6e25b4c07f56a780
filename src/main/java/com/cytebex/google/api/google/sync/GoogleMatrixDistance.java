/*
 * Requests driving distance and duration between coordinates from a distance-matrix endpoint and
 * turns the JSON into {distance, duration} pairs. The synchronous getDistanceAndDuration overloads
 * build the origins, destinations and mode parameters, fetch through the inherited
 * httpGetResponseToGoogleApi, and hand the body to a parser chosen by whether the destinations or
 * the origins vary. The Async overloads run that same call on a new thread and post the result or
 * the error to mHandler. The WrapperCallingIfClientError overloads retry once after calling
 * changeBaseUrl on this same instance with the wrapper path.
 */
package com.cytebex.google.api.google.sync;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.cytebex.datalayer.entity.Place;
import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.Country;
import com.cytebex.google.api.models.LatLngEx;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use Google Matrix from client or Wrapper proxy server.
 *
 */
public class GoogleMatrixDistance extends GoogleApiRequest {

    static final int LAST_LOCATION_VALID_TIME = 10 * 60;
    public static final String GOOGLE_MATRIX_DISTANCE_METHOD_NAME = "distancematrix";
    /**
     * Thread on which every Async listener callback runs: the main looper when the object is built
     * on the main thread, otherwise the shared callback thread's looper. It is fixed at
     * construction, so it depends on the constructing thread, not on the thread that later starts
     * an async call.
     */
    private final Handler mHandler;

    public GoogleMatrixDistance(Context con) {
        super(con);
        // A no-argument Handler binds to the current thread's Looper, which the main thread always
        // has; a worker thread without a prepared Looper would make new Handler() throw, hence the
        // shared thread below.
        if(isMainThread()) {
            mHandler = new Handler();
        } else {
            //off the main thread callbacks are delivered on a shared handler thread
            mHandler = new Handler(callbackThread().getLooper());
        }
        this.setMethod(GOOGLE_MATRIX_DISTANCE_METHOD_NAME);
    }
    /**
     * Compares the calling thread's Looper with the main Looper; protected, so a subclass can
     * change the choice the constructor makes.
     */
    protected boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Created lazily and started once, then shared by every instance constructed off the main
     * thread; nothing in this class quits it, so its looper stays available for later callbacks.
     */
    private static HandlerThread sCallbackThread;

    /**
     * Synchronized so that two constructors running at once cannot each create and start a thread.
     */
    private static synchronized HandlerThread callbackThread() {
        if (sCallbackThread == null) {
            sCallbackThread = new HandlerThread("GoogleMatrixDistanceHandler");
            sCallbackThread.start();
        }
        return sCallbackThread;
    }

    /**
     * The two-double form receives a single {distance, duration} pair; the array form receives one
     * {distance, duration} row per destination or per origin.
     */
    public interface ResponseListenerWithoutError {
        public void success(double distanceMiles, double timeSeconds);
        public void success(double[][] result);
    }
    /**
     * Adds error delivery; getDurationDrivingToOrderFromCurrentLocation accepts only the
     * error-free variant and reports failures to it as success(0, 0).
     */
    public interface ResponseListener extends ResponseListenerWithoutError {
        public void error(Exception ex);
    }

    /**
     * Get duration and distance from-to location; if the client request fails,
     * the request is repeated through the wrapper server.
     */
    public void getDistanceAndDurationAsyncWithWrapperCallingIfClientError(final double from_lat, final double from_lng, final double to_lat, final double to_lng, final ResponseListener listener) {
        // Wraps the caller's listener: if the first attempt fails, the base URL is switched to the
        // wrapper path on the index domain and the request is repeated with the caller's listener
        // directly, so a second failure reaches listener.error and no third attempt is made. The
        // retry starts from the handler thread, but it only launches another worker thread.
        getDistanceAndDurationAsync(from_lat, from_lng, to_lat, to_lng, new ResponseListener() {
            @Override
            public void error(Exception ex) {
                String domain = Country.getDomainFromApiUrl(getContext(), "index");
                changeBaseUrl(domain, "/google-distance-matrix-wrapper");
                getDistanceAndDurationAsync(from_lat, from_lng, to_lat, to_lng, listener);
            }

            @Override
            public void success(double distanceMiles, double timeSeconds) {
                listener.success(distanceMiles,timeSeconds);
            }

            // The single-pair async request only calls the two-double success, so this method is
            // not reached.
            @Override
            public void success(double[][] result) {
            }
        });
    }

    /**
     * Synchronous fallback for one origin and many destinations: an IOException or
     * GoogleResponseException from the first attempt switches the base URL and retries once; an
     * exception from the retry propagates to the caller and the first exception is discarded.
     */
    public double[][] getDistanceAndDurationSyncWithWrapperCallingIfClientError(final double from_lat, final double from_lng, final double[][] to_lat_lng) throws IOException, GoogleResponseException {
        double[][] result;
        try {
            result = getDistanceAndDuration(from_lat, from_lng, to_lat_lng);
        } catch (IOException | GoogleResponseException ex) {
            String domain = Country.getDomainFromApiUrl(getContext(), "index");
            changeBaseUrl(domain, "/google-distance-matrix-wrapper");
            result = getDistanceAndDuration(from_lat, from_lng, to_lat_lng);
        }
        return result;
    }

    /**
     * Same fallback for many origins and one destination, returning one {distance, duration} row
     * per origin.
     */
    public double[][] getDistanceAndDurationSyncWithWrapperCallingIfClientError(final double[][] from_lat_lng, double to_lat, double to_lng) throws IOException, GoogleResponseException {
        double[][] result;
        try {
            result = getDistanceAndDuration(from_lat_lng, to_lat, to_lng);
        } catch (IOException | GoogleResponseException ex) {
            String domain = Country.getDomainFromApiUrl(getContext(), "index");
            changeBaseUrl(domain, "/google-distance-matrix-wrapper");
            result = getDistanceAndDuration(from_lat_lng, to_lat, to_lng);
        }
        return result;
    }

    /**
     * Single-pair form of the same fallback; the result is {distance, duration} for the only
     * element.
     */
    public double[] getDistanceAndDurationSyncWithWrapperCallingIfClientError(final double from_lat, final double from_lng, final double to_lat, final double to_lng) throws IOException, GoogleResponseException {
        double[] result;
        try {
            result = getDistanceAndDuration(from_lat, from_lng, to_lat, to_lng);
        } catch (IOException | GoogleResponseException ex) {
            String domain = Country.getDomainFromApiUrl(getContext(), "index");
            changeBaseUrl(domain, "/google-distance-matrix-wrapper");
            result = getDistanceAndDuration(from_lat, from_lng, to_lat, to_lng);
        }
        return result;
    }


    /**
     * Same wrapper fallback as the single-pair async version, but it forwards both success forms
     * to the caller.
     */
    public void getDistanceAndDurationAsyncWithWrapperCallingIfClientError(final double from_lat, final double from_lng, final double[][] to_lat_lng, final ResponseListener listener) {
        getDistanceAndDurationAsync(from_lat, from_lng, to_lat_lng, new ResponseListener() {
            @Override
            public void error(Exception ex) {
                String domain = Country.getDomainFromApiUrl(getContext(), "index");
                changeBaseUrl(domain, "/google-distance-matrix-wrapper");
                getDistanceAndDurationAsync(from_lat, from_lng, to_lat_lng, listener);
            }

            @Override
            public void success(double distanceMiles, double timeSeconds) {
                listener.success(distanceMiles, timeSeconds);
            }

            @Override
            public void success(double[][] result) {
                listener.success(result);
            }
        });
    }

    /**
     * Many-origins counterpart of the method above; results arrive through success(double[][]).
     */
    public void getDistanceAndDurationAsyncWithWrapperCallingIfClientError(final double[][] from_lat_lng, final double to_lat, final double to_lng, final ResponseListener listener) {
        getDistanceAndDurationAsync(from_lat_lng, to_lat, to_lng, new ResponseListener() {
            @Override
            public void error(Exception ex) {
                String domain = Country.getDomainFromApiUrl(getContext(), "index");
                changeBaseUrl(domain, "/google-distance-matrix-wrapper");
                getDistanceAndDurationAsync(from_lat_lng, to_lat, to_lng, listener);
            }

            @Override
            public void success(double distanceMiles, double timeSeconds) {
                listener.success(distanceMiles, timeSeconds);
            }

            @Override
            public void success(double[][] result) {
                listener.success(result);
            }
        });
    }


    /**
     * Each call starts a new, unpooled thread that performs the blocking request, then posts at
     * most one callback to mHandler: success with res[0] as distance and res[1] as duration, or
     * error with the caught exception. Only IOException and GoogleResponseException are caught, so
     * any other exception ends the worker thread without a callback.
     */
    public void getDistanceAndDurationAsync(final double from_lat, final double from_lng, final double to_lat, final double to_lng, final ResponseListener listener) {
        Thread threadAsync = new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    final double[] res = getDistanceAndDuration(from_lat, from_lng, to_lat, to_lng);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.success(res[0], res[1]);
                        }
                    });
                } catch (IOException | GoogleResponseException ex) {
                    ex.printStackTrace();
                    final Exception e = ex;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.error(e);
                        }
                    });
                }
            }});
        threadAsync.start();
    }

    /**
     * One-origin, many-destinations async variant; success receives one row per destination, in
     * input order.
     */
    public void getDistanceAndDurationAsync(final double from_lat, final double from_lng, final double[][] to_lat_lng, final ResponseListener listener) {
        Thread threadAsync = new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    final double[][] res = getDistanceAndDuration(from_lat, from_lng, to_lat_lng);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.success(res);
                        }
                    });
                } catch (IOException | GoogleResponseException ex) {
                    ex.printStackTrace();
                    final Exception e = ex;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.error(e);
                        }
                    });
                }
            }});
        threadAsync.start();
    }

    /**
     * Many-origins, one-destination async variant; success receives one row per origin, in input
     * order.
     */
    public void getDistanceAndDurationAsync(final double[][] from_lat_lng, final double to_lat, final double to_lng, final ResponseListener listener) {
        Thread threadAsync = new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    final double[][] res = getDistanceAndDuration(from_lat_lng, to_lat, to_lng);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.success(res);
                        }
                    });
                } catch (IOException | GoogleResponseException ex) {
                    ex.printStackTrace();
                    final Exception e = ex;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.error(e);
                        }
                    });
                }
            }});
        threadAsync.start();
    }

    /**
     * Unpacks both LatLngEx points into the coordinate overload; a null argument throws
     * NullPointerException before any request is sent.
     */
    public double[] getDistanceAndDuration (LatLngEx from, LatLngEx to) throws IOException, GoogleResponseException {
        return getDistanceAndDuration(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }


    /**
     * Get duration and distance from-to location.
     *
     * @return double[] {distance, duration}
     */
    public double[] getDistanceAndDuration(double from_lat, double from_lng, double to_lat, double to_lng) throws IOException, GoogleResponseException {
        // Coordinates are joined using Java's default double formatting, so 40.5 and -3.25 become
        // "40.5,-3.25"; the travel mode is always driving.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("origins", from_lat + "," + from_lng);
        params.put("destinations", to_lat + "," + to_lng);
        params.put("mode", "driving");

        String jsonString = httpGetResponseToGoogleApi(params);
        return parse(jsonString);
    }

    /**
     * Get duration and distance from one location to several destinations.
     *
     * @param to_lat_lng to_lat_lng[][0] - latitude, to_lat_lng[][1] - longitude
     * @return double[][] {distance, duration} per destination
     */
    public double[][] getDistanceAndDuration(double from_lat, double from_lng, double[][] to_lat_lng) throws IOException, GoogleResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("origins", from_lat + "," + from_lng);
        StringBuilder mLinkDest = new StringBuilder();
        // Joins the destinations as lat,lng pairs separated by the encoded pipe, with no separator
        // after the last pair: {{1.5,2.0},{3.0,4.25}} gives "1.5,2.0%7c3.0,4.25". An empty array
        // gives an empty destinations value, and each inner array needs at least two entries.
        for (int i=0; i<to_lat_lng.length; i++) {
            mLinkDest.append(to_lat_lng[i][0]).append(",").append(to_lat_lng[i][1]);
            if(i < to_lat_lng.length - 1) {
                mLinkDest.append("%7c"); // |
            }
        }
        params.put("destinations", mLinkDest.toString());
        params.put("mode", "driving");

        String jsonString = httpGetResponseToGoogleApi(params);
        // With a single origin the response has one row, and its elements are the per-destination
        // results.
        return parseIfDestinationMatrix(jsonString);
    }

    /**
     * Get duration and distance from several origins to one location.
     *
     * @param from_matrix from_matrix[][0] - latitude, from_matrix[][1] - longitude
     * @return double[][] {distance, duration} per origin
     */
    public double[][] getDistanceAndDuration(double[][] from_matrix, double to_lat, double to_lng) throws IOException, GoogleResponseException {
        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder mLinkOrigin = new StringBuilder();
        // Builds the origins string the same way as the destinations above, preserving input order
        // so that row i of the result matches from_matrix[i].
        for (int i=0; i<from_matrix.length; i++) {
            mLinkOrigin.append(from_matrix[i][0]).append(",").append(from_matrix[i][1]);
            if(i < from_matrix.length - 1) {
                mLinkOrigin.append("%7c"); // |
            }
        }
        params.put("origins", mLinkOrigin.toString());

        params.put("destinations", to_lat + "," + to_lng);
        params.put("mode", "driving");

        String jsonString = httpGetResponseToGoogleApi(params);
        // Many origins produce one row per origin, each holding a single element, which is the
        // layout parseIfOriginMatrix reads.
        return parseIfOriginMatrix(jsonString);
    }

    /**
     * With one origin and one destination, the first row holds a single element, and that
     * element's pair is returned.
     */
    private double[] parse(String jsonString) throws GoogleResponseException {
        double[][] res = parseIfDestinationMatrix(jsonString);
        return res[0];
    }

    /**
     * Reads rows[0].elements[i] for destination i. Both the top-level status and each element's
     * status are checked, so one failed destination fails the whole call rather than giving a
     * partial array. A missing key raises JSONException, which is rethrown as
     * GoogleResponseException with that exception as cause.
     */
    private double[][] parseIfDestinationMatrix(String jsonString) throws GoogleResponseException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            throwIfStatusNotEqualOk(jsonObject);
            JSONArray array = jsonObject.getJSONArray("rows");

            JSONArray elements = array.getJSONObject(0).getJSONArray("elements");
            double[][] result = new double[elements.length()][]; //0 - distance; 1 - duration
            for (int i=0; i<elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                throwIfStatusNotEqualOk(element);
                // Only the numeric value fields are read; the text fields of the response are
                // ignored.
                double duration = element.getJSONObject("duration").getDouble("value");
                double distance = element.getJSONObject("distance").getDouble("value");
                result[i] = new double[] {distance, duration};
            }
            return result;
        } catch (JSONException ex) {
            throw new GoogleResponseException("Cannot process JSON results", ex);
        }
    }

    /**
     * Mirror of the destination parser for the transposed layout: it reads rows[i].elements[0] for
     * origin i, so the result has one pair per row.
     */
    private double[][] parseIfOriginMatrix(String jsonString) throws GoogleResponseException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            throwIfStatusNotEqualOk(jsonObject);
            JSONArray rows = jsonObject.getJSONArray("rows");
            double[][] result = new double[rows.length()][]; //0 - distance; 1 - duration
            for (int i=0; i<rows.length(); i++) {
                JSONObject element = rows.getJSONObject(i).getJSONArray("elements").getJSONObject(0);
                throwIfStatusNotEqualOk(element);
                double duration = element.getJSONObject("duration").getDouble("value");
                double distance = element.getJSONObject("distance").getDouble("value");
                result[i] = new double[] {distance, duration};
            }
            return result;
        } catch (JSONException ex) {
            throw new GoogleResponseException("Cannot process JSON results", ex);
        }
    }

    /**
     * Estimates the drive from the device's last known location to whereFrom, trying GPS first and
     * then the network provider; no new fix is requested. With no location, or after the request
     * and its wrapper retry both fail, the listener gets success(0, 0) and never an error
     * callback, so 0, 0 means no estimate.
     */
    public static void getDurationDrivingToOrderFromCurrentLocation(final Activity context, Place whereFrom, final ResponseListenerWithoutError listener) {
        LocationManager mLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location == null) {
            location = mLocMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if(location != null) {
            // Built on the calling thread, so when this runs on the main thread the callbacks,
            // including the toast, also run on the main thread; the application context is passed
            // so the request object does not hold the Activity.
            GoogleMatrixDistance mMatrixDistance = new GoogleMatrixDistance(context.getApplicationContext());
            double mStartLat = whereFrom.latitude;
            double mStartLng = whereFrom.longitude;
            mMatrixDistance.getDistanceAndDurationAsyncWithWrapperCallingIfClientError(location.getLatitude(), location.getLongitude(), mStartLat, mStartLng, new GoogleMatrixDistance.ResponseListener() {
                @Override
                public void success(double distanceMiles, double timeSeconds) {
                    listener.success(distanceMiles,timeSeconds);
                }

                @Override
                public void success(double[][] mat) {
                    listener.success(mat);
                }

                @Override
                public void error(Exception ex) {
                    // The failure message is shown to the user before the zero result is
                    // delivered.
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    listener.success(0, 0);
                }
            });
        } else {
            listener.success(0, 0);
        }
    }
}
