// Plain stand-in for the Amazon Maps API (no real map rendering): only what the app calls.
package com.amazon.geo.maps;

import android.app.Activity;

/**
 * Adds no lifecycle handling, unlike the real MapActivity.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
