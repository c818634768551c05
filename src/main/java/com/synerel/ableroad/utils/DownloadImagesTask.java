package com.synerel.ableroad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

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
		return downloadImage(imageURL);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(Utils.getRoundedCornerBitmap(result));
			// callers disable the view while it shows the placeholder
			imageView.setEnabled(true);
		}
	}

	private Bitmap downloadImage(String url) {
		Bitmap bm;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// null for data that is not a picture
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("DownloadImagesTask", "Error getting the image from server : " + e.getMessage());
			bm = null;
		}
		return bm;
	}
}
