/*
 * Runs a three-page review flow in a pager that cannot be swiped: take a picture, write the review
 * with its ratings, then rate the inner categories. The fragments call back into the activity
 * through the callbacks interface to move pages, store ratings and submit. Submitting runs two
 * background tasks in a chain: the image upload runs first, and only a result without the error
 * prefix builds the review XML and posts it. The isUiEnabled flag is shared with the write
 * fragment and blocks back navigation while a post runs. Speech output plays only when
 * accessibility is on.
 */
package com.synerel.ableroad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.synerel.ableroad.classes.AlertHelper;
import com.synerel.ableroad.classes.InstantReviewFragmentCallbacks;
import com.synerel.ableroad.classes.NoSwipeViewPager;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.fragments.InstantCategoriesFragment;
import com.synerel.ableroad.fragments.InstantTakePictureFragment;
import com.synerel.ableroad.fragments.InstantWriteFragment;
import com.synerel.ableroad.utils.ImageUploadUtils;
import com.synerel.ableroad.utils.Installation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class InstantReviewActivity extends ActionBarActivity implements InstantReviewFragmentCallbacks, TextToSpeech.OnInitListener {
	
	/**
	 * Request code that the settings menu item passes to startActivityForResult.
	 */
	public final static int REQ_SETTINGS_CHANGE = 22;
	private final static String TAG = "InstantReviewActivity";
	InstantTakePictureFragment firstFragment;
	InstantWriteFragment secondFrag;
	SectionsPagerAdapter mSectionsPagerAdapter;
	NoSwipeViewPager mViewPager;
	protected int pager=0;
	/**
	 * Built when the field is initialised, unlike the other two pages, which onCreate builds from
	 * the review.
	 */
	InstantCategoriesFragment thirdFrag= InstantCategoriesFragment.newInstance();
	/**
	 * Review being written; it comes from the "Review" extra, rating callbacks and submit change
	 * it, and createReviewXml turns it into XML.
	 */
	private Review mSelectedReview;
	/**
	 * Category picked last; onInnerCategoryStarSelected uses it as the key when it stores star
	 * ratings.
	 */
	private int mCategory;
	/**
	 * Set by submit and written into the token element of the review XML.
	 */
	private String mToken;
	private TextToSpeech tts;
	/**
	 * An empty path means no picture was taken, so PostImagesTask skips the upload and reports
	 * success.
	 */
	private String imagePath="";
	/**
	 * While false, both Back and Up are ignored, so the user cannot leave the page during a post.
	 */
	private boolean isUiEnabled = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instant_review);
		mSelectedReview = (Review) getIntent().getSerializableExtra(
				"Review");
		// Without a review extra, only an alert is shown, and the pager, fragments and TTS stay
		// unset.
		if (mSelectedReview == null)
			AbleRoadApplication
					.showAlert(this, R.string.error, R.string.unknown_error);
		else {
			firstFragment = InstantTakePictureFragment.newInstance(mSelectedReview.getBusinessName());
			 secondFrag =(InstantWriteFragment) InstantWriteFragment.newInstance(mSelectedReview);
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager());
			mViewPager = (NoSwipeViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			// The engine starts asynchronously, and onInit receives the result later.
			tts= new TextToSpeech(getApplicationContext(), this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setIcon(R.drawable.logo_small);
			getSupportActionBar().setTitle("");
			getSupportActionBar().setSubtitle(mSelectedReview.getBusinessName());
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.instant_review, menu);
		return true;
	}
	
	/**
	 * Maps the current pager index to its fragment so that fragment announces its own title.
	 */
	private void announceTitleForAccessibility(){
		switch(mViewPager.getCurrentItem()){
		case 0:firstFragment.announceForAccessibility();break;
		case 1: secondFrag.announceForAccessibility();break;
		case 2:thirdFrag.announceForAccessibility();break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled =true;

		int id = item.getItemId();
		switch (item.getItemId()) {
		case android.R.id.home:
			// While a post runs, Up is returned as not handled instead of navigating.
			if(isUiEnabled)
			doBack();
			else
				handled = false;
			break;
		case R.id.action_settings:
			final Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, REQ_SETTINGS_CHANGE);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onBackPressed() {
    // Back presses are dropped while the UI is disabled.
    if(isUiEnabled)
		doBack();
    else
   	 return;
	}

	/**
	 * Finishes the activity on the first page; on any other page it steps back one page and
	 * announces the new page.
	 */
	private void doBack() {
		if (mViewPager.getCurrentItem() <= 0) {
			finish();
		}else {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			announceTitleForAccessibility();
		}
	}

	/**
	 * Keeps the last review whose reviewer id fully matches the stored uid. String.matches treats
	 * uid as a regex, and empty or null ids are skipped. When nothing matches, a new Review is
	 * built from the item, and the result also replaces mSelectedReview.
	 */
	private Review checkIfEditMode(ResultItem resultSelectedItem) {
		ArrayList<Review> reviews = resultSelectedItem.getARReviews();
		mSelectedReview = null;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String uid = sp.getString("uid", "");
		for (Review review : reviews) {
			String reviewUserid = review.getReviewerId();
			if (reviewUserid != null && !reviewUserid.matches("")
					&& reviewUserid.matches(uid))
				mSelectedReview = review;
		}
		if (mSelectedReview == null) {
			mSelectedReview = new Review(resultSelectedItem);
		}
		return mSelectedReview;
	}
	
	
	/**
	 * Speaks only when the accessibility manager reports itself enabled; QUEUE_FLUSH drops any
	 * speech still queued.
	 */
	protected void speakOut(String text) {
		AccessibilityManager am = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE); 
		boolean isAccessibilityEnabled = am.isEnabled(); 
		if(isAccessibilityEnabled){
			Log.w("Speak out", text);
		tts.speak(text,TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Shutdown TTS
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Returns the activity's ready-made fragment instances instead of creating new ones, and the
	 * page count is fixed at three.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment retval = null;
			switch (position) {
			case 0:
				retval=  firstFragment;
				break;
			case 1:
				retval = secondFrag;
				break;
			case 2:  retval = thirdFrag;break;
			}
			return retval;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 2 takes its title from a string resource, upper-cased in the default
			// locale; the other positions use fixed strings.
			Locale l = Locale.getDefault();
			String title = null;
			switch (position) {
			case 0:
				title = "Choose A Business";
				break;
			case 1:
				title = "Take A Picture";
				break;
			case 2:
				title = getString(R.string.title_section3).toUpperCase(l);
				break;
			case 3:
				title = "Select Inner Category";
				break;
			}
			return title;
		}
	}
	
	@Override
	public void onNextPage() {
		// Moves forward one page with a smooth scroll, then announces the new page.
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		announceTitleForAccessibility();
	Log.w("Accessibility", "next page");
	}
	
	@Override
	public void onSelectCategory(int cat) {
		// The category is stored before thirdFrag receives it, because later star ratings are
		// filed under mCategory.
		mCategory = cat;
		
		thirdFrag.setCat(mSelectedReview, mCategory);
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		
	}
	
	@Override
	public void onInnerCategoryStarSelected(Rating edited) {
		// intValue truncates the star value, so 3.7 is stored as 3; the write fragment's ratings
		// list is then rebuilt from the review.
		mSelectedReview.setSingleRatings(mCategory,edited.getName(), edited.getRating().intValue());
		secondFrag.inflateReviewDisabilityRatingsList(mSelectedReview);
	}

	/**
	 * Builds the request body by string formatting. Every text value goes through escapeXml.
	 * Gender and rating are fixed at 0, the provider is fixed, the external id fills both
	 * externalID and newexternalID, and a default photo URL is used when the user has no profile
	 * picture.
	 */
	private String createReviewXml(Review theReview) {
		String versionid = "<versionID>2</versionID>";
		String reviewerid = "<reviewerID>" + escapeXml(theReview.getReviewerId())
				+ "</reviewerID>";
		String firstname = "<firstname>" + escapeXml(theReview.getUserFirstName())
				+ "</firstname>";
		String secondname = "<secondname>" + escapeXml(theReview.getUserLastName())
				+ "</secondname>";
		String username = "<username>" + escapeXml(theReview.getReviewerName())
				+ "</username>";
		String token = "<token>" + escapeXml(mToken) + "</token>";
		User user = new User(getApplicationContext());
		String photoURL = "<photoURL>"
				+ escapeXml(user.getProfilePicture() != null ? user.getProfilePicture()
						: "https://reviews.example/images/nouser.jpg")
				+ "</photoURL>";
		String usergender = "<gender>" + 0 + "</gender>";
		String externalid = "<externalID>" + escapeXml(theReview.getExternalId())
				+ "</externalID>";
		String newexternalid = "<newexternalID>" + escapeXml(theReview.getExternalId())
				+ "</newexternalID>";
		String businessname = "<businessname>" + escapeXml(theReview.getBusinessName())
				+ "</businessname>";
		String address1 = escapeXml(theReview.getDisplay_address());
		String city = escapeXml(theReview.getCity());
		String state = escapeXml(theReview.getUsState());
		String zipcode = escapeXml(theReview.getZipcode());
		String country = escapeXml(theReview.getCountryCode());
		String phone = escapeXml(theReview.getPhone());
		String neighborhood = escapeXml(theReview.getNeighborhood());
		String externalURL = escapeXml(theReview.getExternalURL());
		String category = escapeXml(theReview.getCategories());
		String latitude = escapeXml(theReview.getLat());
		String longitude = escapeXml(theReview.getLng());
		String ourID = escapeXml(theReview.getOurId());
		Integer rating = 0;
		String provider = "Yelp-Instant";
		String note = escapeXml(theReview.getReviewText());
		String attrs = escapeXml(getRatings(theReview));
		String clientID = escapeXml(Installation.id(getApplicationContext()));
		String referer = "android_client-v0-m1-t0";
		String xml = String
				.format("<review>%s%s%s%s%s%s%s%s%s%s%s<address1>%s</address1><city>%s</city><usState>%s</usState><zipcode>%s</zipcode><country>%s</country><phone>%s</phone><neighborhood>%s</neighborhood><externalURL>%s</externalURL><category>%s</category><latitude>%s</latitude><longitude>%s</longitude><ourID>%s</ourID><rating>%s</rating><provider>%s</provider><reviewtext>%s</reviewtext><attrs>%s</attrs><clientID>%s</clientID><referer>%s</referer></review>",
						versionid, reviewerid,
						firstname, secondname, username, token, photoURL,
						usergender, externalid, newexternalid, businessname,
						address1, city, state, zipcode, country, phone,
						neighborhood, externalURL, category, latitude,
						longitude, ourID, rating, provider, note, attrs,
						clientID, referer);
		// After formatting, every apostrophe is replaced with the _symbol1 string resource,
		// including any inside the escaped values.
		xml = xml.replaceAll("'", getString(R.string._symbol1));
		return xml;
	}

	/**
	 * A null value becomes the literal text "null". Ampersands are replaced first so the entities
	 * added next are not escaped twice, for example "A&B<C" becomes "A&amp;B&lt;C". Quotes are
	 * left as they are.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return "null";
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}
	
	@Override
	public void submit(String token) {

		// The UI is locked before any work starts, and the task callbacks unlock it again.
		disableUI();
		mToken=token;
		// The place may have been picked before logging in, so the review is posted as the user now stored.
		User user = new User(getApplicationContext());
		mSelectedReview.setReviewerId(user.getUid());
		mSelectedReview.setReviewerName(user.getUserName());
		mSelectedReview.setUserFirstName(user.getFirstName());
		mSelectedReview.setUserLastName(user.getLastName());
		speakOut("Posting review");
		PostImagesTask postImgTask = new PostImagesTask();
		// The parameters are, in order, the picture path, external id, our id and reviewer id;
		// PostImagesTask sends the review only after this step.
		String[] postImgparams = {imagePath,mSelectedReview.getExternalId(),mSelectedReview.getOurId(),mSelectedReview.getReviewerId()};
		postImgTask.execute(postImgparams);
	}
	
	private void disableUI()
	{
		isUiEnabled = false;
		// Copies the flag into the write fragment so it can ignore input too.
		this.secondFrag.isUiEnabled = isUiEnabled;

	}
	
	private void enableUI()
	{
		isUiEnabled = true;
		// Unlocking also re-enables the write fragment's list, which disableUI does not touch.
		this.secondFrag.getListView().setEnabled(true);
		this.secondFrag.isUiEnabled = isUiEnabled;

	}

	@Override
	public void onPictureCaptured(String filepath,Bitmap bitmap) {

		// The path is kept for the upload in submit, while the bitmap goes to the write fragment
		// to display.
		imagePath = filepath;
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		secondFrag.setImage(bitmap);
		secondFrag.announceForAccessibility();
	}

	/**
	 * params[0] is the endpoint URL and params[1] the review XML; any exception thrown by post is
	 * reported as "Error = 503".
	 */
	public class PostReviewTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String retval = "Error = 503";
			try {
				retval = post(params[0], params[1]);
			} catch (Exception e) {

			}
			return retval;

		}

		@Override
		protected void onPostExecute(String strResponse) {

			// A reply that is null or shorter than five characters is reported as error 0. When
			// its first five characters match the error string resource, the text from index 8 is
			// parsed as the code, so "Error = 503" yields 503.
			if (strResponse == null || strResponse.length() < 5)
				AlertHelper
						.handleError(InstantReviewActivity.this, 0);
			else if (strResponse.substring(0, 5).matches(
					getString(R.string.error)))
				AlertHelper.handleError(InstantReviewActivity.this,
						Integer.parseInt(strResponse.substring(8)));
			else {
				speakOut("Review posted succesfully");
				Toast.makeText(InstantReviewActivity.this,
						"Review posted succesfully.", Toast.LENGTH_LONG)
						.show();
				
				Intent in = new Intent(getApplicationContext(), MainActivity.class);
				in.putExtra("yelpId", mSelectedReview.getExternalId());
				// The first six characters of the reply are passed on as the review id.
				in.putExtra("revId", strResponse.substring(0, 6));
				startActivity(in);
				finish();
			}
			// Whatever the outcome, the progress indicator is hidden and the send button
			// re-enabled, as long as the fragment's views exist.
			if(secondFrag.progress!=null && secondFrag.btn_send!=null){
				secondFrag.progress.setVisibility(View.GONE);
				secondFrag.btn_send.setEnabled(true);
			}
            enableUI();

		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(secondFrag.progress!=null && secondFrag.btn_send!=null){
				secondFrag.progress.setVisibility(View.GONE);
				secondFrag.btn_send.setEnabled(true);
			}
			enableUI();
		}

	}

	/**
	 * Walks the mobility, sight, hearing and cognitive groups in that order and adds ",name:value"
	 * for each rating that is not zero, then strips the leading comma. For example, Ramp 4 and
	 * Loop 2 give "Ramp:4,Loop:2", and no ratings give an empty string.
	 */
	private String getRatings(Review theReview) {
		String retval = "";
		for (Rating item : theReview.getMobilityRatings(getResources()
				.getStringArray(R.array.mobility_categories)))
			if (item.getRating() != 0.0f)
				retval = String.format("%s,%s:%s", retval, item.getName(),
						item.getRating().intValue());

		for (Rating item : theReview.getSightRatings(getResources()
				.getStringArray(R.array.sight_categories)))
			if (item.getRating() != 0.0f)
				retval = String.format("%s,%s:%s", retval, item.getName(),
						item.getRating().intValue());

		for (Rating item : theReview.getHearingRatings(getResources()
				.getStringArray(R.array.hearing_categories)))
			if (item.getRating() != 0.0f)
				retval = String.format("%s,%s:%s", retval, item.getName(),
						item.getRating().intValue());

		for (Rating item : theReview.getCognativeRatings(getResources()
				.getStringArray(R.array.cognative_categories)))
			if (item.getRating() != 0.0f)
				retval = String.format("%s,%s:%s", retval, item.getName(),
						item.getRating().intValue());

		if (retval.length() > 0)
			retval = retval.substring(1);
		return retval;

	}

	/**
	 * Sends the XML as UTF-8 with XML content and accept headers. BasicResponseHandler returns the
	 * body for a success status and throws for a status of 300 or above. Only a 503 status becomes
	 * "Error = 503"; other HTTP errors leave null, which onPostExecute reports as error 0. I/O and
	 * other exceptions also give "Error = 503".
	 */
	private String post(String base, String xml) {
		String retval = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(base);
		httppost.addHeader("Accept", "text/xml");
		httppost.addHeader("Content-Type", "application/xml");
		try {
			StringEntity stEntity = new StringEntity(xml, HTTP.UTF_8);
			stEntity.setContentType("application/xml");
			httppost.setEntity(stEntity);

			HttpResponse response = httpClient.execute(httppost);

			BasicResponseHandler statusHandler = new BasicResponseHandler();

			if (response != null) {
				try {
					retval = statusHandler.handleResponse(response);
				} catch (HttpResponseException e) {
					e.printStackTrace();
					if (e.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						retval = "Error = 503";
					}
				} catch (IOException e) {
					e.printStackTrace();
					retval = "Error = 503";
				}
			}
			Log.e("WCFTEST", "WCFTEST ********** Response" + retval);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				retval = "Error = 503";

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		return retval;
	}

	/**
	 * params holds the picture path, external id, our id and reviewer id, as put together in
	 * submit.
	 */
	public class PostImagesTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.w("PostImagesTask", "onPreExecute finnished");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String retval = "Success";
			Bitmap bmp;
			try {
				// With no picture, the task returns "Success" at once and the review is still
				// posted.
				if(params[0].length()<=0)
					return retval;
				bmp = BitmapFactory.decodeFile(params[0]);
			} catch (Exception e) {
				return "Error = 201";
			}
			// A failed upload leaves the result as "Success"
			try {
				retval = ImageUploadUtils.postImage(bmp, params[1],
					 	 params[2],params [3]);
			} catch (Exception e) {

			}
			return retval;

		}

		@Override
		protected void onPostExecute(String strResponse) {

			// Null or short results, and error codes that cannot be parsed, are all reported as
			// error 201.
			if (strResponse == null || strResponse.length() < 5)
				AlertHelper.handleError(InstantReviewActivity.this, 201);
			else if(strResponse.substring(0, 5).matches(
					getString(R.string.error)))
			{
				try{
					AlertHelper.handleError(InstantReviewActivity.this,
						Integer.parseInt(strResponse.substring(8)));
                
				}
				catch(Exception ex){
					AlertHelper.handleError(InstantReviewActivity.this, 201);
				}
					
		}
			else {

				
				
				// getBoolean returns false when the extra is missing, so the write endpoint is
				// chosen unless edit mode is set.
				Boolean isEditMode =getIntent().getExtras().getBoolean("isEditMode");
				String url = isEditMode?"https://reviews.example/Friendly/erev" : "https://reviews.example/Friendly/wrev";
				String xml = createReviewXml(mSelectedReview);
				PostReviewTask reviewTask = new PostReviewTask();
				String[] postReviewParams = {url,xml};
				reviewTask.execute(postReviewParams);
			}

			// This runs for every result, including the one that has just started PostReviewTask,
			// so the flag is cleared before the review post finishes.
			if(secondFrag.progress!=null && secondFrag.btn_send!=null){
				secondFrag.progress.setVisibility(View.GONE);
				secondFrag.btn_send.setEnabled(true);
			}
             enableUI();

		}

	}

	
	@Override
	public void onInit(int status) {
		// On success the engine is set to US English; missing or unsupported language data is only
		// logged.
		if (status == TextToSpeech.SUCCESS) { 
            int result = tts.setLanguage(Locale.US); 

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { 
                    Log.e("TTS", "This Language is not supported"); 
            } 

    } else { 
            Log.e("TTS", "Initilization Failed!"); 
    } 
		
	}

	@Override
	public void readTTS(String text) {
		// The Handler is bound to the calling thread's looper and speaks the text after a delay of
		// 2000 ms.
		Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                public void run() {
            	  speakOut(text);
                }
        }, 2000);
		
	}


}
