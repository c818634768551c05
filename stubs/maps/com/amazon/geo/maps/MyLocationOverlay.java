// Plain stand-in for the Amazon Maps API (no real map rendering): the user's place on a MapView.
package com.amazon.geo.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	/**
	 * Ignores both arguments and tracks no location, unlike the real overlay.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
