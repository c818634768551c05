/*
 * Lets a signed-in user write a review of one business, rate its accessibility sub-categories and
 * attach one cropped picture, then posts it to the server. A ViewFlipper holds three pages
 * (category list, inner sub-category list, star picker), and `switchView` moves between them while
 * `pager` tracks the current page. Sending runs in a chain: `getToken` finds an auth token from
 * preferences or a Facebook session, `submit` starts `PostImagesTask` to upload `bitmap1`, and
 * only when that finishes does `PostReviewTask` post the review XML and return to MainActivity.
 * The static `editedReview`, `outputFileUri` and `bitmap1` are shared by the listeners, the async
 * tasks and state restore. Both tasks report failure as strings of the form "Error = NNN", and
 * `handleError` turns the number into an alert.
 */
package com.synerel.ableroad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.synerel.ableroad.adapters.DisabilityStarsListAddapter;
import com.synerel.ableroad.adapters.EditableCategoryInnerListAdapter;
import com.synerel.ableroad.adapters.StarSelectListAdapter;
import com.synerel.ableroad.classes.Category;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.utils.ImageUploadUtils;
import com.synerel.ableroad.utils.Installation;
import com.synerel.ableroad.utils.SettingsHelper;
import com.synerel.ableroad.utils.SlideAnimation;
import com.synerel.ableroad.utils.Utils;
import com.synerel.ableroad.views.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AddEditReviewActivity extends ActionBarActivity implements TextToSpeech.OnInitListener {
	/**
	 * Directions passed to switchView; a right slide moves `pager` up by one page and a left slide
	 * moves it down by one.
	 */
	protected static final int SLIDE_RIGHT = 1;
	protected static final int SLIDE_LEFT = -1;
	private static final String TAG = "AddEditReviewActivity";
	/**
	 * Index of the flipper page on screen: 0 is the category list, 1 the inner list and 2 the star
	 * picker, as the click listeners move it.
	 */
	private int pager = 0;
	/**
	 * Read from the launching intent; it picks between the edit and the write endpoint in
	 * PostImagesTask.
	 */
	private boolean isEditMode = false;
	private ViewFlipper flipper;
	private SlideAnimation slider;
	/**
	 * Rebuilt by each getCategories call, holding only the categories switched on in settings.
	 */
	private ArrayList<Category> d_categories;
	/**
	 * Ratings of the category chosen last, filled by inflateSingleReviewInnerCategory; inner-list
	 * positions index into it.
	 */
	private ArrayList<Rating> inner_categories;
	/**
	 * The inner rating whose stars are being picked, set by inflateStarSelect and read when a star
	 * row is clicked.
	 */
	private Rating selectedRating;
	/**
	 * Category number 0 to 3 (mobility, sight, hearing, cognitive), read from the clicked row's
	 * tag.
	 */
	private int selectedReviewCategory;
	/**
	 * Position of the clicked inner row, reused later to move focus back to that row.
	 */
	private int selectedInnerCategory;
	/**
	 * Static so that the list listeners, async tasks and session callbacks all work on the one
	 * Review taken from the intent.
	 */
	private static Review editedReview;
	/**
	 * Target file for a camera capture, or the URI of a picked image; it is saved and restored
	 * with the instance state.
	 */
	private static Uri outputFileUri;
	/**
	 * The cropped picture to upload. PostImagesTask sends it only when non-null, and it outlives
	 * activity recreation because it is static.
	 */
	public static Bitmap bitmap1;
	private EditText et_review;
	protected Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Captured in onCreateOptionsMenu, so it is null until the menu exists; every use checks for
	 * that.
	 */
	private MenuItem action_send;
	private TextToSpeech tts;
	protected SharedPreferences preferences;
	private ImageView userImg;
	/**
	 * Auth token written into the review XML; it must be set before submit runs.
	 */
	private String token;
	private ImageView mImage1View;
	/**
	 * Bundle key for the image view's tag, which holds the chosen picture's path.
	 */
	private static final String TAG1_STORAGE_KEY = "TAG-1";
	private static final int REQ_SELECT_IMG = 12;
	private static final int REQ_CROP_IMG = 13;
	private static final String JPEG_FILE_PREFIX = "TMP_IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private ActionBar mActionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_review);
		// Only a fresh start clears the picture. On recreation it is kept so
		// onRestoreInstanceState can show it again.
		if (savedInstanceState == null)
			bitmap1 = null;

		// If the intent carries no extras, getExtras() returns null and this line throws.
		isEditMode = getIntent().getExtras().getBoolean("isEditMode");

		flipper = (ViewFlipper) findViewById(R.id.flipper);

		slider = new SlideAnimation();
		et_review = (EditText) findViewById(R.id.et_review);

		userImg = (ImageView) findViewById(R.id.img_user_image);
		mActionbar = getSupportActionBar();

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		findViewById(R.id.btn_add_pic).setOnClickListener(addImageButtonClickListener);

		editedReview = (Review) getIntent().getSerializableExtra("Review");
		// Without a Review extra only an alert is shown; the lists, image view listener and
		// text-to-speech are never set up.
		if (editedReview == null) {
			showAlert(R.string.error, "An unknown error has occurred, Please try again later");
		} else {
			et_review.setText(editedReview.getReviewText());

			mImage1View = (ImageView) findViewById(R.id.iv_rev_pic_1);
			mImage1View.setOnClickListener(imageClickListener);

			mActionbar.setSubtitle(isEditMode ? getString(R.string.edit_review)
					: getString(R.string.add_review));
			String subTitle = editedReview.getReviewerName()
					+ " " + getResources().getString(R.string.single_review_rating_for)
					+ editedReview.getBusinessName();
			mActionbar.setSubtitle(subTitle);

			TextView reviewHeader = (TextView) findViewById(R.id.txt_write_a_review_header);
			reviewHeader.setText(getResources().getString(R.string.write_a_review_on) + " \""
					+ editedReview.getBusinessName() + "\"");

			TextView uname = (TextView) findViewById(R.id.txt_username);
			uname.setText(editedReview.getReviewerName());

			TextView rateHeader = (TextView) findViewById(R.id.txt_rate_a_review_header);
			rateHeader.setText("Rate \"" + editedReview.getBusinessName() + "\" for Accessability");

			// Builds the top category list before setAverage reads the same review's averages.
			inflateReviewDisabilityRatingsList(editedReview);

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setAverage();

			try {
				getUserImage();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// Text-to-speech starts asynchronously; onInit is called once the engine is ready.
			tts = new TextToSpeech(getApplicationContext(), this);

			// Show the Up button in the action bar.
			mActionbar.setDisplayHomeAsUpEnabled(true);
			mActionbar.setIcon(R.drawable.logo_small);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setSubtitle(R.string.title_activity_add_edit_review);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_edit_review, menu);
		action_send = menu.findItem(R.id.action_send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// On an inner page, Up slides back one page by passing the current page to
				// switchView; on page 0 it closes the screen.
				if (pager > 0) {
					switchView(SLIDE_LEFT, pager);
					break;
				} else {
					finish();
				}
				break;
			case R.id.action_send: {
				// Sending is disabled and a progress holder replaces the form. The failure paths
				// in getToken, submit and both tasks show the form and enable the item again.
				item.setEnabled(false);
				findViewById(R.id.sv_add_edit).setVisibility(View.GONE);
				findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.VISIBLE);
				speakOut("Posting review");
				getToken();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tag (the picture path) and the camera URI go into the bundle; the bitmap itself
		// survives in the static bitmap1.
		mImage1View = (ImageView) findViewById(R.id.iv_rev_pic_1);
		outState.putString(TAG1_STORAGE_KEY, (String) mImage1View.getTag());
		if (outputFileUri != null) {
			outState.putString("selectedImageUri", outputFileUri.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// get the Uri in the string form
		try {
			// If no URI was saved this is null, Uri.parse throws, and the empty catch leaves
			// outputFileUri as it was.
			String uriString = savedInstanceState.getString("selectedImageUri");
			outputFileUri = Uri.parse(uriString);
		} catch (Exception e) {
		}

		mImage1View = (ImageView) findViewById(R.id.iv_rev_pic_1);
		mImage1View.setTag(savedInstanceState.getString(TAG1_STORAGE_KEY));
		mImage1View.setImageBitmap(AddEditReviewActivity.bitmap1);

		Log.w("Add Edit Images", "onRestoreInstanceState image one:" + TAG1_STORAGE_KEY);
	}

	@Override
	public void onBackPressed() {
		if (pager == 0) {
			finish();
		} else {
			// switchView moves only when its position equals pager, so exactly one of these calls
			// acts. From page 1 the first moves to page 0 and the second does nothing; from page 2
			// the first does nothing and the second moves to page 1.
			switchView(SLIDE_LEFT, 1);
			switchView(SLIDE_LEFT, 2);
		}
	}

	private AdapterView.OnItemClickListener reviewCategoryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Hides the keyboard left open from the review text field before the list slides away.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_review.getWindowToken(), 0);

			TextView text = (TextView) view.findViewById(R.id.txt_disability_category);
			// The number comes from the row's tag rather than the position, because getCategories
			// can leave categories out: with mobility switched off, sight (built with number 1)
			// sits at position 0.
			selectedReviewCategory = Integer.parseInt(text.getTag().toString());
			inflateSingleReviewInnerCategory(selectedReviewCategory);

			// Slides from page 0 to the inner list on page 1.
			switchView(SLIDE_RIGHT, 0);
		}
	};

	private AdapterView.OnItemClickListener reviewCategoryInnerClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes inner_categories as built for the category clicked last.
			selectedInnerCategory = position;
			inflateStarSelect(selectedInnerCategory, 0);
			switchView(SLIDE_RIGHT, 1);
		}
	};

	private AdapterView.OnItemClickListener starSelectClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// inflateStarSelect lists the options from the highest rating down, so row 0 is 5
			// stars and row 5 is 0 stars; this switch maps position p to 5 - p. A position past 5
			// leaves 0.
			int selectedStars = 0;
			switch (position) {
				case 0:
					selectedStars = 5;
					break;

				case 1:
					selectedStars = 4;
					break;

				case 2:
					selectedStars = 3;
					break;

				case 3:
					selectedStars = 2;
					break;

				case 4:
					selectedStars = 1;
					break;

				case 5:
					selectedStars = 0;
					break;
			}

			// Stores the stars, then rebuilds both lists and the average image so the new value
			// shows when the view slides back to page 1.
			editedReview.setSingleRatings(selectedReviewCategory, selectedRating.getName(),
					selectedStars);
			inflateReviewDisabilityRatingsList(editedReview);
			inflateSingleReviewInnerCategory(selectedReviewCategory);

			setAverage();
			switchView(SLIDE_LEFT, 2);

			// The delay lets the slide back finish before focus moves to the edited row, so
			// accessibility services announce it. `getChildAt` counts visible rows only, which is
			// why `row` can be null.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					ListView lv = (ListView) findViewById(R.id.category_inner_list);
					View row = lv.getChildAt(selectedInnerCategory);
					if (row != null) {
						row.requestFocus();
						row.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			}, 500);
		}
	};

	/**
	 * Posts the review XML; params[0] is the endpoint URL and params[1] the XML body.
	 */
	public class PostReviewTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Any exception leaves this default, which onPostExecute reads as error 503.
			String s = "Error = 503";
			try {
				s = post(params[0], params[1]);
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		protected void onPostExecute(String strResponse) {
			// A null result comes from post when the server gave an error status other than 503;
			// code 0 falls to handleError's default message.
			if (strResponse == null || strResponse.length() < 5) {
				handleError(0);
			} else if (strResponse.substring(0, 5).matches(getString(R.string.error))) {
				handleError(Integer.parseInt(strResponse.substring(8)));
			} else {
				speakOut("Review posted succesfully");
				Toast.makeText(AddEditReviewActivity.this, "Review posted succesfully.",
						Toast.LENGTH_LONG).show();
				// On success MainActivity opens with the same tab extra, the business id and the
				// first six characters of the reply as revId.
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				int tab = getIntent().getExtras().getInt("tab");
				intent.putExtra("tab", tab);
				intent.putExtra("yelpId", editedReview.getExternalId());
				intent.putExtra("revId", strResponse.substring(0, 6));
				startActivity(intent);
				finish();

			}
			// Runs on every outcome, so a failed post returns to the form with sending enabled.
			if (action_send != null) {
				action_send.setEnabled(true);
			}
			findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (action_send != null) {
				action_send.setEnabled(true);
			}
		}
	}

	/**
	 * Resolves a file path for the chosen picture, preferring ImageUploadUtils.getPath and falling
	 * back to the URI's raw path. It then asks the system crop activity for a 1:1, 200x200 image
	 * returned inline; that result arrives in onActivityResult as REQ_CROP_IMG.
	 */
	public void handleActivityResult(Uri uri) {
		Uri selectedImageUri = uri;
		String filePath = null, filemanagerstring = null, selectedImagePath = null;
		if (selectedImageUri != null) {
			filemanagerstring = selectedImageUri.getPath();
			selectedImagePath = ImageUploadUtils.getPath(AddEditReviewActivity.this,
					selectedImageUri);
		}

		if (selectedImagePath != null) {
			filePath = selectedImagePath;
		} else if (filemanagerstring != null) {
			filePath = filemanagerstring;
		} else {
			// A null URI leaves every path null, so this toast shows and then the "Internal error"
			// toast below shows as well.
			Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
			Log.e("Bitmap", "Unknown path");
		}

		if (filePath != null) {
			try {
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(uri, "image/*");
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("rotate", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 200);
				cropIntent.putExtra("outputY", 200);
				cropIntent.putExtra("return-data", true);
				startActivityForResult(cropIntent, REQ_CROP_IMG);
			} catch (ActivityNotFoundException e) {
				// No crop activity available: crop the image locally
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				// Without a crop activity the full file is decoded and cropped here, giving the
				// same end state the crop result would.
				AddEditReviewActivity.bitmap1 = CameraPreview.cropBitmap(bitmap);
				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
				ImageView imageView1 = (ImageView) findViewById(R.id.iv_rev_pic_1);
				// The path tag marks that a picture exists; imageClickListener treats the tag "0"
				// as no picture.
				imageView1.setTag(uri.getPath());
				imageView1.setImageBitmap(AddEditReviewActivity.bitmap1);
				((Button) findViewById(R.id.btn_add_pic)).setText(R.string.change_image);
			}
		} else {
			Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// tts is null when onCreate stopped at a missing Review.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	private void inflateReviewDisabilityRatingsList(Review theReview) {

		ListView lv = (ListView) findViewById(R.id.lst_review_categories);

		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(2);

		// The adapter gets the enabled categories plus all four averages and maps them to rows
		// itself.
		DisabilityStarsListAddapter sr_adapter = new DisabilityStarsListAddapter(
				getApplicationContext(), R.layout.disability_stars_list_item, getCategories(),
				theReview.getAverageMobility(), theReview.getAverageSight(),
				theReview.getAverageHearing(), theReview.getAverageCognative(), true);

		lv.setAdapter(sr_adapter);

		lv.setOnItemClickListener(reviewCategoryClickListener);

		// Measure one list row to give the holder enough height for all rows
		LayoutInflater vi;
		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) vi.inflate(R.layout.disability_stars_list_item, null,
				false);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// Row height times the row count, plus one divider per row, minus one divider, since n
		// rows have n - 1 dividers. With 60px rows, 3 categories and 2px dividers: 180 + 6 - 2 =
		// 184.
		int h = (view.getMeasuredHeight() * sr_adapter.getCount())
				+ (sr_adapter.getCount() * lv.getDividerHeight());
		int height = h - lv.getDividerHeight();
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_review_categories_holder);
		ll.setMinimumHeight(height);

	}

	private void inflateStarSelect(int position, int stars) {
		// Position must be valid in inner_categories, so inflateSingleReviewInnerCategory has to
		// run first.
		selectedRating = inner_categories.get(position);
		mActionbar.setSubtitle(selectedRating.getName());
		TextView header = (TextView) findViewById(R.id.txt_star_select_header);
		header.setText(getApplicationContext().getResources().getString(
				R.string.select_the_rating_for)
				+ " \"" + selectedRating.getName() + "\" experience:");

		ListView stars_List = (ListView) findViewById(R.id.star_select_list);
		stars_List.setDivider(getResources().getDrawable(R.drawable.divider));
		stars_List.setDividerHeight(2);

		String[] starListItems = getResources().getStringArray(R.array.star_select_options);
		ArrayList<Rating> array = new ArrayList<Rating>();
		// Walks the options backwards so the list runs from the highest rating down; option i
		// becomes rating i. With six options, row 0 is rating 5 and row 5 is rating 0.
		for (int i = starListItems.length - 1; i >= 0; i--) {
			String option = starListItems[i];

			Rating item = new Rating(i, Float.valueOf(i), option);
			// Marks the row equal to the current rating; a fractional rating such as 2.5 marks no
			// row.
			item.setSelected(selectedRating.getRating() == i);
			array.add(item);
		}

		StarSelectListAdapter star_adapter = new StarSelectListAdapter(getApplicationContext(),
				R.layout.star_select_list_item, array);

		stars_List.setAdapter(star_adapter);

		stars_List.setOnItemClickListener(starSelectClickListener);

	}

	private void inflateSingleReviewInnerCategory(int category) {
		// Cleared first, so a category number outside 0 to 3 passes null on to the inner list.
		inner_categories = null;
		String[] innerCategoriesStrings;

		switch (category) {

			case 0:
				innerCategoriesStrings = getResources()
						.getStringArray(
								R.array.mobility_categories);
				inner_categories = editedReview.getMobilityRatings(innerCategoriesStrings);
				break;

			case 1:
				innerCategoriesStrings = getResources().getStringArray(
						R.array.sight_categories);
				inner_categories = editedReview.getSightRatings(innerCategoriesStrings);
				break;

			case 2:
				innerCategoriesStrings = getResources().getStringArray(
						R.array.hearing_categories);
				inner_categories = editedReview.getHearingRatings(innerCategoriesStrings);
				break;

			case 3:
				innerCategoriesStrings = getResources().getStringArray(
						R.array.cognative_categories);
				inner_categories = editedReview.getCognativeRatings(innerCategoriesStrings);
				break;
		}

		inflateDisabilityCategoryInnerList(category, editedReview, inner_categories);

	}

	private void inflateDisabilityCategoryInnerList(int category,
			final Review selectedReview, ArrayList<Rating> d_inner_categories) {

		String[] categories = getResources().getStringArray(
				R.array.disability_categories);

		// Indexes the full category array by category number, not by list position.
		mActionbar.setSubtitle(categories[category]);

		ListView d_inner_List = (ListView) findViewById(R.id.category_inner_list);

		d_inner_List.setDivider(getResources().getDrawable(R.drawable.divider));
		d_inner_List.setDividerHeight(2);

		EditableCategoryInnerListAdapter d_inner_adapter = new EditableCategoryInnerListAdapter(
				getApplicationContext(), R.layout.disability_inner_stars_list_item,
				d_inner_categories, true);

		d_inner_List.setAdapter(d_inner_adapter);
		d_inner_List.setOnItemClickListener(reviewCategoryInnerClickListener);

		// Stars picked inside an inner row update the review directly, without the star page; the
		// top list and the average are refreshed to match.
		d_inner_adapter
				.setOnStarSelectListener(new EditableCategoryInnerListAdapter.OnStarSelectListener() {
					@Override
					public void onStarSelected(Rating edited) {
						editedReview.setSingleRatings(selectedReviewCategory, edited.getName(),
								edited.getRating().intValue());
						inflateReviewDisabilityRatingsList(selectedReview);
						setAverage();
					}
				});
		Log.w("", "");
	}

	private void getUserImage() throws MalformedURLException {
		final String imageUrl;

		// The rounded placeholder shows at once, and the download below replaces it only if it
		// succeeds.
		Bitmap placeholder = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				R.drawable.anonymus);

		try {

			Bitmap img = Utils.getRoundedCornerBitmap(placeholder);
			userImg.setImageBitmap(img);

		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		imageUrl = preferences.getString("uprofilepic", "");
		// The preference defaults to an empty string when no profile picture was stored.
		editedReview.setUserImageUrl(imageUrl);
		int utype = preferences.getInt("utype", User.USER_NONE);

		// user type 2 is a Facebook login
		if (utype == User.USER_FB) {

			// This callback overrides SessionStatusCallback.call, so opening the session here
			// stores the token and reloads the picture but never submits.
			token = AbleRoadApplication.openFbSession(this, new SessionStatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {

					if (session.isOpened()) {
						token = session.getAccessToken();

						if (userImg != null) {
							GetUserImageOperation getUserImageOperation = new GetUserImageOperation();
							getUserImageOperation.setView(userImg);
							getUserImageOperation.execute(new String[] { imageUrl });
						}
					} else if (exception != null) {
						findViewById(R.id.btn_submit).setEnabled(true);
						findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
					}
				}
			});
		}

		// This download runs for every user type; for Facebook users the callback above may start
		// a second one.
		GetUserImageOperation getUserImageOperation = new GetUserImageOperation();
		getUserImageOperation.setView(userImg);
		getUserImageOperation.execute(new String[] { imageUrl });

	}

	@SuppressWarnings("unused")
	private class GetUserImageOperation extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap img = null;
			try {
				URL url = new URL(params[0]);
				InputStream stream = url.openConnection().getInputStream();
				Bitmap picture = BitmapFactory.decodeStream(stream);
				img = Utils.getRoundedCornerBitmap(picture);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return img;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// setView must be called before execute, because a non-null result is drawn into
			// imageView.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		public void setView(ImageView imv) {
			imageView = imv;
		}
	}

	/**
	 * True when at least one activity handles the action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();// get the package
																			// manager
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);// activities that can handle the intent
		return list.size() > 0;
	}

	private void getToken() {
		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String uname = shared.getString("uname", "");
		int utype = shared.getInt("utype", User.USER_NONE);
		// matches("") is true only for an empty string, meaning no stored user name.
		if (uname.matches("")) {
			showAlert("Login Error", "Please login again");

			if (action_send != null) {
				action_send.setEnabled(true);
			}
			findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
		} else {

			if (utype == User.USER_FB) {
				openFbSession();
			} else {
				// Non-Facebook users post with the token stored in preferences, or an empty string
				// if none.
				token = shared.getString("token", "");
				submit(editedReview);
			}
		}
	}

	private void openFbSession() {
		// No active session: the form is shown again and nothing is posted. An open session
		// submits at once. A session neither open nor closed is opened for read, and a closed one
		// is reopened with the login UI allowed; in both cases statusCallback submits once it
		// opens.
		Session session = Session.getActiveSession();
		if (session == null) {
			try {
				findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}

			try {
				findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
			} catch (Exception e) {
			}
		} else if (session.isOpened()) {
			token = session.getAccessToken();
			submit(editedReview);
		} else if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {

			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * Used for sends: submits as soon as the session is open; on a failure it shows the form again
	 * and enables btn_submit.
	 */
	protected class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				token = session.getAccessToken();

				submit(editedReview);
			} else if (exception != null) {
				findViewById(R.id.btn_submit).setEnabled(true);
				findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
			}
		}
	}

	private void submit(Review editedReview) {

		String ratings = getRatings(editedReview);
		String reviewText = et_review.getText().toString();

		// getRatings skips zero ratings, so a review with no text and all ratings at 0 stops here.
		if (ratings.length() == 0 && reviewText.length() == 0) {
			showAlert("Empty Review", "A valid review must contain review text or ratings");
			if (action_send != null) {
				action_send.setEnabled(true);
			}
			findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);

			findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
		} else {
			// The picture is uploaded first; PostImagesTask's onPostExecute starts the review
			// post. Params are the external id, our id and the reviewer id.
			PostImagesTask postImgTask = new PostImagesTask();
			String[] params = { editedReview.getExternalId(), editedReview.getOurId(),
					editedReview.getReviewerId() };
			postImgTask.execute(params);

		}
	}

	public class PostImagesTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.w("PostImagesTask", "onPreExecute finnished");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "Error = 201";
			try {
				// With no picture the result is "Success", and the review post follows directly.
				result = "Success";

				if (bitmap1 != null) {
					result = ImageUploadUtils.postImage(bitmap1, params[0], params[1], params[2]);
				}

			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String strResponse) {
			// A missing or short reply is reported as the image-upload error 201.
			if (strResponse == null || strResponse.length() < 5) {
				handleError(201);
			} else if (strResponse.substring(0, 5).matches(getString(R.string.error))) {
				try {
					// A non-numeric code after "Error = " is also reported as 201.
					handleError(Integer.parseInt(strResponse.substring(8)));
				} catch (Exception e) {
					handleError(201);
				}

				if (action_send != null) {
					action_send.setEnabled(true);
				}
				findViewById(R.id.sv_add_edit).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_add_edit_pb_holder).setVisibility(View.GONE);
			} else {
				// Editing and writing use different endpoints on the same server.
				String url = isEditMode ? "https://reviews.example/Friendly/erev"
						: "https://reviews.example/Friendly/wrev";
				String xml = createReviewXml(editedReview);

				PostReviewTask postRevTask = new PostReviewTask();
				String[] params2 = { url, xml };
				postRevTask.execute(params2);
			}

			// Restores the picture view and hides its progress bar on every outcome.
			try {
				findViewById(R.id.iv_rev_pic_1).setVisibility(View.VISIBLE);
				findViewById(R.id.pb_rev_pic_1).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Sends the XML as a UTF-8 POST body. BasicResponseHandler returns the body for a success
	 * status and throws HttpResponseException otherwise; 503 and I/O failures become "Error =
	 * 503", and any other error status leaves null.
	 */
	private String post(String urlPath, String xml) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlPath);
			httppost.addHeader("Accept", "text/xml");
			httppost.addHeader("Content-Type", "application/xml");

			StringEntity entity;

			entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("application/xml");
			httppost.setEntity(entity);
			HttpResponse response = httpClient.execute(httppost);
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			String result = null;
			if (response != null) {
				try {
					result = responseHandler.handleResponse(response);
				} catch (HttpResponseException e) {
					e.printStackTrace();
					if (e.getStatusCode() == 503) {
						result = "Error = 503";
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = "Error = 503";
				}
			}

			Log.e("WCFTEST", "WCFTEST ********** Response" + result);
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return "Error = 503";
		}
	}

	private String createReviewXml(Review theReview) {

		// The first eleven %s slots take complete elements built inline, and the rest take values
		// placed inside fixed tags. Rating is always 0 and provider always "Yelp", and every value
		// goes through xmlText.
		String requestXML = String
				.format("<review>%s%s%s%s%s%s%s%s%s%s%s<address1>%s</address1>"
						+ "<city>%s</city><usState>%s</usState><zipcode>%s</zipcode>"
						+ "<country>%s</country><phone>%s</phone><neighborhood>%s</neighborhood>"
						+ "<externalURL>%s</externalURL><category>%s</category><latitude>%s"
						+ "</latitude><longitude>%s</longitude><ourID>%s</ourID><rating>%s</rating>"
						+ "<provider>%s</provider><reviewtext>%s</reviewtext><attrs>%s</attrs>"
						+ "<clientID>%s</clientID><referer>%s</referer></review>",

						"<versionID>2</versionID>",

						"<reviewerID>" + xmlText(theReview.getReviewerId()) + "</reviewerID>",

						"<firstname>" + xmlText(theReview.getUserFirstName()) + "</firstname>",

						"<secondname>" + xmlText(theReview.getUserLastName()) + "</secondname>",

						"<username>" + xmlText(theReview.getReviewerName()) + "</username>",

						"<token>" + xmlText(token) + "</token>",

						"<photoURL>"
								+ xmlText(theReview.getUserImageUrl() != null ? theReview.getUserImageUrl()
										: "https://reviews.example/images/nouser.jpg") + "</photoURL>",

						"<gender>0</gender>",

						"<externalID>" + xmlText(theReview.getExternalId()) + "</externalID>",

						"<newexternalID>" + xmlText(theReview.getExternalId()) + "</newexternalID>",

						"<businessname>" + xmlText(theReview.getBusinessName()) + "</businessname>",

						xmlText(theReview.getDisplay_address()),
						xmlText(theReview.getCity()),
						xmlText(theReview.getUsState()),
						xmlText(theReview.getZipcode()),
						xmlText(theReview.getCountryCode()),
						xmlText(theReview.getPhone()),
						xmlText(theReview.getNeighborhood()),
						xmlText(theReview.getExternalURL()),
						xmlText(theReview.getCategories()),
						xmlText(theReview.getLat()),
						xmlText(theReview.getLng()),
						xmlText(theReview.getOurId()),
						0,
						"Yelp",
						xmlText(et_review.getText()),
						xmlText(getRatings(theReview)),
						xmlText(Installation.id(getApplicationContext())),
						"android_client-v0-m1-t0");

		// Replaces each apostrophe in the finished XML with the R.string._symbol1 string.
		return requestXML.replaceAll("'",
				getString(R.string._symbol1));
	}

	/**
	 * String.valueOf turns null into "null". The ampersand is replaced first so the entities added
	 * for < and > are not escaped twice: "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String xmlText(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	protected void handleError(int errorCode) {
		String alertTitle = getString(R.string.error_h_add_edit_review_error);
		String alertBody;
		// Codes not listed, including 0 from a null post result, keep the review-error title and
		// use the internal-error body.
		switch (errorCode) {

			case 201:
				alertTitle = getString(R.string.error_h_image_upload_error_);
				alertBody = getString(R.string.error_there_seems_to_be_a_problem_uploading_);
				break;
			case 503:
				alertTitle = getString(R.string.error_h_add_edit_review_error);
				alertBody = getString(R.string.error_there_seems_to_be_a_problem_connecting_to_the_server);
				break;
			case 1000:
			case 1001:
			case 1004:
			case 1019:
				alertTitle = getString(R.string.error_h_add_edit_review_error);
				alertBody = getString(R.string.error_there_seems_to_be_a_problem_posting_);
				break;
			case 1002:
			case 1006:
				alertTitle = getString(R.string.error_invalid_token);
				alertBody = getString(R.string.error_please_try_to_log_in_again);
				break;
			case 1005:
			case 1013:
			case 1016:
			case 1017:
				alertTitle = getString(R.string.ableroad_user_not_found);
				alertBody = getString(R.string.error_user_was_not_found);
				break;
			case 1012:
			case 1015:
				alertTitle = getString(R.string.error_facebook_user_is_blocked_);
				alertBody = getString(R.string.error_facebook_user_is_blocked_please_do_not_hesitate_to_contact_us_at_support_ableroad_com);
				break;
			case 1014:
			case 1018:
				alertTitle = getString(R.string.error_h_ableroad_user_blocked);
				alertBody = getString(R.string.error_ableroad_user_blocked);
				break;
			default:
				alertBody = getString(R.string.error_internal_error_please_try_again_later_);
				break;
		}
		showAlert(alertTitle, alertBody);
	}

	private void setAverage() {
		ImageView stars = (ImageView) findViewById(R.id.img_average_stars);
		stars.setContentDescription(editedReview.getAverageAll() + "stars");
		// The cast applies before the multiplication, so the average is cut to whole stars first:
		// 3.7 gives 3, then 30 and "drawable/ar_star30". getIdentifier returns 0 if no such
		// drawable exists.
		String imgUri = "drawable/ar_star" + (int) editedReview.getAverageAll() * 10;
		int imageResource = getApplicationContext().getResources().getIdentifier(imgUri,
				null, getApplicationContext().getPackageName());
		stars.setImageResource(imageResource);
	}

	/**
	 * Numbers 0 to 3 match positions in disability_categories; only categories switched on in
	 * SettingsHelper are added.
	 */
	private ArrayList<Category> getCategories() {
		String[] categories = getResources()
				.getStringArray(R.array.disability_categories);

		d_categories = new ArrayList<Category>();

		if (SettingsHelper.getMobility(getApplicationContext())) {
			Category cat = new Category(0, categories[0], "", 0);
			d_categories.add(cat);
		}

		if (SettingsHelper.getSight(getApplicationContext())) {
			Category cat = new Category(1, categories[1], "", 0);
			d_categories.add(cat);
		}

		if (SettingsHelper.getHearing(getApplicationContext())) {
			Category cat = new Category(2, categories[2], "", 0);
			d_categories.add(cat);
		}

		if (SettingsHelper.getCognitive(getApplicationContext())) {
			Category cat = new Category(3, categories[3], "", 0);
			d_categories.add(cat);
		}

		return d_categories;
	}

	/**
	 * Builds "name:stars" pairs in mobility, sight, hearing, cognitive order, skipping zero
	 * ratings. Each pair is prefixed with a comma and the leading comma is dropped at the end: A
	 * at 4 and B at 2 give ",A:4,B:2", then "A:4,B:2". With no ratings the result is empty.
	 */
	private String getRatings(Review theReview) {

		String result = "";

		{
			Iterator<Rating> iterator = theReview.getMobilityRatings(getResources()
					.getStringArray(R.array.mobility_categories)).iterator();
			while (iterator.hasNext()) {
				Rating item = iterator.next();
				if (item.getRating() != 0) {
					result = String.format("%s,%s:%s", result, item.getName(),
							item.getRating().intValue());
				}
			}
		}
		{
			Iterator<Rating> iterator = theReview.getSightRatings(getResources().getStringArray(
					R.array.sight_categories)).iterator();
			while (iterator.hasNext()) {
				Rating item = iterator.next();
				if (item.getRating() != 0) {
					result = String.format("%s,%s:%s", result, item.getName(),
							item.getRating().intValue());
				}
			}
		}
		{
			Iterator<Rating> iterator = theReview.getHearingRatings(getResources()
					.getStringArray(R.array.hearing_categories)).iterator();
			while (iterator.hasNext()) {
				Rating item = iterator.next();
				if (item.getRating() != 0) {
					result = String.format("%s,%s:%s", result, item.getName(),
							item.getRating().intValue());
				}
			}
		}
		{
			Iterator<Rating> iterator = theReview.getCognativeRatings(getResources()
					.getStringArray(R.array.cognative_categories)).iterator();
			while (iterator.hasNext()) {
				Rating item = iterator.next();
				if (item.getRating() != 0) {
					result = String.format("%s,%s:%s", result, item.getName(),
							item.getRating().intValue());
				}
			}
		}

		return result.length() > 0 ? result.substring(1) : "";
	}

	protected void switchView(int direction, int position) {
		// Callers pass the page they expect to be on, and a call whose position does not match
		// pager does not slide.
		if (position == pager) {
			if (direction == SLIDE_LEFT) {
				flipper.setInAnimation(slider.inFromLeftAnimation());
				flipper.setOutAnimation(slider.outToRightAnimation());
				flipper.showPrevious();
				pager--;
			} else if (direction == SLIDE_RIGHT) {
				flipper.setInAnimation(slider.inFromRightAnimation());
				flipper.setOutAnimation(slider.outToLeftAnimation());
				flipper.showNext();
				pager++;
			}
		}
		// Resets the subtitle for any call with position 0, whichever way it slides.
		switch (position) {
			case 0:

				String subTitle = editedReview.getReviewerName()
						+ " " + getResources().getString(R.string.single_review_rating_for)
						+ " " + editedReview.getBusinessName();
				mActionbar.setSubtitle(subTitle);
				break;
		}
	}

	/**
	 * Both overloads show a one-button alert whose OK only dismisses it.
	 */
	protected void showAlert(int title, String body) {
		AlertDialog alertDialog = new AlertDialog.Builder(AddEditReviewActivity.this).create();
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.setTitle(title);
		alertDialog.setMessage(body);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	protected void showAlert(String title, String body) {
		AlertDialog alertDialog = new AlertDialog.Builder(AddEditReviewActivity.this).create();
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.setTitle(title);
		alertDialog.setMessage(body);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	@SuppressWarnings("unused")
	protected void showDiscardAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(AddEditReviewActivity.this).create();
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.setTitle("Changes not saved");
		alertDialog.setMessage("Are you sure you want to leave without saving your changes?");

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AddEditReviewActivity.this.finish();
					}
				});
		alertDialog.show();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// A failed engine or a missing US English voice is only logged.
			int result = tts.setLanguage(Locale.US);

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}

		} else {
			Log.e("TTS", "Initilization Failed!");
		}
	}

	protected void speakOut(String textToSpeak) {
		// Speaks only when an accessibility service is on; QUEUE_FLUSH drops anything still
		// queued.
		AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		if (isAccessibilityEnabled) {
			tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	private View.OnClickListener addImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openImageIntent();
		}
	};

	private void openImageIntent() {

		// Determine Uri of camera image to save.
		Calendar rightNow = Calendar.getInstance();
		long ms = rightNow.getTimeInMillis();
		// A timestamped file such as TMP_IMG_<millis>.jpg under an AbleRoad folder on external
		// storage. It is stored in outputFileUri before the chooser opens so a camera app can
		// write to it.
		File root = new File(Environment.getExternalStorageDirectory() + File.separator
				+ "AbleRoad" + File.separator);
		root.mkdirs();
		String fname = JPEG_FILE_PREFIX + ms + JPEG_FILE_SUFFIX;
		outputFileUri = Uri.fromFile(new File(root, fname));

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// One explicit intent per camera app, each with the output file, so each appears as its
		// own choice next to the gallery.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent
				.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

		startActivityForResult(chooserIntent, REQ_SELECT_IMG);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			// Lets the Facebook session see login results first. With no active session the call
			// throws and the catch ignores it.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (resultCode == RESULT_OK) {

			if (requestCode == REQ_SELECT_IMG) {

				// No result intent, or a capture or "inline-data" action, means a camera wrote to
				// outputFileUri; otherwise the picked content URI replaces it.
				final boolean isCamera;
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals("inline-data");
					}
				}

				if (!isCamera) {
					outputFileUri = data == null ? null : data.getData();
				}

				try {
					handleActivityResult(outputFileUri);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG)
							.show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}

			} else if (requestCode == REQ_CROP_IMG) {
				// The crop activity returns the bitmap inline under "data" because the request set
				// return-data.
				Bundle extras = data.getExtras();

				if (extras != null) {
					bitmap1 = extras.getParcelable("data");
					ImageView imageView1 = (ImageView) findViewById(R.id.iv_rev_pic_1);
					// The tag comes from outputFileUri, which still holds the picked or captured
					// image's URI.
					imageView1.setTag(outputFileUri.getPath());
					imageView1.setImageBitmap(bitmap1);
					((Button) findViewById(R.id.btn_add_pic)).setText(R.string.change_image);
				}
				Log.w(TAG, "res");
			}
		}

	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		boolean deleteEnabled = true;

		@Override
		public void onClick(View v) {
			// A tag of "0" means no picture; any other tag opens a preview where the picture can
			// be deleted.
			if (!((String) v.getTag()).equals("0")) {
				ImageUploadUtils.showImagePreview(v, AddEditReviewActivity.this, deleteEnabled);
			}
		}
	};

}
