/*
 * Obtains one quick location fix by racing the GPS provider against the network provider, with a
 * timer as fallback. start stores the caller's listener, resets the timeout state, nudges the GPS
 * provider, registers both listeners and picks the better of the two last known locations. The
 * first GPS fix is delivered at once, while network fixes are only kept as a candidate until the
 * timer fires. After that, the best network fix or a recent last known location is delivered. stop
 * cancels the timer and unregisters both listeners, and it runs before every delivery.
 */
package com.lanleza.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.lanleza.taximeter.TaxometerService;

import java.util.Timer;
import java.util.TimerTask;

public class GPSFastLocation {
	/**
	 * Set by the timer task once the timeout has passed. Once it is true, the network listener
	 * delivers its next fix immediately instead of only storing it. start resets it.
	 */
	boolean isTimeout = false;

	/**
	 * Returned by getErrorForDisablingProvider when only the GPS provider is disabled;
	 * ERROR_MESSAGE_ALL_DISABLE begins with this text.
	 */
	static final String ERROR_MESSAGE_GPS = "GPS "
			+ "\u043e"
			+ "\u0442\u043a\u043b\u044e\u0447\u0435\u043d "
			+ "\u0432 "
			+ "\u043d\u0430\u0441\u0442\u0440"
			+ "\u043e\u0439\u043a"
			+ "\u0430\u0445 "
			+ "\u0442\u0435\u043b"
			+ "\u0435\u0444\u043e\u043d"
			+ "\u0430. \u0414"
			+ "\u043b\u044f "
			+ "\u043f\u0440\u043e"
			+ "\u0434\u043e\u043b\u0436"
			+ "\u0435\u043d"
			+ "\u0438\u044f "
			+ "\u043d\u0435\u043e\u0431"
			+ "\u0445\u043e\u0434\u0438"
			+ "\u043c\u043e "
			+ "\u0432\u043a\u043b\u044e"
			+ "\u0447\u0438\u0442"
			+ "\u044c GPS-"
			+ "\u043c\u043e\u0434\u0443\u043b\u044c";

	/**
	 * Returned when only the network provider is disabled.
	 */
	static final String ERROR_MESSAGE_NETWORKING_DISABLE = "A-GPS (\"\u0427\u0435\u0440\u0435\u0437 \u0431\u0435\u0441\u043f\u0440\u043e\u0432\u043e\u0434\u043d\u044b\u0435 \u0441\u0435\u0442\u0438\") \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430. \u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0435\u0433\u043e.";
	/**
	 * Returned when both providers are disabled.
	 */
	static final String ERROR_MESSAGE_ALL_DISABLE = ERROR_MESSAGE_GPS
			+ ". "
			+ "\u0422\u0430\u043a"
			+ "\u0436\u0435 "
			+ "\u0432\u043a\u043b\u044e"
			+ "\u0447\u0438\u0442\u0435 "
			+ "\u043f\u0443\u043d\u043a"
			+ "\u0442 \"\u0427"
			+ "\u0435\u0440"
			+ "\u0435\u0437 "
			+ "\u0431\u0435\u0441"
			+ "\u043f\u0440\u043e"
			+ "\u0432\u043e\u0434"
			+ "\u043d\u044b\u0435 "
			+ "\u0441\u0435\u0442\u0438\" "
			+ "\u0434\u043b\u044f "
			+ "\u0437\u0430\u0433"
			+ "\u0440\u0443\u0437"
			+ "\u043a\u0438 A-GPS "
			+ "\u0434\u0430\u043d\u043d"
			+ "\u044b\u0445 "
			+ "\u043a\u043e\u0442\u043e"
			+ "\u0440\u044b\u0439 "
			+ "\u043e\u0431\u0435"
			+ "\u0441\u043f\u0435"
			+ "\u0447\u0438\u0432\u0430"
			+ "\u0435\u0442 "
			+ "\u0431\u044b\u0441\u0442"
			+ "\u0440\u044b\u0439 "
			+ "\u043f\u043e\u0438\u0441"
			+ "\u043a \u0438 "
			+ "\u044d\u043a\u043e"
			+ "\u043d\u043e\u043c"
			+ "\u0438\u044e "
			+ "\u0431\u0430"
			+ "\u0442\u0430"
			+ "\u0440\u0435\u0438";

	private final LocationManager locationManager;

