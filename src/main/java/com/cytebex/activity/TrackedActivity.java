package com.cytebex.activity;

import com.google.android.maps.MapActivity;

/**
 * Base of every screen. It is a Maps v1 MapActivity, so a screen can hold a MapView; no screen
 * shows a route unless it overrides isRouteDisplayed.
 */
public class TrackedActivity extends MapActivity {

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
