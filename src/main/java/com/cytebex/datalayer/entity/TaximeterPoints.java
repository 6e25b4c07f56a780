/*
 * Stores a recorded route as one encoded string and turns it into Android Location objects on
 * request. The string passes through a Parcel unchanged; getRoute decodes it from Base64, reads
 * the result as UTF-8 JSON and builds one Location for each inner array.
 */
package com.cytebex.datalayer.entity;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TaximeterPoints extends EntityObject {
	
	public String points;

	public TaximeterPoints(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(points);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		points = in.readString();
	}

	public static final Parcelable.Creator<TaximeterPoints> CREATOR = new Parcelable.Creator<TaximeterPoints>() {

		public TaximeterPoints createFromParcel(Parcel in) {
			return new TaximeterPoints(in);
		}

		public TaximeterPoints[] newArray(int size) {
			return new TaximeterPoints[size];
		}
	};

	// points is a Base64-encoded JSON array of
	// [lat, lng, altitude, speed, accuracy, bearing, time(, elapsedRealtimeNanos)]
	public ArrayList<Location> getRoute(String provider) throws UnsupportedEncodingException, JSONException {
		// Malformed Base64 throws IllegalArgumentException here, and malformed JSON throws
		// JSONException from the JSONArray constructor below.
		byte[] array = Base64.decode(points, Base64.DEFAULT);
		String s = new String(array, "UTF-8");
		JSONArray ar = new JSONArray(s);
		ArrayList<Location> returnLocations = new ArrayList<Location>(ar.length());
		JSONArray jsonarr;
		Location location;
		for (int i=0; i<ar.length(); i++) {
			// Each element must itself be an array, because optJSONArray returns null otherwise.
			jsonarr = ar.optJSONArray(i);
			location = new Location(provider);
			// optDouble gives NaN for missing or non-numeric entries and optLong gives 0, so short
			// inner arrays produce those values instead of errors.
			location.setLatitude(jsonarr.optDouble(0));
			location.setLongitude(jsonarr.optDouble(1));
			location.setAltitude(jsonarr.optDouble(2));
			location.setSpeed((float)jsonarr.optDouble(3));
			location.setAccuracy((float)jsonarr.optDouble(4));
			location.setBearing((float)jsonarr.optDouble(5));
			location.setTime(jsonarr.optLong(6));
			// Elapsed-realtime nanos are set only when an inner array has exactly eight entries
			// and the device runs API 17 or later, where the setter exists; otherwise the Location
			// keeps its default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && jsonarr.length() == 8) {
				location.setElapsedRealtimeNanos(jsonarr.optLong(7));
			}
			returnLocations.add(location);
		}
		return returnLocations;
	}
}
