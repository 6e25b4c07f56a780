// Stand-in for the Google Maps v1 add-on class com.google.android.maps.MapActivity: not the real
// library; a plain Activity that asks its subclass whether a route is shown.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
