/*
 * Runs YaGeocoder's blocking geocode and reverse-geocode calls on AsyncTask background threads and
 * reports the results to a listener. Each public method cancels the previous task of its kind and
 * starts a new one with a LocationOrQuery holding coordinates or a query string. The task's
 * doInBackground calls the inherited synchronous method and stores any exception. onPostExecute
 * then calls onSuccess or onError, passing this geocoder. Forward and reverse lookups use separate
 * fields, so one kind never cancels the other.
 */
package com.cytebex.ya.api;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.cytebex.google.api.models.AddressEx;

import java.util.List;

public class YaGeocoderAsync extends YaGeocoder {
    /**
     * Outer geocoder handed to listener callbacks from the inner tasks.
     */
    private YaGeocoderAsync mThis = null;
    protected TaskFromLocationAsync taskFromLocationAsync = null;
    protected TaskFromLocationNameAsync taskFromLocationNameAsync = null;

    public YaGeocoderAsync(Context context) {
        super(context);
        mThis = this;
    }

    /**
     * Reverse geocode a Location object.
     *
     * @param location          the latitude and longitude values from Location will be passed to Yandex geocoding API
     * @param operationListener calls when operation succesfull when error
     */
    synchronized public void reverseGeocode(Location location, YandexGeocoderListener operationListener) {
        // Only the newest reverse lookup reports back. The previous one is cancelled with
        // interruption, and AsyncTask then runs onCancelled instead of onPostExecute, so its
        // listener gets no callback.
        if (taskFromLocationAsync != null)
            taskFromLocationAsync.cancel(true);
        taskFromLocationAsync = new TaskFromLocationAsync(operationListener);
        taskFromLocationAsync.execute(new LocationOrQuery(location));
    }

    synchronized public void reverseGeocode(double lat, double lng, YandexGeocoderListener operationListener) {
        // The provider name only satisfies the Location constructor; later code reads just
        // latitude and longitude.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        reverseGeocode(location, operationListener);
    }

    synchronized public void geocode(String locationName, YandexGeocoderListener operationListener) {
        if (taskFromLocationNameAsync != null)
            taskFromLocationNameAsync.cancel(true);
        taskFromLocationNameAsync = new TaskFromLocationNameAsync(operationListener);
        taskFromLocationNameAsync.execute(new LocationOrQuery(locationName));
    }

    class TaskFromLocationAsync extends BaseTaskFromLocation {

        public TaskFromLocationAsync(YandexGeocoderListener operationListener) {
            super(operationListener);
        }

        @Override
        protected List<AddressEx> doInBackground(LocationOrQuery... params) {
            // The list stays null on failure, with the cause kept in exception for onPostExecute.
            List<AddressEx> list = null;
            try {
                // With two doubles this resolves to the inherited YaGeocoder.reverseGeocode, which
                // makes the network request on the background thread.
                list = reverseGeocode(params[0].latitude, params[0].longitude);
            } catch (Exception ex) {
                exception = ex;
            }
            return list;
        }
    }

    class TaskFromLocationNameAsync extends BaseTaskFromLocation {

        public TaskFromLocationNameAsync(YandexGeocoderListener operationListener) {
            super(operationListener);
        }

        @Override
        protected List<AddressEx> doInBackground(LocationOrQuery... params) {
            List<AddressEx> list = null;
            try {
                list = geocode(params[0].locationName);
            } catch (Exception ex) {
                exception = ex;
            }
            return list;
        }
    }

    abstract class BaseTaskFromLocation extends AsyncTask<LocationOrQuery, Void, List<AddressEx>> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two steps
         * across threads.
         */
        protected Exception exception;
        protected YandexGeocoderListener operationListener;

        public BaseTaskFromLocation(YandexGeocoderListener operationListener) {
            this.operationListener = operationListener;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(List<AddressEx> addresses) {
            super.onCancelled(addresses);
        }

        protected void onPostExecute(List<AddressEx> addresses) {
            super.onPostExecute(addresses);
            // Success is decided only by whether an exception was stored. If the listener is null,
            // the outcome is discarded.
            if (exception == null) {
                if (operationListener != null) {
                    operationListener.onSuccess(mThis, addresses);
                }
            } else {
                if (operationListener != null) {
                    operationListener.onError(mThis, exception);
                }
            }
        }

    }

    /**
     * Carries either coordinates or a query string; the unused part keeps its default of 0 or
     * null.
     */
    class LocationOrQuery {
        double latitude;
        double longitude;
        String locationName;

        LocationOrQuery(String locationName) {
            this.locationName = locationName;
        }

        LocationOrQuery(double lat, double lng) {
            this.latitude = lat;
            this.longitude = lng;
        }

        public LocationOrQuery(Location location) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    /**
     * Callbacks run on the main thread, because onPostExecute does, and receive the geocoder that
     * produced the result.
     */
    public interface YandexGeocoderListener {
        public void onSuccess(YaGeocoderAsync geocoder, List<AddressEx> addresses);

        public void onError(YaGeocoderAsync geocoder, Exception exception);
    }

}
