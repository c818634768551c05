// Plain stand-in for Google Maps Android API v2 (no real map rendering): only what the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		// The hue is ignored, unlike the real factory.
		return new BitmapDescriptor();
	}
}
