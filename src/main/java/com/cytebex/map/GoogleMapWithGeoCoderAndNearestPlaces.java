/*
 * Adds reverse geocoding of the user marker's position to the base map. EventsMapView center and
 * zoom callbacks move the marker, save the location and keep the map centered on it. When a move
 * or zoom ends, startGeoCoder looks up the marker's address: a fixed answer inside one bounding
 * box, otherwise YaGeocoderAsync or GoogleGeoCoderAsync, chosen by the stored country. Both paths
 * end in continueProcessAfterGeocode or an error path; these store the result in the shared
 * address field and notify the optional GeoCoderListenerAfterScrollMap. destroy aborts the
 * requests and detaches the map listener.
 */
package com.cytebex.map;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.cytebex.autocomplete.GeoDetailEntity;
import com.cytebex.autocomplete.GeoDetailRequest;
import com.cytebex.google.api.google.async.GoogleGeoCoderAsync;
import com.cytebex.google.api.google.async.GoogleSearchPlacesAsync;
import com.cytebex.google.api.google.base.GoogleApiRequest;
import com.cytebex.google.api.google.sync.GoogleGeoCoder;
import com.cytebex.google.api.models.AddressEx;
import com.cytebex.google.api.models.AddressNearest;
import com.cytebex.google.api.models.Country;
import com.cytebex.ya.api.YaGeocoderAsync;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleMapWithGeoCoderAndNearestPlaces extends GoogleMapBase {

	private GoogleGeoCoderAsync googleGeoCoder;
	/**
	 * Last geocoded result; set to null when a lookup starts, when it fails, or by clearAddress.
	 * getAddress and setAddress are synchronized, but clearAddress and updateCurrentPlace write it
	 * directly.
	 */
	private GeoDetailEntity address;
	private GeoDetailRequest geoDetailRequest;

	private GoogleSearchPlacesAsync googleSearchPlaces;

	private YaGeocoderAsync yandexGeocoderAsync;
	protected GeoCoderListenerAfterScrollMap geoCoderListenerAfterScrollMap;

	/**
	 * Set by updateCurrentPlace so that its own move and zoom do not trigger a new lookup. The
	 * end-of-move callback clears one flag and the end-of-zoom callback clears the other.
	 */
	private boolean isBlockingMapCenterMoving = false;
	private boolean isBlockingMapCenterZooming = false;

	/**
	 * When isNeedGeocoder is false, no request helpers and no change listener are created, and
	 * startGeoCoder depends on those helpers. When it is true, mapView must be an EventsMapView or
	 * the cast fails.
	 */
	public GoogleMapWithGeoCoderAndNearestPlaces(final MapView mapView,final Context context, boolean isNeedGeocoder) {
		super(mapView, context);
		if (isNeedGeocoder) {
			googleGeoCoder = new GoogleGeoCoderAsync(getContext(), GoogleGeoCoder.TypeGeoCoder.FROM_URL);
			yandexGeocoderAsync = new YaGeocoderAsync(getContext());
			googleSearchPlaces = new GoogleSearchPlacesAsync(getContext());
			((EventsMapView) mapView).setOnChangeListener(new EventsMapView.OnChangeListener() {
				@Override
				public void onUpdateCenterFix(final MapView mapView, final GeoPoint newPoint) {
					// Pins the map center to the marker's point; the changing-center callbacks
					// below are what move the marker.
					final GeoPoint newP = getUserItemOverlay().getPoint();
					if (newP != null) {
						mapController.setCenter(newP);
					}
				}

				@Override
				public void onChangingMapCenter(final MapView mapView, final GeoPoint newCenter, final GeoPoint oldCenter) {
					// E6 values are microdegrees, so 53900000 becomes 53.9 degrees. The marker
					// follows the center during the drag and carries the title 100.
					saveLastLocation(newCenter.getLatitudeE6() / 1E6, newCenter.getLongitudeE6() / 1E6);
					getUserItemOverlay().movedItem(newCenter.getLatitudeE6(), newCenter.getLongitudeE6(), 100);
					gMap.invalidate();
				}

				@Override
				public void onChangingMapCenter(final MapView mapView, final int newZoom, final int oldZoom, final GeoPoint center) {
					// The zoom variant saves and moves to the current center in the same way,
					// because zooming can shift the center.
					saveLastLocation(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
					getUserItemOverlay().movedItem(center.getLatitudeE6(), center.getLongitudeE6(), 100);
					gMap.invalidate();
				}

				@Override
				public void onDidChangedMapCenter(final MapView mapView, final GeoPoint newCenter, final GeoPoint oldCenter) {
					// A move caused by updateCurrentPlace only clears the flag, because that
					// address is already known; the next user move geocodes again.
					if (isBlockingMapCenterMoving) isBlockingMapCenterMoving = false;
					else startGeoCoder();
				}

				@Override
				public void onDidChangedMapZoom(final MapView mapView, final int newZoom, final int oldZoom) {
					// Same one-shot skip for the zoom that updateCurrentPlace causes.
					if (isBlockingMapCenterZooming) isBlockingMapCenterZooming = false;
					else startGeoCoder();
				}
			});
		}
	}

	public void clearAddress() {
		address = null;
	}

	public void setGeoCoderListenerAfterScrollMap(final GeoCoderListenerAfterScrollMap geoCoderListenerAfterScrollMap) {
		this.geoCoderListenerAfterScrollMap = geoCoderListenerAfterScrollMap;
	}

	/**
	 * Stores the given address and sets both skip flags before moving the marker, so the move's
	 * end callbacks do not geocode it again.
	 */
	public void updateCurrentPlace(final GeoDetailEntity address) {
		this.address = address;
		isBlockingMapCenterMoving = true;
		isBlockingMapCenterZooming = true;
		changeClientPosition(address.point[1], address.point[0], true, true, -1);
		// The listener gets endRequest with the known short text, and no startRequest before it.
		if (geoCoderListenerAfterScrollMap != null) geoCoderListenerAfterScrollMap.endRequest(this, address.short_text);
	}

	public synchronized GeoDetailEntity getAddress() {
		return address;
	}

	protected synchronized void setAddress(final GeoDetailEntity address) {
		if (address != null) {
			this.address = address;
		} else {
			this.address = null;
		}
	}

	/**
	 * when move map
	 */
	public synchronized void startGeoCoder() {

		// Geocodes the marker's point, not the raw map center; with no marker the method returns
		// before any listener call.
		final GeoPoint geoPoint = getUserItemOverlay().getPoint();

		if (geoPoint == null) return;

		final double latitude = geoPoint.getLatitudeE6() / 1e6;
		final double longitude = geoPoint.getLongitudeE6() / 1e6;
		// Clearing the address first means getAddress does not return the old position's address
		// while this lookup runs.
		setAddress(null);
		if (geoCoderListenerAfterScrollMap != null) geoCoderListenerAfterScrollMap.startRequest(this);

		// fixed address inside the Logoisk ski resort bounds
		if (isLocationBounded(latitude, longitude, 54.183876, 27.812837, 54.179423, 27.802778)) {
			// Inside the box the fixed JSON response is parsed into AddressEx and finished at
			// once, with no network request; if parsing fails, the normal lookup runs instead.
			try {
				final JSONObject response = new JSONObject(
						"{ \"address_components\" : [ { \"long_name\" : \"Горнолыжный курорт Логойск\", \"short_name\" : \"Горнолыжный курорт Логойск\", \"types\" : [ \"establishment\" ] }, { \"long_name\" : \"Логойский район\", \"short_name\" : \"Логойский район\", \"types\" : [ \"administrative_area_level_2\", \"political\" ] }, { \"long_name\" : \"Минская область\", \"short_name\" : \"Минская область\", \"types\" : [ \"administrative_area_level_1\", \"political\" ] }, { \"long_name\" : \"Беларусь\", \"short_name\" : \"BY\", \"types\" : [ \"country\", \"political\" ] } ], \"formatted_address\" : \"Горнолыжный курорт Логойск, Логойский р-н Беларусь\", \"geometry\" : { \"bounds\" : { \"northeast\" : { \"lat\" : 54.183876, \"lng\" : 27.812837 }, \"southwest\" : { \"lat\" : 54.179423, \"lng\" : 27.802778 } }, \"location\" : { \"lat\" : 54.181677, \"lng\" : 27.8072779 }, \"location_type\" : \"GEOMETRIC_CENTER\", \"viewport\" : { \"northeast\" : { \"lat\" : 54.1847636302915, \"lng\" : 27.8110391302915 }, \"southwest\" : { \"lat\" : 54.1820656697085, \"lng\" : 27.8083411697085 } } }, \"place_id\" : \"ChIJtT8WF6W620YR3Hhp3mRCj5s\", \"types\" : [ \"establishment\" ] }");
				final AddressEx addressEx = new AddressEx(response);
				continueProcessAfterGeocode(addressEx);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		final Country country = Country.getCountryBySharedPref(getContext());
		// Country ids 4 and 5 use the Google geocoder; any other id uses YaGeocoderAsync.
		final boolean isGeoCoderFromGoogle = country.id == 4 || country.id == 5;

		if (!isGeoCoderFromGoogle) {
			// Cancels any request still running from an earlier move before the new one starts.
			yandexGeocoderAsync.abort();
			yandexGeocoderAsync.reverseGeocode(latitude, longitude, new YaGeocoderAsync.YandexGeocoderListener() {
				@Override
				public void onSuccess(final YaGeocoderAsync sender, final List<AddressEx> addresses) {
					final AddressEx addressObject = getOnceAddressEx(addresses);
					continueProcessAfterGeocode(addressObject);
				}

				@Override
				public void onError(final YaGeocoderAsync sender, final Exception exception) {
					// This path always shows the fixed message, while the Google path passes the
					// exception's own message through errorProcess; both finish with endRequest
					// and an empty string.
					setAddress(null);
					if (geoCoderListenerAfterScrollMap != null) {
						geoCoderListenerAfterScrollMap.errorGeoCoder(GoogleMapWithGeoCoderAndNearestPlaces.this, "Ой. При выполнении запроса произошла ошибочка. Проверьте интернет подключение.");
						geoCoderListenerAfterScrollMap.endRequest(GoogleMapWithGeoCoderAndNearestPlaces.this, "");
					}
				}
			});
		} else {
			googleGeoCoder.abort();
			googleGeoCoder.setApiKey("YOUR_GOOGLE_API_KEY");

			// Requests a single address for the marker point.
			googleGeoCoder.getFromLocation(latitude, longitude, 1, new GoogleGeoCoderAsync.GoogleGeoCoderListener() {

				@Override
				public void onSuccess(final GoogleGeoCoderAsync sender, final List<AddressEx> addresses) {
					final AddressEx addressObject = getOnceAddressEx(addresses);
					continueProcessAfterGeocode(addressObject);
				}

				@Override
				public void onError(final GoogleApiRequest sender, final Exception ex) {
					errorProcess(ex);
				}
			});
		}
	}

	/**
	 * Inclusive box test with the north-east corner as upper bounds and the south-west corner as
	 * lower bounds. For example, 54.18, 27.81 lies inside NE (54.183876, 27.812837) and SW
	 * (54.179423, 27.802778).
	 */
	protected boolean isLocationBounded(final double startLat, final double startLong, final double northEastLat, final double northEastLong, final double southWestLat, final double southWestLong) {
		return northEastLat >= startLat && startLat >= southWestLat && northEastLong >= startLong && startLong >= southWestLong;
	}

	/**
	 * Picks the first result unless the second is typed airport: [street, airport] returns the
	 * airport, [street, park] returns the street. The list must hold at least one entry.
	 */
	private AddressEx getOnceAddressEx(final List<AddressEx> allAddress) {
		int index = 0;
		if (allAddress.size() > 1 && allAddress.get(1).isType("airport")) {
			index = 1;
		}
		return allAddress.get(index);
	}

	/**
	 * Shows a short toast when the address has no house number, stores it, then gives the listener
	 * its short text, or its description when the short text is empty.
	 */
	private void continueProcessAfterGeocode(final AddressEx addressObject) {
		final GeoDetailEntity firstDetailEntity = new GeoDetailEntity(addressObject);
		if (firstDetailEntity.isEmptyNumberOfHouse()) {
			final Toast t = Toast.makeText(getContext(), "Не указан номер дома. Укажите, если это возможно", Toast.LENGTH_SHORT);
			t.show();
		}
		setAddress(firstDetailEntity);
		if (geoCoderListenerAfterScrollMap != null) {
			geoCoderListenerAfterScrollMap.endRequest(this, TextUtils.isEmpty(firstDetailEntity.short_text) ? firstDetailEntity.description : firstDetailEntity.short_text);
		}
	}

	/**
	 * If the exception message is null or empty, the fixed connection message is used instead.
	 */
	private void errorProcess(final Exception ex) {
		setAddress(null);
		if (geoCoderListenerAfterScrollMap != null) {
			final boolean isEmptyMessage = TextUtils.isEmpty(ex.getMessage());
			final String errorMessage = isEmptyMessage ? "Ой. При выполнении запроса произошла ошибочка. Проверьте интернет подключение." : ex.getMessage();
			geoCoderListenerAfterScrollMap.errorGeoCoder(GoogleMapWithGeoCoderAndNearestPlaces.this, errorMessage);
			geoCoderListenerAfterScrollMap.endRequest(GoogleMapWithGeoCoderAndNearestPlaces.this, "");
		}
	}

	/**
	 * Searches near the marker point. startSearchNearPlaces fires before the request, then the
	 * callback sends endSearchNearPlace with the results or errorSearchNearPlaces with the fixed
	 * message.
	 */
	private synchronized void startParseNearPlaces() {
		final GeoPoint geoPoint = getUserItemOverlay().getPoint();
		if (geoPoint == null) return;

		final double latitude = geoPoint.getLatitudeE6() / 1e6;
		final double longitude = geoPoint.getLongitudeE6() / 1e6;

		if (geoCoderListenerAfterScrollMap != null) geoCoderListenerAfterScrollMap.startSearchNearPlaces(GoogleMapWithGeoCoderAndNearestPlaces.this);
		googleSearchPlaces.abort();
		googleSearchPlaces.getNearPlacesFromLocation(latitude, longitude, new GoogleSearchPlacesAsync.GoogleSearchPlacesListener() {
			@Override
			public void onSuccess(final GoogleSearchPlacesAsync sender, final List<AddressNearest> addresses) {
				if (geoCoderListenerAfterScrollMap != null) {
					geoCoderListenerAfterScrollMap.endSearchNearPlace(GoogleMapWithGeoCoderAndNearestPlaces.this, addresses);
				}
			}

			@Override
			public void onError(final GoogleApiRequest sender, final Exception ex) {
				if (geoCoderListenerAfterScrollMap != null) {
					geoCoderListenerAfterScrollMap.errorSearchNearPlaces(GoogleMapWithGeoCoderAndNearestPlaces.this, "Ой. При выполнении запроса произошла ошибочка. Проверьте интернет подключение.");
				}
			}
		});
	}

	@Override
	public void destroy() {
		// The null checks are needed because the helpers exist only when the geocoder was
		// requested; pending requests are cancelled before the references are dropped.
		if (yandexGeocoderAsync != null) yandexGeocoderAsync.abort();
		if (googleGeoCoder != null) googleGeoCoder.abort();
		if (geoDetailRequest != null) geoDetailRequest.abort();
		if (googleSearchPlaces != null) googleSearchPlaces.abort();

		yandexGeocoderAsync = null;
		googleGeoCoder = null;
		geoDetailRequest = null;
		googleSearchPlaces = null;
		// Removing the change listener stops later gestures from reaching startGeoCoder after the
		// helpers are released.
		if (gMap instanceof EventsMapView) {
			((EventsMapView) gMap).setOnChangeListener(null);
		}
		super.destroy();
	}

	/**
	 * Progress callbacks for geocoding and the nearby-places search; every call passes this map as
	 * the sender, and endRequest receives an empty string after an error.
	 */
	public interface GeoCoderListenerAfterScrollMap {
		void startRequest(GoogleMapBase sender);

		void errorGeoCoder(GoogleMapBase sender, String errorString);

		void endRequest(GoogleMapBase sender, String address);

		void startSearchNearPlaces(GoogleMapBase sender);

		void errorSearchNearPlaces(GoogleMapBase sender, String errorString);

		void endSearchNearPlace(GoogleMapBase sender, List<AddressNearest> addresses);
	}

}
