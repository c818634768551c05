package com.synerel.ableroad.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Downloads the picture whose URL is the ImageView's tag and shows it with rounded corners in place
 * of the placeholder. A failed download leaves the placeholder.
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

	private ImageView imageView = null;

	/**
	 * Only the first ImageView is used, and its tag must be a String URL.
	 */
	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		imageView = imageViews[0];
		String imageURL = (String) imageView.getTag();
		return DownloadRevImagesTask.download_Image(imageURL);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(Utils.getRoundedCornerBitmap(result));
			// callers disable the view while it shows the placeholder
			imageView.setEnabled(true);
		}
	}
}
