/*
 * Shows search results on an Amazon map. onCreate reads the "Results" list, adds an overlay for
 * them and one for the user's location, then sets the business zoom. Once creation is complete,
 * onPostCreate moves the camera to the first result. Map positions are integer microdegrees, so
 * decimal degrees are multiplied by 1E6.
 */
package com.synerel.ableroad;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.mapClasses.AmazonMapOverlay;

import java.util.ArrayList;

public class AmazonMapActivity extends MapActivity {
	private MapView mMapView;
	private MyLocationOverlay mLocationOverlay;
	private AmazonMapOverlay mAmazonMapOverlay;

	private static final int BUSINESS_ZOOM = 19;

	private static final int FINDME_ZOOM = 16;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreate.
	 */
	private static ArrayList<ResultItem> items;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_amazon_map);
		mMapView = (MapView) findViewById(R.id.amazon_map_view);
		items = (ArrayList<ResultItem>) getIntent().getExtras().getSerializable("Results");
		// The overlay gets the results and uses the system star image as its marker.
		mAmazonMapOverlay = new AmazonMapOverlay(this, getResources().getDrawable(android.R.drawable.star_big_on), items);
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mAmazonMapOverlay);
		mMapView.getOverlays().add(mLocationOverlay);
		findBusiness();

	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate, so items is already set here. The first result's
		// string coordinates must parse as numbers.
		float lt = Float.parseFloat(items.get(0).getLat());
		float lg = Float.parseFloat(items.get(0).getLng());
		
		// For example, a latitude of 40.5 becomes 40500000 microdegrees.
		findMe((int) (lt*1E6), (int) (lg*1E6));
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}		

	private void findBusiness() {
		mMapView.getController().setZoom(BUSINESS_ZOOM);
		// The overlay is given the current center and the zoom level just set.
		mAmazonMapOverlay.update(mMapView.getMapCenter(), mMapView.getZoomLevel());
	}

	private void findMe() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// false lets disabled providers be chosen too, so the last known location may be old or
		// null.
		String provider = locationManager.getBestProvider(new Criteria(), false);
		Location loc = locationManager.getLastKnownLocation(provider);
		if(loc == null) 
			Toast.makeText(this, "Could not obtain location", Toast.LENGTH_LONG).show();
		else {
			MapController mapController = mMapView.getController();
			// Rounds degrees to microdegrees, so 51.5074 becomes 51507400.
			GeoPoint point = new GeoPoint(
					(int) Math.round(loc.getLatitude() * 1E6),
					(int) Math.round(loc.getLongitude() * 1E6));
			mapController.animateTo(point);
			mapController.setZoom(FINDME_ZOOM);
		}
	}
	/**
	 * Takes coordinates already in microdegrees and moves there at FINDME_ZOOM.
	 */
	private void findMe(int latitude, int longitude) {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			MapController mapController = mMapView.getController();
			GeoPoint point = new GeoPoint(latitude, longitude);
			mapController.animateTo(point);
			mapController.setZoom(FINDME_ZOOM);
	
	}

	/**
	 * MapActivity requires this. No route is ever drawn here.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
