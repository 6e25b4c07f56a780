/*
 * Finds places near a location by running GoogleSearchPlaces' blocking getNearPlacesFromLocation
 * on an AsyncTask. Both public overloads end in the latitude/longitude one. That one rebuilds a
 * Location, cancels the pending task under this object's lock and starts a new AsyncRequest.
 * IOException, JSONException, GoogleResponseException and NullPointerException from the background
 * are kept and reported through onError, and results go to onSuccess.
 */
package com.cytebex.google.api.google.async;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.sync.GoogleSearchPlaces;
import com.cytebex.google.api.models.AddressNearest;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Google Search Places Async
 * 
 */
public class GoogleSearchPlacesAsync extends GoogleSearchPlaces {
	
	public GoogleSearchPlacesAsync(Context context) {
		super(context);
	}

	/**
	 * Получить список ближайших точек по заданной локации
	 * 
	 * @param loc
	 * @param operationListener
	 */
	public void getNearPlacesFromLocation(Location loc, GoogleSearchPlacesListener operationListener) {
		// Only the latitude and longitude of loc are used; its other fields are dropped when the
		// Location is rebuilt.
		getNearPlacesFromLocation(loc.getLatitude(), loc.getLongitude(), operationListener);
	}
	
	public void getNearPlacesFromLocation(double latitude, double longitude, GoogleSearchPlacesListener operationListener) {
		
		// The lock makes the cancel-and-replace of taskFromLocationAsync one step when calls come
		// from several threads.
		synchronized (this) 
		{
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			
			if (taskFromLocationAsync != null) 
				taskFromLocationAsync.cancel(true);
			
			// The previous task was cancelled just above, so only this newest request can call its
			// listener.
			taskFromLocationAsync = new AsyncRequest(operationListener);
			taskFromLocationAsync.execute(location);
		}
	}

	AsyncRequest taskFromLocationAsync = null;
	/**
	 * The outer instance, passed to listeners from inside the task.
	 */
	GoogleSearchPlacesAsync mThis = this;
	class AsyncRequest extends AsyncTask<Location, Void, List<AddressNearest>> {

		Exception exception;
		GoogleSearchPlacesListener operationListener;

		public AsyncRequest(GoogleSearchPlacesListener operationListener) {
			this.operationListener = operationListener;
		}
		 
		@Override
		protected List<AddressNearest> doInBackground(Location... location) {

			List<AddressNearest> addressToReturn = null;

				try {
					// Calls the inherited one-argument synchronous lookup. Only the four caught
					// exception types become onError; any other runtime exception leaves
					// doInBackground.
					addressToReturn = getNearPlacesFromLocation(location[0]);
				} catch (IOException e) {
					exception = e;
				} catch (JSONException e) {
					exception = e;
				} catch (GoogleResponseException e) {
					exception = e;
				} catch (NullPointerException e) {
					exception = e;
				}

			return addressToReturn;
		}

		@Override
		protected void onPostExecute(List<AddressNearest> shortInfoPlaces) {
			super.onPostExecute(shortInfoPlaces);

			if (operationListener != null)
			{
				// An error takes priority; shortInfoPlaces is null whenever an exception was
				// caught.
				if (exception != null)
					operationListener.onError(mThis, exception);
				else
					operationListener.onSuccess(mThis, shortInfoPlaces);
			}
		}

	}
	
	public interface GoogleSearchPlacesListener extends GoogleApiRequest.OnListener {

		public void onSuccess(GoogleSearchPlacesAsync googleSearchPlacesAsync, List<AddressNearest> result);
	}

}
