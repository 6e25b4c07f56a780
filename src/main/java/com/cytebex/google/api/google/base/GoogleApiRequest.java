/*
 * Builds Google Maps web service URLs and fetches them through the inherited HTTP layer. Callers
 * set a method path, plus optionally a base URL, output suffix, key, sensor flag and language.
 * httpGetResponseToGoogleApi then adds the shared query parameters and joins base, method and
 * output via getComputeUrl. It sends a GET and returns the body. throwIfStatusNotEqualOk turns a
 * parsed JSON body into either success or a GoogleResponseException.
 */
package com.cytebex.google.api.google.base;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class GoogleApiRequest extends HttpCachebleRequest {

	public interface OnListener {
		/**
		 * On error if you does not canceled request
		 * **/
		public void onError(GoogleApiRequest request, Exception error);
	}
	
	/**
	 * Stays null until setMethod, changeBaseUrl or resetBaseUrl sets it, and getComputeUrl refuses
	 * to build a URL while it is null.
	 */
	protected String 			GOOGLE_METHOD 		= null; 
	protected String 			GOOGLE_OUTPUT 		= "/json";
	protected String 			GOOGLE_API_URL 		= "https://maps.googleapis.com/maps/api";
	protected String			API_KEY				= "YOUR_GOOGLE_API_KEY";
	protected Boolean 			isRequiredApiKey	= false;
	protected String			sensor 				= "true";
	protected String 			language 			= "ru";
	
	/**
	 * GoogleApiRequest(Context)
	 * **/	
	public GoogleApiRequest(Context context) {
		super(context);
	}
	
	/**
	 * GoogleApiRequest.changeBaseUrl(String, String)
	 * **/
	public void changeBaseUrl( String newBaseUrl, String assignUrlMethod ) {
		// Passes an empty output suffix, so the URL ends at the method path instead of the default
		// "/json".
		changeBaseUrl(newBaseUrl, assignUrlMethod, "");
	}
	
	/**
	 * GoogleApiRequest.changeBaseUrl(String, String, String)
	 * **/
	public void changeBaseUrl( String newBaseUrl, String assignUrlMethod , String outputFormat ) {
		GOOGLE_API_URL = newBaseUrl;
		// Stored exactly as given; unlike setMethod, no leading slash is added.
		GOOGLE_METHOD = assignUrlMethod;
		GOOGLE_OUTPUT = outputFormat;
	}

	/**
	 * GoogleApiRequest.resetBaseUrl()
	 * **/
	public void resetBaseUrl( String withNewMethodApi ) {
		GOOGLE_API_URL = "https://maps.googleapis.com/maps/api";
		GOOGLE_METHOD = withNewMethodApi;
		GOOGLE_OUTPUT = "/json";
	}
	
	/**
	 * GoogleApiRequest.setMethod()
	 * **/
	public void setMethod(String methodUrlPart) {
		// For example, "xyz" becomes "/xyz" and "/xyz" stays as it is, so with the defaults the
		// URL is the base followed by /xyz/json.
		GOOGLE_METHOD = methodUrlPart.startsWith("/") ? methodUrlPart : "/"+methodUrlPart;
	}
	
	/**
	 * GoogleApiRequest.setRequiredApiKey()
	 * **/
	public void setRequiredApiKey( boolean value ) {
		isRequiredApiKey = value;
	}
	
	/**
	 * GoogleApiRequest.setApiKey()
	 * **/	
	public void setApiKey( String value ) {
		// A null or empty key turns key sending off, and any other value turns it on.
		isRequiredApiKey = (value != null && value.length()>0 );
		API_KEY = value;
	}
	
	/**
	 * GoogleApiRequest.getComputeUrl()
	 * **/	
	protected String getComputeUrl() {
		if (null == GOOGLE_METHOD ) {
			throw new IllegalArgumentException("You does not implement GOOGLE_METHOD");
		}
		return GOOGLE_API_URL+GOOGLE_METHOD+GOOGLE_OUTPUT;
	}
	
	/**
	 * GoogleApiRequest.httpGetResponseToGoogleApi()
	 * **/
	protected String httpGetResponseToGoogleApi( HashMap<String, String> getParams ) throws IOException {
		String url = getLinkToRequestGoogleApi( getParams );
		Log.d("GOOGLE_API_START_URL", url);
		String jsonResponse = httpGetRequest(getContext(), url);
		return jsonResponse;
	}
	
	/**
	 * GoogleApiRequest.getLinkToRequestGoogleApi()
	 * **/
	protected String getLinkToRequestGoogleApi( HashMap<String, String> getParams ) {
		// Writes into the caller's map, so these entries replace same-named keys the caller set
		// and stay in the map afterwards.
		getParams.put("sensor", sensor);
		getParams.put("language", language);
		if ( isRequiredApiKey ) {
			getParams.put("key", API_KEY);
		}
		String urlToApi = getComputeUrl();
		return computeFullUrl(urlToApi, getParams);
	}

	/**
	 * GoogleApiRequest.setSensor()
	 * **/
	public void setSensor(boolean isUseSensor) {
		sensor = (isUseSensor ? "true" : "false");
	}
	
	/**
	 * GoogleApiRequest.setLanguage()
	 * **/
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * GoogleApiRequest.throwIfStatusNotEqualOk()
	 * **/
	protected void throwIfStatusNotEqualOk( JSONObject bodyResponse ) throws GoogleResponseException {
		String status = bodyResponse.optString("status");

		// An error body carrying both code and message wins over status, e.g. message "Denied"
		// with code 403 gives "Denied [Code: 403]".
		if (bodyResponse.has("code") && bodyResponse.has("message")) {
			int code = bodyResponse.optInt("code");
			String message = bodyResponse.optString("message");
			throw new GoogleResponseException(message+" [Code: "+code+"]");
		}
		
		if (null == status) {
			throw new GoogleResponseException("Status field in response no found...");
		}
		
		// Any status other than exactly "OK", ZERO_RESULTS included, throws with that status as
		// text.
		if (!status.equals("OK")) {
			throw new GoogleResponseException(status);
		}
	}
	
	/**
	 * GoogleApiRequest.generateUniqueId()
	 * **/
	public static String generateUniqueId(String googleId, String formattedAddress) {
		// Hashes the address first, then the id, a dash and that digest, so different ids with one
		// address give different values.
		return md5(googleId+"-"+md5(formattedAddress));
	}
	
	public static String generateUniqueId(String formattedAddress) {
		// Same as passing an empty googleId, so the outer hash covers a dash followed by the
		// address digest.
		return generateUniqueId("",formattedAddress);
	}
	
	/**
	 * GoogleApiRequest.throwZeroResults()
	 * **/
	protected void throwZeroResults() throws GoogleResponseException {
		throw new GoogleResponseException(GoogleResponseException.ZERO_RESULTS);
	}
}
