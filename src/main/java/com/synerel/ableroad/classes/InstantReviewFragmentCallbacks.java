/*
 * Events an instant-review screen reports to its host: star and category choices, captured photos,
 * paging, submission and text-to-speech readout.
 */
package com.synerel.ableroad.classes;

import android.graphics.Bitmap;

public interface InstantReviewFragmentCallbacks {
	public void onInnerCategoryStarSelected(Rating rating);
	public void onSelectCategory(int catId);
	public void onPictureCaptured(String path, Bitmap image);
	public void onNextPage();
	public void submit(String optionalReviewText);
	public void readTTS(String category);
}
