// Plain stand-in for the Amazon Maps API (no real map rendering): only what the app calls.
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * The default marker is ignored here; the real ItemizedOverlay draws items that have no marker
	 * of their own with it.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Bounds the marker so that its centre is on the item's point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through createItem; only populated items can be tapped. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Test hook (not in the real API): a tap on populated item index, as the map reports it. */
	public boolean tap(int index) {
		return index < items.size() && onTap(index);
	}
}
