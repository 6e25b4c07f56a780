/*
 * Fetches place details for an AddressReference by running the inherited blocking details call on
 * an AsyncTask. Each details call cancels the task still held and starts a new one. A
 * GoogleResponseException or IOException from the background is kept on the task, and
 * onPostExecute sends it to onError; otherwise the AddressEx goes to onSuccess.
 */
package com.cytebex.google.api.google.async;

import android.content.Context;
import android.os.AsyncTask;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.sync.GooglePlaceDetail;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.AddressReference;

import java.io.IOException;

/**
 * Google Places String
 * 
 */
public class GooglePlaceDetailAsync extends GooglePlaceDetail {
	
	
	public GooglePlaceDetailAsync(Context context) {
		super(context);
	}

	/**
	 * Получить детальную информацию по объекту
	 * 
	 * @param searchQuery
	 * @param listener callback
	 */
	public void details(AddressReference searchQuery, GooglePlaceDetailListener listener) {

		// A cancelled task does not run onPostExecute, so the replaced request's listener is never
		// called.
		if (task != null)
			task.cancel(true);

			task = new Task(listener);
			task.execute(searchQuery);
	}
	
	/**
	 * The latest task only; set by details().
	 */
	Task task;
	GooglePlaceDetailAsync mThis = this;
	class Task extends AsyncTask<AddressReference, Void, AddressEx>	{
		
		private final GooglePlaceDetailListener listener;

		public Task(GooglePlaceDetailListener listener) {
			this.listener = listener;
		}

		protected Exception exception;

		@Override
		protected AddressEx doInBackground(AddressReference... addressReference) {

			AddressEx detail = null;
			
				try {
					// Inside the task, this resolves to the inherited one-argument synchronous
					// details call.
					detail = details(addressReference[0]);
				} catch (GoogleResponseException e) {
					this.exception = e;
				} catch (IOException e) {
					this.exception = e;
				}

			return detail;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onCancelled(AddressEx result) {
			super.onCancelled(result);
		}

		protected void onPostExecute(AddressEx address) {
			super.onPostExecute(address);
			
			if (this.listener != null)
			{
				// The exception is checked first; address is null whenever one was caught.
				if (this.exception != null)
					this.listener.onError(mThis, this.exception);
				else
					this.listener.onSuccess(mThis, address);
			}
			
		}
	}
	
	public interface GooglePlaceDetailListener extends GoogleApiRequest.OnListener{
		
		public void onSuccess(GooglePlaceDetailAsync googleSearchResultsAsync, AddressEx result);
		
	}

}
