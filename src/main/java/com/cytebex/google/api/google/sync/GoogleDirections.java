package com.cytebex.google.api.google.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.base.GoogleResponseException;
import com.cytebex.google.api.models.Country;
import com.cytebex.map.routes.DirectionsJSONParser;
import com.cytebex.map.routes.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driving directions request that returns the shortest of the alternative routes, as decoded
 * points plus that route's JSON.
 */
public class GoogleDirections extends GoogleApiRequest {

	public static final String GOOGLE_DIRECTIONS_METHOD_NAME = "directions";

	public GoogleDirections(Context context) {
		super(context);
		setMethod(GOOGLE_DIRECTIONS_METHOD_NAME);
	}

	/**getDirectionRouteAsync Response Interface for GoogleDirections
	 * 
	 * Callback for getDirectionRouteAsync error or success
	 *
	 */
	public interface ResponseListener extends ResponseListenerWithoutError {
		public void error(Exception exception);
	}

	/**getDirectionRouteAsync Response Interface for GoogleDirections WithoutError
	 * 
	 * Callback for getDirectionRouteAsync without error or success
	 *
	 */
	public interface ResponseListenerWithoutError {
		public void success(ArrayList<Point> route, JSONObject routeResponseObject);
	}

	/** Async AsyncTask Wrapper for function getDirectionRoute (on error the request is repeated through the wrapper API)
	 *
	 * @param fromLat Start point Latitude
	 * @param fromLng Start point Longitude
	 * @param toLat Finish point Latitude
	 * @param toLng Finish point Longitude
	 * @param wayPoints Intermediate points as {lat, lng} pairs
	 * @param listener Callback executed after response and opened on UI-Thread
	 */
	public void getDirectionRouteAsyncWithWrapperCallingIfClientError(final double fromLat, final double fromLng, final double toLat, final double toLng, final Double[][] wayPoints, final ResponseListener listener) {
		// Any error from the first attempt switches this object's base URL to the wrapper and
		// retries once with the caller's listener, so a second failure reaches listener.error.
		getDirectionRouteAsync(fromLat, fromLng, toLat, toLng, wayPoints, new GoogleDirections.ResponseListener() {
			@Override
			public void error(Exception exception) {
				String wrapperAPIURL = Country.getDomainFromApiUrl(getContext(), "index");
				changeBaseUrl(wrapperAPIURL, "/google-directions-wrapper");
				getDirectionRouteAsync(fromLat, fromLng, toLat, toLng, wayPoints, listener);
			}

			@Override
			public void success(ArrayList<Point> route, JSONObject routeResponseObject) {
				listener.success(route, routeResponseObject);
			}
		});
	}

