// Plain stand-in for Google Maps Android API v2 (no real map rendering): an opaque marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
