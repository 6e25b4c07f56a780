/*
 * Turns a place name or a coordinate pair into a list of AddressEx, using either the platform
 * Geocoder (DEFAULT) or an HTTP request to the /geocode method (FROM_URL). The constructor
 * downgrades DEFAULT to FROM_URL when the platform Geocoder is absent or the SDK is below 9. If a
 * platform lookup fails with an IOException whose message contains "not available", the type
 * switches to FROM_URL and the same call is repeated through the URL path. The type field stays
 * changed for all later calls on that instance.
 */
package com.cytebex.google.api.google.sync;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.Country;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeoCoder extends GoogleApiRequest {

	public static enum TypeGeoCoder { DEFAULT, FROM_URL }
	protected final String    GOOGLE_METHOD = "/geocode";
	protected       TypeGeoCoder type;
	/**
	 * Completed in the constructor with the lower-cased country ISO code. Only name lookups send
	 * it; coordinate lookups are not restricted by country.
	 */
	public String components = "country:";

	public GoogleGeoCoder(Context context, TypeGeoCoder type) {
		super(context);
		components += Country.getCountryBySharedPref(context).iso.toLowerCase();
		setMethod(GOOGLE_METHOD);
		setRequiredApiKey(false);
		this.type = type;

		if( this.type == TypeGeoCoder.DEFAULT ){
			// Geocoder.isPresent() exists only from API level 9, so older devices go straight to
			// FROM_URL.
			if( Build.VERSION.SDK_INT >= 9 ){
				if( !Geocoder.isPresent() ){
					this.type = TypeGeoCoder.FROM_URL;
				}
			} else {
				this.type = TypeGeoCoder.FROM_URL;
			}
		}
	}

	public TypeGeoCoder getType(){
		return type;
	}

	public boolean isDefaultGeocoder(){
		return (type == TypeGeoCoder.DEFAULT);
	}

	public List<AddressEx> getFromLocationName(String locationName, int maxResult) throws IOException, GoogleResponseException {
		List<AddressEx> list = null;

		if( type == TypeGeoCoder.DEFAULT ){
			Geocoder geocoder = new Geocoder(getContext());
			try {
				list = convertToEx(geocoder.getFromLocationName(locationName, maxResult));
				if( list==null || list.size()==0 ) {
					throwZeroResults();
				}
			} catch ( IOException io ){
				// Returns only for a service-unavailable error, after switching type to FROM_URL.
				// The recursive call therefore takes the URL branch and cannot loop.
				detectServiceAvailableException(io);
				list = getFromLocationName(locationName, maxResult);
			}
		} else if( type == TypeGeoCoder.FROM_URL ){
			String jsonResultString = startRequestFromLocationName(locationName);
			list = parsingProcess(jsonResultString, maxResult);
		}

		return list;
	}

	protected List<AddressEx> convertToEx(List<Address> addresses){
		List<AddressEx> addressExList = new ArrayList<AddressEx>(addresses.size());
		for( Address defAddress : addresses ) addressExList.add(new AddressEx(defAddress));
		return addressExList;
	}

	private void detectServiceAvailableException(IOException io) throws IOException {
		// The match is case-insensitive: the message is lower-cased before the search. Any other
		// I/O failure is rethrown wrapped in a new IOException.
		if( io.getMessage().toLowerCase().indexOf("not available") == -1 ){
			throw new IOException(io);
		} else {
			type = TypeGeoCoder.FROM_URL;
		}
	}

	public List<AddressEx> getFromLocation(Location location, int maxResults) throws IOException, GoogleResponseException {
		return getFromLocation(location.getLatitude(), location.getLongitude(), maxResults);
	}

	public List<AddressEx> getFromLocation(double latitude, double longitude, int maxResults) throws IOException, GoogleResponseException {

		if( type == TypeGeoCoder.DEFAULT ) {
			Geocoder geocoder = new Geocoder(getContext());
			try {
				List<AddressEx> list = convertToEx( geocoder.getFromLocation(latitude, longitude, maxResults) );
				if( list != null && list.size() != 0 ){
					return list;
				} else {
					throwZeroResults();
				}
			} catch (IOException io) {
				detectServiceAvailableException(io);
				return getFromLocation(latitude, longitude, maxResults);
			}

		} else if (type == TypeGeoCoder.FROM_URL) {
			String jsonResponseString = startRequestFromLocation(latitude,longitude);
			return parsingProcess(jsonResponseString, maxResults);
		}

		return null;
	}

	private List<AddressEx> parsingProcess(String jsonResponseString, int maxResults) throws GoogleResponseException {
		return parsing(jsonResponseString, maxResults);
	}
	
	protected String startRequestFromLocationName(String addressQuery) throws IOException {

		HashMap<String,String> addParams = new HashMap<String, String>();
		addParams.put("address",    URLEncoder.encode(addressQuery, "utf8"));
        addParams.put("components", components);
		
		String jsonString = httpGetResponseToGoogleApi( addParams );
		return jsonString;
	}
	
	protected String startRequestFromLocation(double latitude, double longitude) throws IOException {

		HashMap<String,String> addParams = new HashMap<>();
		// Coordinates are joined with a comma, e.g. "50.45,30.52".
		addParams.put("latlng",    latitude+","+longitude);
		
		String jsonString = httpGetResponseToGoogleApi( addParams );
		return jsonString;
	}
	
	private List<AddressEx> parsing(String jsonResponse, int maxResults) throws GoogleResponseException {
		// parsing process
		try {
			JSONObject object = new JSONObject(jsonResponse);
			throwIfStatusNotEqualOk(object);
			// Values below 1 are raised to 1, so at least one address is returned when any exist.
			if( maxResults<1 ) maxResults = 1;
			
			JSONArray results = object.getJSONArray("results");

			List<AddressEx> returnList = new ArrayList<AddressEx>(results.length());
			// The loop stops once maxResults entries are collected; for example, 5 results with
			// maxResults 3 keep indices 0 to 2.
			for( int iteratorResult = 0; iteratorResult < results.length(); iteratorResult++ ) {
				JSONObject		result = results.getJSONObject(iteratorResult);
				
				// return at most maxResults addresses
				if( iteratorResult >= maxResults )
					break;
				
				AddressEx googlePlaceAddress = new AddressEx(result);
				returnList.add(googlePlaceAddress);
			}
			return returnList;
		} catch (JSONException e) {
			throw new GoogleResponseException("Cannot process JSON results");
		}
	}

}
