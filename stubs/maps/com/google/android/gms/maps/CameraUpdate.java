// Plain stand-in for Google Maps Android API v2 (no real map rendering): an opaque camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
