// Plain stand-in for Google Maps Android API v2 (no real map rendering): only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private static int nextMarkerId;
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener infoWindowClickListener;

	/** Ids run "m0", "m1", ... in the order the markers are added, counting on across maps, as on the real map. */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/** Nothing is drawn, so marker taps are not simulated; info window taps are (clickInfoWindow). */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** No camera to move: nothing is rendered. */
	public void animateCamera(CameraUpdate update) {
	}

	/** No location dot to show: nothing is rendered. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** Test hook (not in the real API): the markers added so far. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Test hook (not in the real API): a tap on the info window of a marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}