	/** Async AsyncTask Wrapper for function getDirectionRoute
	 *
	 * @param fromLat Start point Latitude
	 * @param fromLng Start point Longtitude
	 * @param toLat Finish point Latitude
	 * @param toLng Finish point Longtitude
	 * @param wayPoints Intermediate points as {lat, lng} pairs
	 * @param listener Callback executed after response and opened on UI-Thread
	 */
	public void getDirectionRouteAsync(final double fromLat, final double fromLng, final double toLat, final double toLng, final Double[][] wayPoints, final ResponseListener listener){
		// doInBackground runs off the UI thread and onPostExecute runs on it. AsyncTask makes the
		// exception field written in the background visible in onPostExecute.
		AsyncTask<Double, Void, Object[] > asyncTask = new AsyncTask<Double, Void, Object[]>(){

			public Exception exception;

			@Override
			protected Object[] doInBackground(Double... doubles) {
				// Stays null on failure; onPostExecute then reads only exception.
				Object[] result = null;

				try {
					Object[] routePointsAndResponseObject = getDirectionRoute(doubles[0], doubles[1], doubles[2], doubles[3], wayPoints);
					result = new Object[]{routePointsAndResponseObject[0], routePointsAndResponseObject[1]};
				} catch (IOException e) {
					exception = e;
				} catch (GoogleResponseException e) {
					exception = e;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Object[] objects) {
				super.onPostExecute(objects);

				// With a null listener the result is discarded.
				if( listener != null ) {
					if( exception != null ){
						listener.error(exception);
					} else {
						ArrayList<Point> route = (ArrayList<Point>) objects[0];
						JSONObject routeResponseObject = (JSONObject) objects[1];
						listener.success(route, routeResponseObject);
					}
				}
			}
		}; asyncTask.execute(fromLat, fromLng, toLat, toLng);
	}


	/** Request on Google Direction API and parse response
	 *
	 * @param fromLat Start point Latitude
	 * @param fromLng Start point Longtitude
	 * @param toLat Finish point Latitude
	 * @param toLng Finish point Longtitude
	 * @param wayPoints Intermediate points as {lat, lng} pairs
	 * @return Array of the route points (ArrayList<Point>) and the route JSONObject
	 */
	public Object[] getDirectionRoute(double fromLat, double fromLng, double toLat, double toLng, Double[][] wayPoints) throws IOException, GoogleResponseException {

        HashMap<String,String> paramHashMap = new HashMap<>();
        // Coordinates are sent as "lat,lng" using the default double-to-string form.
        paramHashMap.put("origin",      fromLat+","+fromLng);
        paramHashMap.put("destination", toLat+","+toLng);

		// Each way point must hold exactly two values. They become "lat,lng" pairs joined by "|",
		// e.g. {{1.0,2.0},{3.0,4.0}} gives "1.0,2.0|3.0,4.0".
		if( wayPoints != null && wayPoints.length > 0 ) {
			ArrayList<String> wayPointLines = new ArrayList<>();
			for( int i = 0; i < wayPoints.length; i++ ){
				if( wayPoints[i].length != 2 ){
					throw new IllegalArgumentException("wayPoints incorrect");
				}
				wayPointLines.add(TextUtils.join(",", (Double[])wayPoints[i]));
			}

			paramHashMap.put("waypoints",	TextUtils.join("|", wayPointLines));
		}

        paramHashMap.put("mode",        "driving");
        // Alternatives let parse choose the shortest route.
        paramHashMap.put("alternatives", "true");

        String jsonString = httpGetResponseToGoogleApi(paramHashMap);
        return parse( jsonString );
	}

	/**
	 * Picks the route whose decoded polyline is shortest; on equal length the earlier one wins.
	 * With no routes, save_index stays -1, getJSONObject throws, and that surfaces as a
	 * GoogleResponseException.
	 */
	private Object[] parse(String jsonString) throws GoogleResponseException {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			throwIfStatusNotEqualOk(jsonObject);
			
			JSONArray routes = jsonObject.getJSONArray("routes");

			// -1 means no route has been measured yet; real lengths are never negative.
			double min_distance =-1;
			int save_index = -1;
			for( int i=0;i<routes.length();i++ ){
				JSONObject route = routes.getJSONObject(i);

				ArrayList<Point> routePoints = getRoutePoints(route);
				double distance = getRoutePointsDistance(routePoints);

				if( min_distance == -1 || distance<min_distance ){
					min_distance = distance;
	    			save_index = i;
				}
			}

			JSONObject route = routes.getJSONObject(save_index);
			ArrayList<Point> routePoints = getRoutePoints(route);

			Object[] result = {routePoints, route};
			return result;
		} catch (JSONException ex){
			throw new GoogleResponseException("Cannot process JSON results", ex);
		}
	}
	
	/**
	 * Sums the straight segments between consecutive points, ignoring altitude. Fewer than two
	 * points gives 0.
	 */
	private double getRoutePointsDistance( ArrayList<Point> points ){
		double sum = 0;
		for( int i=0;i<points.size()-1;i++ ){
			Point from = points.get(i);
			Point to   = points.get(i+1);
			sum += distance(from.lat(),from.lng(), to.lat(),to.lng(),0,0);
		}
		return sum;
	}

	/**
	 * 
	 * Calculate distance between two points in latitude and longitude taking
	 * into account height difference. If you are not interested in height
	 * difference pass 0.0. Uses Haversine method as its base.
	 * 
	 * lat1, lon1 Start point lat2, lon2 End point el1 Start altitude in meters
	 * el2 End altitude in meters
	 * @returns Distance in Meters
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, double el1, double el2) {

	    // R is in kilometres, and the *1000 below gives metres. One degree of latitude is 6371 ×
	    // π/180 ≈ 111.19 km, about 111195 m.
	    final int R = 6371; // Radius of the earth

	    Double latDistance = Math.toRadians(lat2 - lat1);
	    Double lonDistance = Math.toRadians(lon2 - lon1);
	    Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
	    Double c = 2 * Double.valueOf(Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	    double distance = R * c * 1000; // convert to meters

	    double height = el1 - el2;

	    // The height difference is added as the other leg of a right triangle: 3000 m across and
	    // 4000 m up gives 5000 m.
	    distance = Math.sqrt(Math.pow(distance, 2) + Math.pow(height, 2));

	    return distance;
	}
	
	/**
	 * Concatenates the decoded polylines of every step of every leg, in response order.
	 */
	private ArrayList<Point> getRoutePoints(JSONObject route) throws JSONException {
		JSONArray legs = route.getJSONArray("legs");
		ArrayList<Point> routePoints = new ArrayList<Point>();
		for (int i = 0; i < legs.length(); i++) {
			JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				String encodedPointsString = steps.getJSONObject(j)
						.getJSONObject("polyline").getString("points");
				ArrayList<Point> stepPoints = DirectionsJSONParser
						.decodePoly(encodedPointsString);
				routePoints.addAll(stepPoints);
			}
		}
		return routePoints;
	}

}
