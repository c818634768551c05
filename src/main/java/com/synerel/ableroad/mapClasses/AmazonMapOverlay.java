/*
 * Map overlay that turns a list of ResultItems into markers and opens the details popup when one
 * is tapped. Markers are matched to items by list position: createItem and onTap both read
 * mLocations at the same index. The list's order must therefore stay the same between populate and
 * a tap.
 */
package com.synerel.ableroad.mapClasses;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.OverlayItem;
import com.synerel.ableroad.classes.ResultItem;

import java.util.ArrayList;

public class AmazonMapOverlay extends ItemizedOverlay<OverlayItem> {
	
	private int size;
	private final Context mContext; 
	/**
	 * Static, so every instance shares one list, and the most recently constructed overlay's list
	 * wins.
	 */
	private static ArrayList<ResultItem> mLocations; 
	
	public AmazonMapOverlay(Context context, Drawable marker, ArrayList<ResultItem> locations) {
        // boundCenter anchors the marker image at its center over the point.
        super(boundCenter(marker));
        mLocations = locations;
        mContext = context;
	}
	
    @Override
    protected boolean onTap(final int i) {
    	ResultItem amzLocation = mLocations.get(i);
    	AmazonLocationDetails.display(mContext, amzLocation);
        return true;
    }
    
    public void update(GeoPoint center, int level) {
    	// Ignores both arguments; populate rebuilds the items through size and createItem.
    	populate();
    }
	
	@Override
	protected OverlayItem createItem(int index) {
		// Latitude and longitude strings become microdegrees, e.g. "32.0853" gives about 32085300.
		// Non-numeric text throws NumberFormatException.
		float lat = Float.parseFloat(mLocations.get(index).getLat());
		float lng = Float.parseFloat(mLocations.get(index).getLng());
		GeoPoint gp = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
		return new OverlayItem(gp, mLocations.get(index).getName(), null);
	}

    @Override
	public int size() {
		return mLocations.size();
	}

}
