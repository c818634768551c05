/*
 * Shows a list of search results as map markers and lets the user pick one. onCreate reads the
 * "Results" list from the launching intent, centers the camera on the first result, and adds one
 * marker per result, filling markerItems with marker id to result. Tapping a marker's info window
 * looks up that result and finishes with RESULT_OK and its result number. Leaving by the home
 * button finishes with no result.
 */
package com.synerel.ableroad;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.synerel.ableroad.classes.ResultItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ARMapActivity extends ActionBarActivity {
	/**
	 * Note that this may be null if the Google Play services APK is not
	 * available.
	 */
	private GoogleMap mMap;
	/**
	 * Static, so it is shared by every instance of this activity and replaced on each onCreate.
	 */
	private static ArrayList<ResultItem> items;
	/** The result each marker of this map shows, by marker id: ids keep counting across maps. */
	private final HashMap<String, ResultItem> markerItems = new HashMap<String, ResultItem>();

	/**
	 * Returning false keeps the map's default tap behaviour: the camera centers on the marker and
	 * its info window opens, which the info-window listener below relies on.
	 */
	protected GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
	
		@Override
		public boolean onMarkerClick(final Marker marker) {
			return false;
		}
	};
	
	protected GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		
		@Override
		public void onInfoWindowClick(Marker marker) {
			// Markers added by other code are not in markerItems, so clicking their info window
			// does nothing.
			ResultItem ri = markerItems.get(marker.getId());

			if (ri != null) {
				//We have the resultNumber
				Intent returnIntent = new Intent();
				// The caller gets this result number only if it started this activity for a
				// result.
				returnIntent.putExtra("selectedResultNum",ri.getResultNumber());
				setResult(RESULT_OK, returnIntent);              
				finish();
			}
		}
	};


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo cfi = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so any value from 0x20000
		// up means OpenGL ES 2.0 or later.
		final boolean supportsEs2 = cfi.reqGlEsVersion >= 0x20000;


		if (!supportsEs2) {
			showAlert("Device Does Not Support Map", "This device does not support Google Maps V2");
		}

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		mMap.setOnMarkerClickListener(onMarkerClickListener);
		mMap.setOnInfoWindowClickListener(onInfoWindowClickListener);

		double lat = getIntent().getExtras().getDouble("lat");
		double lng = getIntent().getExtras().getDouble("lng");

		String title = getIntent().getExtras().getString("title");

		// Without a "Results" list there is nothing to show, so the activity closes at once.
		items = (ArrayList<ResultItem>) getIntent().getExtras().getSerializable("Results");
		if(items==null){
			//Invalid Resultset
			finish();
			return;
		}

		//Zoom on first result
		ResultItem first = items.get(0);

		// The camera goes to the first result, replacing the "lat"/"lng" extras read above.
		// Coordinates arrive as strings, so they must parse as decimal numbers.
		lat = Double.parseDouble(first.getLat());
		lng = Double.parseDouble(first.getLng());

		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 13));

		for(ResultItem ri:items) {

			// Hue 210 matches HUE_AZURE. Result 3 named "Cafe" with 12 reviews gets the title
			// "3-Cafe" and the snippet "12 AbleRoad Reviews".
			Marker marker = mMap.addMarker(new MarkerOptions()
			.position( new LatLng( Double.parseDouble(ri.getLat()), Double.parseDouble(ri.getLng()) ) )
			.icon(BitmapDescriptorFactory.defaultMarker(210))
			.title(ri.getResultNumber() + "-" + ri.getName())
			.snippet( ri.getARReviewCount() + " AbleRoad Reviews"));
			// Recorded right after adding, so every marker here can be mapped back to its result
			// when clicked.
			markerItems.put(marker.getId(), ri);

		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		mMap.setMyLocationEnabled(true);
		
		getSupportActionBar().setIcon(R.drawable.logo_small);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle(R.string.title_activity_map);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here leaves the result unset, so the caller sees RESULT_CANCELED.
			finish();
			success = true;
			break;

		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	protected void showAlert(final String title, final String body)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(title);

		alertDialog.setMessage(body);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) { 
				// Pressing OK closes the activity.
				ARMapActivity.this.finish();

			} 
		});

		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}

}