	public GPSFastLocation(final Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isEnableGps() {
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isEnableNetworking() {
		return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isDisableGps() {
		return !isEnableGps();
	}

	public boolean isDisableNetworking() {
		return !isEnableNetworking();
	}

	public String getErrorForDisablingProvider() {
		// Both providers are checked first so the combined message wins over either single one.
		// The method returns null when both providers are enabled.
		if (isDisableGps() && isDisableNetworking()) {
			return ERROR_MESSAGE_ALL_DISABLE;
		} else if (isDisableGps()) {
			return ERROR_MESSAGE_GPS;
		} else if (isDisableNetworking()) {
			return ERROR_MESSAGE_NETWORKING_DISABLE;
		}

		return null;
	}

	// Asks the GPS provider to refresh its time and XTRA assistance data.
	private void fix() {
		final Bundle bundle = new Bundle();
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
				"force_time_injection", bundle);
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
				"force_xtra_injection", bundle);
	}

	/**
	 * gpsTimeoutMs is the delay before the fallback runs. listener is called without a null check,
	 * so it must be non-null. GPS updates are requested even when that provider is disabled, but
	 * network updates only when it is enabled. betterLastKnownLocation is not cleared here, so a
	 * location kept from an earlier start can remain if it still compares better.
	 */
	public void start(final long gpsTimeoutMs, final GPSFastLocationListener listener) {
		mOuterListener = listener;
		isTimeout = false;
		betterNetworkPosition = null;
		fix();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 0, gpsLocationListener);
		final Location gpsLastLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		final Location agpsLastLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// The GPS candidate is compared first, and then the network candidate is compared against
		// whichever location won.
		if (gpsLastLocation != null
				&& isBetterLocation(gpsLastLocation, betterLastKnownLocation)) {
			betterLastKnownLocation = gpsLastLocation;
		}
		if (agpsLastLocation != null
				&& isBetterLocation(agpsLastLocation, betterLastKnownLocation)) {
			betterLastKnownLocation = agpsLastLocation;
		}

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager
					.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							1000, 0, agpsLocationListener);
		}

		// On timeout fall back to the network fix or a recent last known location.
		gpsTimer = new Timer();
		gpsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer fires on its own thread. Posting to handler moves the fallback onto
				// the thread that created this object, which is also where location callbacks
				// arrive when start is called on that thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (betterNetworkPosition != null) {
							stop();
							mOuterListener.onLocationChanged(betterNetworkPosition);
						} else if (betterLastKnownLocation != null
								&& TaxometerService.location_age_ms(betterLastKnownLocation) < TWO_MINUTES) {
							stop();
							mOuterListener.onLocationChanged(betterLastKnownLocation);
						}
						// This is set even when nothing was delivered. In that case both listeners
						// stay registered, so the next GPS fix or network fix is passed on.
						isTimeout = true;
					}
				});
			}
		}, gpsTimeoutMs);
	}

	public void stop() {
		if (gpsTimer != null) {
			gpsTimer.cancel();
		}
		locationManager.removeUpdates(gpsLocationListener);
		locationManager.removeUpdates(agpsLocationListener);
	}

	/**
	 * Any non-null GPS fix ends the search at once, whatever its accuracy.
	 */
	LocationListener gpsLocationListener = new GPSFastLocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			if (location != null) {
				stop();
				mOuterListener.onLocationChanged(location);
			}
		}
	};
	GPSFastLocationListener mOuterListener;
	LocationListener agpsLocationListener = new GPSFastLocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			if (location != null) {
				// Before the timeout this only records the best network fix for the fallback.
				// Afterwards it hands on the fix just received.
				if (isBetterLocation(location, betterNetworkPosition)) {
					betterNetworkPosition = location;
				}
				if (isTimeout && betterNetworkPosition != null) {
					stop();
					mOuterListener.onLocationChanged(location);
				}
			}
		}
	};
	Location betterLastKnownLocation;
	Location betterNetworkPosition;
	Timer gpsTimer;
	/**
	 * Created with no Looper argument, so it is bound to the Looper of the constructing thread,
	 * which must have one.
	 */
	final Handler handler = new Handler();

	/**
	 * 120000 ms, used both as the recency window in isBetterLocation and as the age limit for last
	 * known locations.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Returns true when there is no current best location. A location more than two minutes newer
	 * always wins, and one more than two minutes older always loses. Otherwise accuracy decides:
	 * for example, a fix 30 s newer with accuracy 50 against 20 gives accuracyDelta 30. It is then
	 * newer and less accurate but not by over 200, so it wins only from the same provider.
	 */
	protected boolean isBetterLocation(final Location location,
			Location currentBestLocation) {

		boolean isBetter = false;
		if (currentBestLocation == null) {
			isBetter = true;
		} else {

			final long timeDelta = location.getTime()
					- currentBestLocation.getTime();

			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				isBetter = true;
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
				// Casting truncates, so a difference of 0.6 becomes 0 and counts as neither more
				// nor less accurate.
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				final boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation
								.getProvider());

				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	private boolean isSameProvider(final String provider1,
			final String provider2) {
		// Compares provider names even when either is null; two nulls count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Adapter that leaves the status and provider callbacks empty, so subclasses only need to
	 * supply onLocationChanged.
	 */
	public static abstract class GPSFastLocationListener implements
			LocationListener {
		@Override
		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}
	}
}
