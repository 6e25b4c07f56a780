/*
 * Wraps GoogleGeoCoder's blocking reverse and forward geocoding in AsyncTasks. A coordinate pair
 * or a place name is packed into a LocationOrQuery and handed to a task. The task calls the
 * inherited synchronous method in the background, catches any Exception, and
 * BaseTaskFromLocation.onPostExecute reports onSuccess or onError with this instance. Reverse and
 * name lookups each keep their own latest task. A new call cancels only a pending call of the same
 * kind, so one lookup of each kind can be in flight at once.
 */
package com.cytebex.google.api.google.async;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.sync.GoogleGeoCoder;
import com.cytebex.google.api.models.AddressEx;

import java.util.List;

/**
 * Google Places Async
 * 
 */
public class GoogleGeoCoderAsync extends GoogleGeoCoder {
	
	/**
	 * Set in the constructor to the outer instance, so tasks can pass it to listeners.
	 */
	private GoogleGeoCoderAsync mThis = null;
	
	public GoogleGeoCoderAsync(Context context, TypeGeoCoder type) {
		super(context, type);
		
		this.mThis = this;
	}
	
	/**
	 * Cancels the reverse lookup still held before starting the new one; a cancelled task's
	 * listener is not called.
	 */
	public synchronized void getFromLocation(final Location loc, int maxResult, GoogleGeoCoderListener operationListener) {
		if (taskFromLocationAsync != null)
			taskFromLocationAsync.cancel(true);

		taskFromLocationAsync = new TaskFromLocationAsync(operationListener, maxResult);
		taskFromLocationAsync.execute(new LocationOrQuery(loc));

	}
	
	public synchronized void getFromLocation(final double latitude, final double longitude,
			int maxResult, GoogleGeoCoderListener operationListener) {
		// The Location only carries the coordinates; LocationOrQuery copies just latitude and
		// longitude from it.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);

		getFromLocation(loc, maxResult, operationListener);
	}
	
	public synchronized void getFromLocationName(String locationName, int maxResult, GoogleGeoCoderListener operationListener) {
		if (taskFromLocationNameAsync != null)
			taskFromLocationNameAsync.cancel(true);
		
		taskFromLocationNameAsync = new TaskFromLocationNameAsync(operationListener, maxResult);
		taskFromLocationNameAsync.execute(new LocationOrQuery(locationName));
		
	}
	
	class TaskFromLocationAsync extends BaseTaskFromLocation {

		public TaskFromLocationAsync(GoogleGeoCoderListener operationListener, int maxResult) {
			super(operationListener, maxResult);
		}

		@Override
		protected List<AddressEx> doInBackground(LocationOrQuery... locationOrQuery) {

			List<AddressEx> addressToReturn = null;
			
				try {
					// Calls the inherited three-argument synchronous lookup. The catch takes every
					// Exception, so any failure, including runtime ones, becomes onError.
					addressToReturn = getFromLocation(locationOrQuery[0].latitude, locationOrQuery[0].longitude, maxResult);
				} catch (Exception e) {
					this.exception = e;
				}

			return addressToReturn;
		}
	}
	
	/**
	 * One pending task per lookup kind, replaced by each new call of that kind.
	 */
	protected TaskFromLocationAsync taskFromLocationAsync = null;
	protected TaskFromLocationNameAsync taskFromLocationNameAsync = null;

	/**
	 * Holds the listener, the result limit and any exception caught in doInBackground, and turns
	 * them into one listener call on the UI thread.
	 */
	abstract class BaseTaskFromLocation extends AsyncTask<LocationOrQuery, Void, List<AddressEx>> {

		protected Exception exception;
		protected GoogleGeoCoderListener operationListener;
		protected int maxResult;
		
		public BaseTaskFromLocation(GoogleGeoCoderListener operationListener, int maxResult) {
			this.maxResult = maxResult;
			this.operationListener = operationListener;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onCancelled(List<AddressEx> result) {
			super.onCancelled(result);
		}

		/**
		 * With no listener, the result or error is dropped.
		 */
		protected void onPostExecute(List<AddressEx> addresses) {
			super.onPostExecute(addresses);
			
			if (exception == null)
			{
				if (operationListener != null)
					operationListener.onSuccess(mThis, addresses);
			}
			else
			{
				if (operationListener != null)
					operationListener.onError(mThis, exception);
			}
		}
	}
	
	class TaskFromLocationNameAsync extends BaseTaskFromLocation {

		public TaskFromLocationNameAsync(GoogleGeoCoderListener operationListener, int maxResult) {
			super(operationListener, maxResult);
		}

		@Override
		protected List<AddressEx> doInBackground(LocationOrQuery... query) {

			List<AddressEx> addressToReturn = null;
			
				try {
					// Uses only locationName; the coordinate fields stay 0 for name queries.
					addressToReturn = getFromLocationName(query[0].locationName, maxResult);
				} catch (Exception ex) {
					this.exception = ex;
				}

			return addressToReturn;
		}
	}

	/**
	 * Tagged-free carrier. The Location constructor fills the coordinates and the String
	 * constructor fills the name, and the unused fields stay 0 or null.
	 */
	class LocationOrQuery {
		double latitude, longitude; 
		public LocationOrQuery(Location location) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
		String locationName;
		LocationOrQuery(String locationName) {
			this.locationName = locationName;
		}
		LocationOrQuery(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude; 
		}
	}
	
	public interface GoogleGeoCoderListener extends GoogleApiRequest.OnListener {
		public void onSuccess(GoogleGeoCoderAsync googleGeoCoderAsync, List<AddressEx> result);
	}
	
}
