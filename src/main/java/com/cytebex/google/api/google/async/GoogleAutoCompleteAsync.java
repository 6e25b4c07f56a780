/*
 * Runs the blocking autocomplete lookup inherited from GoogleAutoComplete on an AsyncTask and
 * reports to a listener on the UI thread. Each autocomplete call cancels the task already held and
 * starts a new one. A GoogleResponseException or IOException thrown in the background is kept on
 * the task and delivered as onError instead of onSuccess.
 */
package com.cytebex.google.api.google.async;

import android.content.Context;
import android.os.AsyncTask;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.google.sync.GoogleAutoComplete;
import com.cytebex.google.api.models.AddressReference;

import java.io.IOException;
import java.util.List;

/**
 * Google Places Async
 * 
 */
public class GoogleAutoCompleteAsync extends GoogleAutoComplete {
	
	/**
	 * Only the most recently started task is kept; older ones are cancelled when replaced.
	 */
	Task task = null;
	/**
	 * The outer instance, passed to listeners from inside the task.
	 */
	GoogleAutoCompleteAsync mThis =this;
	
	public GoogleAutoCompleteAsync(Context context) {
		super(context);
	}
	
	/**
	 * Autocomplete 
	 * 
	 * @param searchQuery
	 * @param resultListener
	 */
	public synchronized void autocomplete(String searchQuery, GoogleAutoCompleteListener resultListener) {
		
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a replaced search
		// never reaches its listener.
		if (task != null)
			task.cancel(true);
		
		task = new Task(resultListener);
					task.execute(searchQuery);
	}

	protected class Task extends AsyncTask<String, Void, List<AddressReference>> {
		
		private final GoogleAutoCompleteListener listener;
		private Exception exception;

		public Task(GoogleAutoCompleteListener listener) {
			this.listener = listener;
		}

		protected List<AddressReference> doInBackground(String... addressReference) {
			
			List<AddressReference> detail = null;
			
				try {
					// Calls the inherited one-argument synchronous lookup on the background
					// thread.
					detail = autocomplete(addressReference[0]);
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

		protected void onCancelled(List<AddressReference> result) {
			super.onCancelled(result);
		}

		protected void onPostExecute(List<AddressReference> result) {
			super.onPostExecute(result);
			
			if (this.listener != null){
				
				// Any stored exception means onError; otherwise the result goes to onSuccess as it
				// is.
				if (this.exception == null)
					this.listener.onSuccess(mThis, result);
				else
					this.listener.onError(mThis, this.exception);
			}
			
		}
	}

	public interface GoogleAutoCompleteListener extends GoogleApiRequest.OnListener {
		
		public void onSuccess(GoogleAutoCompleteAsync googleSearchResultsAsync, List<AddressReference> result);
		
	}
}
