// Plain stand-in for Google Maps Android API v2 (no real map rendering): only what the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns an empty frame; the real fragment builds its map view here.
		return new FrameLayout(inflater.getContext());
	}

	/** Ready at once: the map does not wait for a view. */
	public final GoogleMap getMap() {
		return map;
	}
}
