/*
 * Loads, orients, scales and shows photos in a row of three ImageView slots, moves them between
 * slots, previews them in dialogs, and uploads one as a multipart HTTP POST. Each slot's tag holds
 * its source: "0" for empty, an http URL, a local file path, or the marker "bitmap_src" for an
 * image set from memory. setImage, refreshImages and shiftImagesRight read and write these tags to
 * decide what to draw. Local files go through decodeAndScaleFile, which subsamples by width and
 * then rotates by the EXIF orientation from getCameraPhotoOrientation via fixOrientation.
 * postImage wraps doFileUpload so that upload failures come back as error strings rather than
 * exceptions.
 */
package com.synerel.ableroad.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerel.ableroad.AddEditReviewActivity;
import com.synerel.ableroad.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ImageUploadUtils {

	final private static String TAG = "IMAGE_UPLOAD";
	/**
	 * Format string for the upload endpoint; its single %s is replaced by the oId passed to
	 * postImage.
	 */
	final static private String POST_IMAGE_URL = "http://images.example/mobileupload.php?oid=%s";
	/**
	 * Target width in pixels, used as the subsampling divisor in decodeAndScaleFile and as the
	 * intermediate width in the Bitmap overload of setImage.
	 */
	final static private int REQUIRED_SIZE = 150;

	/**
	 * Fills a slot from a path: "0" shows the camera placeholder; an http URL shows a disabled
	 * placeholder and hands the view to DownloadImagesTask; the in-memory bitmap marker leaves the
	 * view as it is; anything else is decoded as a local file. Returns the decoded bitmap only for
	 * local files, otherwise null.
	 */
	public static Bitmap setImage(Context ctx, ImageView imageView,
			String filePath) {

		// matches("0") only succeeds when the whole string is exactly 0, so it acts like equals
		// here; a null path throws before any branch runs.
		if (filePath.matches("0")) {
			imageView.setImageResource(R.drawable.cam2);

		} else {
			if (filePath.startsWith("http")) {

				Bitmap defaultImg = BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.cam2);
				DownloadImagesTask task = new DownloadImagesTask();

				try {

					Bitmap defRevImg = Utils
							.getRoundedCornerBitmap(defaultImg);
					imageView.setImageBitmap(defRevImg);
					// The rounded placeholder is drawn and the view disabled before the task
					// starts with the view as its argument; shiftImagesRight is where views get
					// re-enabled.
					imageView.setEnabled(false);
					task.execute(imageView);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (!filePath.equals("bitmap_src")) {
				// Measuring with UNSPECIFIED gets a width without waiting for a layout pass.
				imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				Bitmap srcBmp = decodeAndScaleFile(ctx, filePath);
				// Scales to the view's measured width and keeps the aspect ratio: with a measured
				// width of 300 and a decoded 204x153 bitmap, scale is about 1.47 and the height
				// becomes 225.
				float scale = (float) imageView.getMeasuredWidth()
						/ srcBmp.getWidth();
				int width = imageView.getMeasuredWidth();
				int height = (int) (srcBmp.getHeight() * scale);
				Bitmap bitmap = Bitmap.createScaledBitmap(srcBmp,
						width, height, true);

				imageView.setImageBitmap(bitmap);
				imageView.setTag(filePath);
				// Returns the decoded bitmap before the fit-to-view scaling, not the one shown,
				// and tags the view with the path so refreshImages can redraw it later.
				return srcBmp;
			}
		}
		return null;
	}

	/**
	 * Shows an in-memory bitmap in two steps, first resized to REQUIRED_SIZE wide and then to the
	 * view's measured width, both keeping the aspect ratio. For a 600x400 source, scale 4 gives
	 * 150x100; a measured width of 300 then gives scale 2 and 300x200. Returns the 150-wide
	 * bitmap, or null with the view untouched when srcBmp is null.
	 */
	public static Bitmap setImage(Context ctx, ImageView imageView,
			Bitmap srcBmp) {
		Bitmap bitmap = null;

		if (srcBmp != null) {

			float scale = srcBmp.getWidth() / (float) REQUIRED_SIZE;

			int height = (int) (srcBmp.getHeight() / scale);
			bitmap = Bitmap.createScaledBitmap(srcBmp, REQUIRED_SIZE,
					height, true);

			imageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			scale = imageView.getMeasuredWidth()
					/ (float) REQUIRED_SIZE;
			int width = imageView.getMeasuredWidth();
			height = (int) (bitmap.getHeight() * scale);
			Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, width,
					height, true);

			imageView.setImageBitmap(bitmap1);
			// The marker tag makes the path-based setImage leave this view's drawing alone when
			// refreshImages passes the tag back in.
			imageView.setTag("bitmap_src");
		}

		return bitmap;

	}

	/**
	 * Decodes a local file subsampled so its width lands near REQUIRED_SIZE, then rotates it
	 * upright by its EXIF orientation.
	 */
	public static Bitmap decodeAndScaleFile(Context ctx, String filePath) {

		// Decode image size
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// This first pass reads only the dimensions into outWidth and outHeight without allocating
		// pixels.
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bitmapOptions);

		// Integer division: a 3264-wide photo gives 21, which the decoder rounds down to the power
		// of two 16, yielding about 204 pixels wide; widths under 150 give 0, which the decoder
		// treats as 1.
		int scale = bitmapOptions.outWidth / REQUIRED_SIZE;

		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inSampleSize = scale;

		int orientation = getCameraPhotoOrientation(ctx, filePath);
		Bitmap mBitmap = BitmapFactory.decodeFile(filePath, bitmapOpts);
		mBitmap = fixOrientation(mBitmap, orientation);

		return mBitmap;
	}

	/**
	 * Decodes the file at full size with no subsampling and applies its EXIF rotation.
	 */
	public static Bitmap decodeFile(Activity ctx, String filePath) {
		WindowManager manager = ctx.getWindowManager();
		Display display = manager.getDefaultDisplay();
		int orientation = display.getRotation();
		orientation = getCameraPhotoOrientation(ctx, filePath);

		Bitmap mBitmap = BitmapFactory.decodeFile(filePath);
		mBitmap = fixOrientation(mBitmap, orientation);
		return mBitmap;
	}

	/**
	 * Maps the EXIF rotate-90, rotate-180 and rotate-270 codes to degrees and returns a rotated
	 * copy. Any other code, including normal, flipped or the 0 returned on a read failure, returns
	 * the input bitmap unchanged.
	 */
	public static Bitmap fixOrientation(Bitmap mBitmap, int orientation) {

		int degrees = -1;
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			degrees = -1;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}

		if (degrees != -1) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// Rotating through the matrix swaps width and height for 90 and 270 degrees.
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		}

		return mBitmap;
	}

	/**
	 * Reads the EXIF orientation tag, defaulting to ORIENTATION_NORMAL when the tag is absent; any
	 * exception, such as an unreadable file, is logged and yields 0.
	 */
	private static int getCameraPhotoOrientation(Context context, String imagePath) {
		int orientation = 0;
		try {
			Uri imageUri = Uri.parse(imagePath);
			context.getContentResolver().notifyChange(imageUri, null);
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			Log.v(TAG, "Exif orientation: " + orientation);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return orientation;
	}

	/**
	 * Does not let doFileUpload's exceptions out: one is logged and turned into "Error = 201", the
	 * same string a socket timeout gives.
	 */
	public static String postImage(Bitmap bitmap, String bid,
			String oId, String userID) {

		String response = "";

		try {
			response = doFileUpload(bitmap, bid, oId, userID);

		} catch (Exception e) {
			Log.e(e.getClass().getName(), e.getMessage());
			response = "Error = 201";
		}

		return response;

	}

	/**
	 * Sends the bitmap as a JPEG at quality 100 in a multipart POST and returns the first line of
	 * the response body, which is null if the body is empty. A socket timeout gives "Error = 201"
	 * and any other failure gives "Error".
	 */
	private static String doFileUpload(Bitmap bitmap, String bid,
			String oId, String userID) {
		String result = "";
		try {

			HttpParams httpParameters = new BasicHttpParams();
			// The connection and read timeouts are both 20 seconds.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();
			String url = String.format(POST_IMAGE_URL, oId);

			HttpPost httpPost = new HttpPost(url);

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			String boundaryVal = "\r\n";

			// The uploaded part's filename is bid and userID joined by an underscore, so bid 12
			// and user 7 give 12_7.
			String fileName = String.format("%s_%s", bid, userID);
			entity.addPart(
					"myParam",
					new StringBody(
							"Content-Disposition: form-data; name=\"userfile\";"
									+ "\";filename=\"" + fileName + "\"" + boundaryVal));
			entity.addPart("userfile", new ByteArrayBody(data, fileName));

			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost, localContext);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			result = reader.readLine();
			reader.close();
			// Sits inside the try, so the connection manager is shut down only after a successful
			// read.
			client.getConnectionManager().shutdown();

		} catch (SocketTimeoutException ste) {
			Log.v("myApp", "Timeout");
			result = "Error = 201";
		} catch (Exception e) {
			Log.v("myApp", "Some error came up");
			result = "Error";
		}
		return result;
	}

	/**
	 * Compacts the three slots so non-empty tags come first, then redraws each one. Tags (A, "0",
	 * C) become (A, C, "0"). ("0", "0", C) becomes (C, "0", "0"): the first check moves C into
	 * slot 2 and the second then moves it into slot 1. The tags of slots 1 and 2 must be non-null
	 * Strings.
	 */
	public static void refreshImages(Context ctx, ImageView mImage1View,
			ImageView mImage2View, ImageView mImage3View) {

		String img1Path = (String) mImage1View.getTag();
		String img2Path = (String) mImage2View.getTag();
		String img3Path = (String) mImage3View.getTag();

		if (img2Path.equals("0")) {

			img2Path = img3Path;
			img3Path = "0";
		}
		if (img1Path.equals("0")) {
			img1Path = img2Path;
			img2Path = img3Path;
			img3Path = "0";
		}

		mImage1View.setTag(img1Path);
		mImage2View.setTag(img2Path);
		mImage3View.setTag(img3Path);

		setImage(ctx, mImage1View, img1Path);
		setImage(ctx, mImage2View, img2Path);
		setImage(ctx, mImage3View, img3Path);

	}

	/**
	 * Shows the bitmap in the image_layout preview dialog; both buttons have empty handlers, so
	 * either one just closes it.
	 */
	public static void saveImageDialog(Bitmap bitmap, final Context ctx) {

		LayoutInflater factory = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.image_layout, null);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_dialod_img);
		iv.setImageBitmap(bitmap);
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.setTitle("Image Preview");
		alertDialog.setView(view);

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
	}

	/**
	 * Opens a preview of the tapped ImageView at twice its bitmap's size, so 300x200 becomes
	 * 600x400. The view's drawable must be a BitmapDrawable or the cast fails.
	 */
	public static void showImagePreview(final View v, final Context ctx,
			boolean deleteEnabled) {

		final ImageView img = (ImageView) v;
		Drawable drawable = img.getDrawable();
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int height = bitmap.getHeight() * 2;
		int width = bitmap.getWidth() * 2;
		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
				true);

		Resources resources = ctx.getResources();
		drawable = new BitmapDrawable(resources, newBitmap);

		LayoutInflater factory = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.image_layout, null);
		final ImageView iv = (ImageView) view.findViewById(R.id.iv_dialod_img);
		iv.setImageDrawable(drawable);
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.setTitle("Image Preview");
		alertDialog.setView(view);

		if (deleteEnabled) {

			// Needs ctx to be an AddEditReviewActivity; empties the tapped view, and for the first
			// slot also clears the static bitmap1 and resets the add-picture label.
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							img.setTag("0");

							AddEditReviewActivity currentContext = (AddEditReviewActivity) ctx;
							img.setImageDrawable(null);

							if (img.getId() == R.id.iv_rev_pic_1) {
								AddEditReviewActivity.bitmap1 = null;
								TextView b_addImage = (TextView) currentContext
										.findViewById(R.id.btn_add_pic);
								b_addImage.setText(R.string.add_picture);
							}
						}
					});
		}

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.show();
	}

	/**
	 * Moves images one slot to the right to free slot 1, which then shows the camera placeholder.
	 * With slot 1 empty nothing moves; with slot 2 empty, slot 1 is copied into slot 2. Otherwise
	 * slot 2 goes to slot 3, replacing its image, and slot 1 goes to slot 2. Slot 1 keeps its old
	 * tag, and each view touched is re-enabled.
	 */
	public static void shiftImagesRight(Context ctx, ImageView imageView1,
			ImageView imageView2, ImageView imageView3) {

		if (imageView1.getTag().toString().equals("0")) {

			imageView1.setEnabled(true);
		} else {
			if (imageView2.getTag().toString().equals("0")) {

				imageView1.setEnabled(true);
				imageView2.setEnabled(true);

				Drawable newImage = imageView1.getDrawable();
				imageView2.setImageDrawable(newImage);
				imageView2.setTag(imageView1.getTag());

			} else {

				imageView1.setEnabled(true);
				imageView2.setEnabled(true);
				imageView3.setEnabled(true);

				// Slot 3 is filled before slot 2 is overwritten; the reverse order would copy slot
				// 1's image into both.
				Drawable newImage = imageView2.getDrawable();
				imageView3.setImageDrawable(newImage);
				imageView3.setTag(imageView2.getTag());

				newImage = imageView1.getDrawable();
				imageView2.setImageDrawable(newImage);
				imageView2.setTag(imageView1.getTag());

			}
		}

		Bitmap defaultImg = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.cam2);
		try {
			Bitmap defRevImg = Utils.getRoundedCornerBitmap(defaultImg);
			imageView1.setImageBitmap(defRevImg);

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		Log.w("shiftImagesRight", "shiftImagesRight img1 "+imageView1.getTag());
		Log.w("shiftImagesRight", "shiftImagesRight img2 "+imageView2.getTag());
		Log.w("shiftImagesRight", "shiftImagesRight img3 "+imageView3.getTag());
	}

	/**
	 * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
	 * row; returns null when the query gives no cursor.
	 */
	public static String getPath(Activity ctx, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = ctx.managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} else
			return null;
	}
}
