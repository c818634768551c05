// Plain stand-in for the Amazon Maps API (no real map rendering): keeps the centre and zoom of its MapView.
package com.amazon.geo.maps;

public final class MapController {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController() {
	}

	/** Moves at once: there is nothing to animate. */
	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * Stored unclamped; the real controller clamps the level.
	 */
	public int setZoom(int zoomLevel) {
		return zoom = zoomLevel;
	}
}
