/*
 * Sends an autocomplete POST on a background thread and returns the parsed results on the thread
 * that built the request. The URL is a shared static base, picked from the saved country, plus the
 * subclass's method name. The reply's "results" array is turned into objects of the given class
 * with Gson. Each startAsyncTask run replaces currentThread, so only the newest run may deliver a
 * callback, and abort cancels it along with any callback already posted.
 */
package com.cytebex.autocomplete.core;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.cytebex.R;
import com.cytebex.google.api.google.base.HttpCachebleRequest;
import com.cytebex.google.api.models.Country;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> extends HttpCachebleRequest {

	/**
	 * Static, so every constructor call resets it for all instances; getUrl reads it only when a
	 * request runs.
	 */
	public static String BASE_URL = null;
	
	private final Class<T> type;

	public String getUrl(){
		return BASE_URL + getApiMethodName();
	}
	
	public BaseRequest(final Class<T> type, final Context context) {
		super(context);
		this.type = type;
		// A saved country id of 4 picks the second URL resource; any other id picks the first.
		final boolean isGoogleAutocomplete = 
				(Country.getCountryBySharedPref(context).id == 4);
		if (!isGoogleAutocomplete)
			BASE_URL = context.getString(R.string.geoApiUrlYandexAutocomplete);
		else
			BASE_URL = context.getString(R.string.geoApiUrlGoogleAutoComplete);
	}

	private int delayBeforeRequest = 0;
	
	public void setDelayBeforeRequest(int milliseconds){
		delayBeforeRequest = milliseconds;
	}
	
	public abstract String getApiMethodName();

	/**
	 * An "error" object with a non-zero code becomes an IOException carrying its message; code 0
	 * or no error object goes on to parsing, and a missing "results" array throws JSONException.
	 */
	protected List<T> parseResult(final String json) throws JSONException, IOException {
		final JSONObject jsonResponse = new JSONObject(json);
		final JSONObject errorObject = jsonResponse.optJSONObject("error");
		if (errorObject != null){
			final int code = errorObject.optInt("code");
			if (code != 0){
				final String message = errorObject.optString("message");
				throw new IOException(message);
			}
		}
		final JSONArray results = jsonResponse.getJSONArray("results");
		final int size = results.length();
		final List<T> returnResults = new ArrayList<T>();
		for (int i = 0; i < size; i++) {
			final JSONObject jsonObject = results.getJSONObject(i);
			final Gson gson = new Gson();
			final T t = gson.fromJson(jsonObject.toString(), type);
			returnResults.add(t);
		}
		return returnResults;
	}

	private Thread currentThread = null;
	/**
	 * Bound to the constructing thread's looper, so both callbacks run on that thread.
	 */
	private final Handler currentHandler = new Handler();
	private final BaseRequest<T> mThis  = this;
	
	protected synchronized void startAsyncTask(final List<NameValuePair> requestBody, final Callback callback) {
		currentThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Thread self = Thread.currentThread();
				if (delayBeforeRequest > 0){
					try {
						Thread.sleep(delayBeforeRequest);
					} catch (InterruptedException e) {
						// An interrupt during the delay, such as abort sends, ends the run with no
						// callback.
						return;
					}
				}
				try{
				final String json = httpPostRequest(getUrl(), requestBody);
				final List<T> result = parseResult(json);
				// Checked here and again inside the posted runnable, since abort or a newer start
				// can come between post and delivery; a superseded run then stays silent.
				if (currentThread == self)
					currentHandler.post(new Runnable() {
						@Override
						public void run() {
							if (currentThread == self)
								callback.onSend(mThis, result);
						}
					});
				} catch (final Exception e){
					if (currentThread == self) currentHandler.post(new Runnable() {
						@Override
						public void run() {
							if (currentThread == self) callback.onError(mThis, e);
						}
					});
				}
			}
		});
		currentThread.start();
	}

	public abstract static class Callback<T> {
		
		public abstract void onSend(BaseRequest request, List<T> result);

		public abstract void onError(BaseRequest request, Exception e);
		
	}
	
	@Override
	public void abort(){
		if (currentThread != null){
			currentThread.interrupt();
			currentThread = null;
		}
		currentHandler.removeCallbacksAndMessages(null);
		super.abort();
	}
	
}
