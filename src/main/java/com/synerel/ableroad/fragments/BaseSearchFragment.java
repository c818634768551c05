/*
 * Drives a multi-page search screen built on a ViewFlipper, where the pager field tracks the
 * current page and switchView moves it one step at a time and reports each move to the host. A
 * tapped search result fills the single-result list. A tapped row in that list then fills a shared
 * holder with a web page, a category breakdown or a single review. The fields results,
 * resultSelectedItem and selectedReview carry that selection from step to step. Adding or editing
 * a review first checks the stored login, which may be a site account or a Facebook Session. It
 * then opens AddEditReviewActivity. The class also provides helpers for connectivity, sharing a
 * review image, thumbs-up likes, paging indicators and text-to-speech.
 */
package com.synerel.ableroad.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.synerel.ableroad.ARMapActivity;
import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.AmazonMapActivity;
import com.synerel.ableroad.AddEditReviewActivity;
import com.synerel.ableroad.LoginActivity;
import com.synerel.ableroad.MainActivity;
import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.DisabilityCategoryInnerListAdapter;
import com.synerel.ableroad.adapters.EntryAdapter;
import com.synerel.ableroad.adapters.ResultListAdapter;
import com.synerel.ableroad.classes.AlbumStorageDirFactory;
import com.synerel.ableroad.classes.BaseAlbumDirFactory;
import com.synerel.ableroad.classes.Category;
import com.synerel.ableroad.classes.EntryItem;
import com.synerel.ableroad.classes.FroyoAlbumDirFactory;
import com.synerel.ableroad.classes.Item;
import com.synerel.ableroad.classes.LoginHelper;
import com.synerel.ableroad.classes.MainFragmentCallbacks;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.SectionItem;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.jsonfunctions.GetJasonFromYelp;
import com.synerel.ableroad.jsonfunctions.JSONfunctions;
import com.synerel.ableroad.utils.ActivitySwitcher;
import com.synerel.ableroad.utils.Constants;
import com.synerel.ableroad.utils.SettingsHelper;
import com.synerel.ableroad.utils.SlideAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BaseSearchFragment extends Fragment implements TextToSpeech.OnInitListener {
	/**
	 * Position of the last tapped row in the result list; it indexes results.
	 */
	protected int selectedResult;

	protected final String TAG = "BaseSearchActivity";
	/**
	 * Format with two %s for ids, two empty search fields, an integer offset and a review id
	 * prefix; shareReview fills it with the external id, "", "", 0 and the first six characters of
	 * the review's own id.
	 */
	protected static final String SHARE_URL = "https://reviews-host.example/sr?webid=%s&s=%s&s1=%s&off=%d&revID=%s";
	/**
	 * Static, so every instance of this fragment class shares one value.
	 */
	protected static int selectedCategory;
	protected MainFragmentCallbacks mListener;
	protected boolean fromSearch;
	protected ArrayList<ResultItem> results;
	protected ResultItem resultSelectedItem;
	protected ArrayList<Category> d_categories;
	public  String subTitle = "";
	protected String resultsTitle;
	protected Activity activity;
	protected EditText editWhat;
	protected String fbToken;
	Menu actionMenu;
	protected GetJasonFromYelp getJsonFromYelp;

	protected AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	/**
	 * Index of the flipper page currently shown. It starts at 0, and switchView is its only writer
	 * here, always by plus or minus one.
	 */
	public int pager = 0;
	protected ViewFlipper flipper;
	protected SlideAnimation slider;

	protected AsyncTask asyncYelpRequest;
	/**
	 * Paging counter for result requests; it starts at 1, not 0.
	 */
	protected int yelpResultPager=1;

	/**
	 * Receives every Facebook session change started by loginSetup or openFbSession, so a later
	 * open reaches addEditReview.
	 */
	protected Session.StatusCallback statusCallback = new SessionStatusCallback();

	private static final String JPEG_FILE_PREFIX = "TMP_IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Request code that ties the map activity's answer back to onActivityResult.
	 */
	private static final int REQUEST_LOCATION_SELECT = 44;

	private boolean logTtsErrors=true;
	protected TextToSpeech tts;

	protected SharedPreferences preferences;
	/**
	 * Set by doLogin before it leaves for LoginActivity, so that onResume knows it is coming back
	 * from login and can replay the flip animation.
	 */
	public boolean flip;
	/**
	 * Decides in onResume which container animates back in (2 or 3), and is passed to
	 * AddEditReviewActivity.
	 */
	public int tab=0;
	/**
	 * Recomputed by checkIfEditMode; true when the current user already has a review on the
	 * selected result. switchView reports it with every page change.
	 */
	public boolean isEditMode=false;
	public Review selectedReview;
	/**
	 * Checks if the device is wifi location providers enabled 
	 */
	@SuppressLint("NewApi")
	protected boolean checkWifiLocationServices() {
		// Before the first provider is found, or when the settings string is empty or null, the
		// result stays false.
		boolean locationProviderEnabled = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			locationProviderEnabled = android.provider.Settings.Secure.isLocationProviderEnabled(activity.getContentResolver(), LocationManager.NETWORK_PROVIDER);
		}else{
			// Older platforms expose enabled providers only as a comma-joined string. For
			// "gps,network" the split yields two entries, and the second match sets true.
			String locationProvidersAllowed = android.provider.Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!TextUtils.isEmpty(locationProvidersAllowed)) {
				String[] providers = TextUtils.split(locationProvidersAllowed,",");
				for (String provider : providers) {
					if (provider.equals(LocationManager.NETWORK_PROVIDER)){
						locationProviderEnabled = true;
						break;
					}
				}
			}
		}
		return locationProviderEnabled;
	}

	/**
	 * Opens the tapped result. The list is disabled until the slide completes, so a second tap
	 * cannot start another inflate. Every branch re-enables it.
	 */
	private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final android.widget.AdapterView<?> parent, View view, int position, long id) {
			parent.setEnabled(false);
			selectedResult = position;
			if(results!=null) {
				resultSelectedItem = results.get(selectedResult);
				if(resultSelectedItem!=null) {
					// The single-result page is filled before the slide starts, so its content is
					// ready when it comes into view.
					inflateSingleResult();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs one second later. It slides only if pager equals 1 at that
							// moment, because switchView ignores other positions.
							switchView(Constants.SLIDE_RIGHT, 1);
							parent.setEnabled(true);
						}
					}, 1000);
				} else {
					parent.setEnabled(true);
				}
			} else {
				parent.setEnabled(true);	
			}
		}
	};

	/**
	 * On the first page this closes the host activity, taking it from getActivity if onAttach has
	 * not cached it. Otherwise it steps back one page.
	 */
	public void onBackPressed() {
		if(pager==0) {
			if(activity!=null) {
				activity.finish();
			} else {
				activity = getActivity();
				if(activity!=null) {
					activity.finish();
				}
			}
		} else {
			// Because switchView acts only when position equals pager, this ascending chain moves
			// back exactly one page. With pager 2: call 1 does nothing, call 2 sets pager to 1,
			// and calls 3 to 5 no longer match.
			switchView(Constants.SLIDE_LEFT, 1);
			switchView(Constants.SLIDE_LEFT, 2);
			switchView(Constants.SLIDE_LEFT, 3);
			switchView(Constants.SLIDE_LEFT, 4);
			switchView(Constants.SLIDE_LEFT, 5);
		}
	}

	@Override
	public void onDestroy() {
		// stop ends any current utterance, and shutdown releases the engine before the fragment
		// goes away.
		if(tts != null){
			tts.stop();
			tts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cached because many methods use activity before or without calling getActivity.
		this.activity = activity;
		try {
			// The host must implement MainFragmentCallbacks; any other activity makes attach fail
			// with a ClassCastException.
			mListener = (MainFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Passing pager itself always satisfies switchView's guard, so Up always slides back
			// one page when not on the first page.
			if (pager>0) {
				switchView(Constants.SLIDE_LEFT, pager);
			}
			return true;
		case R.id.action_map:
			if(results!=null){
				AbleRoadApplication.getInstance();
				// IS_PLAYSTORE picks which map activity opens. Both receive the current location,
				// title and result list, and answer with REQUEST_LOCATION_SELECT.
				Intent mapIntent=new Intent(activity, AbleRoadApplication.IS_PLAYSTORE ? ARMapActivity.class : AmazonMapActivity.class);
				mapIntent.putExtra("lat", AbleRoadApplication.getLatitude());
				mapIntent.putExtra("lng", AbleRoadApplication.getLongitude());
				mapIntent.putExtra("title", resultsTitle);
				mapIntent.putExtra("Results", results);
				startActivityForResult(mapIntent,REQUEST_LOCATION_SELECT);
			}
			return true;
		case R.id.action_add:
		case R.id.action_edit:
			// Add/edit stays disabled until one path of checkLoginStatusAndAddEdit, or the session
			// callback, re-enables it.
			mListener.enableDisableAddEdit(false);
			checkLoginStatusAndAddEdit();
			break;
		case R.id.action_share:
			if(selectedReview!=null) {
				shareReview();
			}
			break;
		default:
			break;
		}
		// Add, edit, share and unknown items also reach the superclass; Up and the map return true
		// before it.
		return super.onOptionsItemSelected(item);	
	}

	protected class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// An opened session continues straight into the add/edit screen. A session that is
			// neither opened nor failed changes nothing here.
			if (session.isOpened()) {
				addEditReview();
			} else if (exception != null) {
				Log.e(TAG, "fb error", exception);
				mListener.enableDisableAddEdit(true);
			}
		}
	}

	private class Callback extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load tapped links itself instead of handing them to
			// another app.
			return(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// if our request was successful
		if (requestCode == REQUEST_LOCATION_SELECT && resultCode ==Activity.RESULT_OK) {
			// get the data we sent back
			int resultNum = data.getIntExtra("selectedResultNum",0);
			// display result(s)
			if(results!=null){
				for(int i=0;i<results.size();i++){
					if(results.get(i).getResultNumber()==resultNum){
						ListView s_resList=(ListView)this.getView().findViewById(R.id.lst_search_results);
						// Simulates a tap on the matching row, so the selection goes through
						// resultClickListener exactly as a user tap would.
						s_resList.performItemClick(s_resList, i, i);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	/**
	 * Chooses how to authenticate before add/edit. With no stored user name it opens the login
	 * screen and re-enables the buttons. A Facebook user goes through the session. Anyone else
	 * logs in again with the stored email and password hash.
	 */
	protected void checkLoginStatusAndAddEdit(){
		User user=new User(this.getActivity());
		if(user.getUserName().length()==0){
			doLogin(2, getView());
			mListener.enableDisableAddEdit(true);
		} else if(user.getType()==User.USER_FB){
			openFbSession();
		} else {
			// This reads the preferences field. checkIfEditMode and setEditBtn assign it, and
			// inflateSingleResult runs checkIfEditMode when a result opens.
			String email = preferences.getString("email", "");
			String sha1Password = preferences.getString("sha1_password", "");
			if(email.length()>0 && sha1Password.length()>0){
				loginAndAddEdit(activity, email,sha1Password);
			} else {
				mListener.enableDisableAddEdit(true);
			}
		}
	}

	/**
	 * Sends the email (URL-encoded) and the stored hash as query parameters and waits for the
	 * reply on the calling thread. LoginHelper judges the reply, and only success continues to
	 * addEditReview. If the fetch throws, result stays null and is still handed to LoginHelper.
	 */
	private boolean loginAndAddEdit(Context context,String email,String sha1Password) {
		String url = String.format("%semail=%s&password=%s","https://reviews-host.example/Friendly/m/login?",Uri.encode(email),sha1Password);
		String result = null;
		try {
			result = JSONfunctions.getStringfromURL(activity, url);
		} catch (Exception e) {
			Log.e(TAG, "Login Failed");
			e.printStackTrace();
			mListener.enableDisableAddEdit(true);
		}
		boolean success=LoginHelper.handleResultString(activity,result);
		if(success) {
			addEditReview();
		}
		return success;
	}

	// Share
	protected boolean shareReview() {
		// Disabled while the image is written; both the success and the IOException paths
		// re-enable it.
		mListener.enableDisableAddEdit(false);
		boolean result=true;
		// The visible review container is drawn into its drawing cache and saved as the shared
		// image.
		LinearLayout container2=(LinearLayout)this.getView().findViewById(R.id.container2);
		container2.setDrawingCacheEnabled(true);
		container2.buildDrawingCache();
		Bitmap bm=container2.getDrawingCache();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("*/*");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 100 is the maximum JPEG quality; the whole image is held in memory before it is
		// written to the file.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		try {
			// The image goes to a temporary file in the album directory, or in the system temp
			// directory when getAlbumDir returns null.
			File f = createImageFile();
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
			// substring(0, 6) requires the review's own id to have at least six characters.
			String href=String.format(SHARE_URL,selectedReview.getExternalId(),"","",0,selectedReview.getOurId().substring(0, 6));
			share.putExtra(Intent.EXTRA_TEXT, href);
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(Intent.createChooser(share, "Share Review"));
			Log.e(TAG, "Share clicked");
			mListener.enableDisableAddEdit(true);
		} catch (IOException e1) {
			result=false;
			e1.printStackTrace();
			Log.e(TAG, "Sharing Error");
			mListener.enableDisableAddEdit(true);
		}
		return result;
	}

	/**
	 * Rebuilds the result list and attaches resultClickListener, so taps index into whichever list
	 * the caller has stored in results.
	 */
	protected void inflateResultList(ArrayList<ResultItem> resultList) {
		ListView s_resList=(ListView)this.getView().findViewById(R.id.lst_search_results);
		s_resList.setDivider(this.getResources().getDrawable(R.drawable.divider));
		s_resList.setDividerHeight(2);
		//do the adapter
		ResultListAdapter s_adapter=new ResultListAdapter(activity, R.layout.search_result_list_item, resultList);
		s_resList.setAdapter(s_adapter);
		s_resList.setOnItemClickListener(resultClickListener);
	}

	/**
	 * Builds the single-result page as one mixed list. It holds a header, the result summary, a
	 * hint row and a review-count header. Then come the enabled disability categories, the site's
	 * reviews, and two empty sections that pad the end.
	 */
	protected void inflateSingleResult() {
		View v = getView();
		ArrayList<Item> items= new ArrayList<Item>();
		subTitle = resultSelectedItem.getName();
		((ActionBarActivity) activity).getSupportActionBar().setSubtitle(subTitle);
		int count=resultSelectedItem.getARReviewCount();
		items.add(new SectionItem(getResources().getString(R.string.yelp_reviews),""));
		items.add(new EntryItem(resultSelectedItem,0));   
		items.add(new SectionItem("",getText(R.string.tap_to_view)+" "+resultSelectedItem.getName()));       
		// A count of 1 gets the singular "Review" suffix; 0 and 2 both get "Reviews".
		items.add(new SectionItem(getText(R.string.based_on)+" "+count+(count==1?" Review":" Reviews"),""));
		ArrayList<Category> cat_items=getDisabilityRatingsItems();
		for(int i=0;i<cat_items.size();i++){
			items.add(new EntryItem(cat_items.get(i),1,getBgType(cat_items.size(), i)));         
		}
		items.add(new SectionItem(getResources().getString(R.string.ableroad_reviews_),""));
		ArrayList<Review> revs=resultSelectedItem.getARReviews();
		for(int j=0;j<revs.size();j++){
			items.add(new EntryItem(revs.get(j),2,getBgType(revs.size(), j)));         
		}
		items.add(new SectionItem("",""));
		items.add(new SectionItem("",""));
		// Sets isEditMode before the slide, so the next onPageChange reports whether this user
		// already reviewed the result.
		checkIfEditMode(revs, getView());
		ListView lv=(ListView)v.findViewById(R.id.lv_search_result_reviews_list);
		lv.setDivider(null);
		EntryAdapter adapter=new EntryAdapter(activity, items,false);
		adapter.setCallback(thumbsUpCallback);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(singleResultListClickListener);
	}

	/**
	 * Picks a row background by position in a group. A single row gets 0, the first gets 1, the
	 * last gets 2 and any row between gets 3. For size 3 the rows get 1, 3, 2.
	 */
	private int getBgType(int size, int i) {
		int bgType=1;
		if(size==1){
			bgType=0;
		} else {
			if(i==0){
				bgType=1;
			} else{
				if(i==size-1){
					bgType=2;
				} else {
					bgType=3;
				}         
			}
		}
		return bgType;
	}

	/**
	 * Each row's tag is "<kind>_<value>" split on underscore. Kind 0 loads the result's web page,
	 * kind 1 opens a category breakdown by id, and kind 2 opens a review whose id starts with the
	 * value. Every tag needs at least two parts, since tagParts[1] is always logged.
	 */
	private AdapterView.OnItemClickListener singleResultListClickListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
			final View view=BaseSearchFragment.this.getView();
			String tag= (String) v.getTag();
			String[] tagParts = tag.split("_");
			Log.w(TAG, tagParts[0]+":"+tagParts[1]);
			int cat=Integer.parseInt(tagParts[0]);
			switch(cat){         	
			case 0:
				// Inflated without a parent and placed in the shared holder. Each tap replaces the
				// holder's previous content.
				LinearLayout yelpReview=(LinearLayout)LayoutInflater.from(activity).inflate(R.layout.yelp_web_view_slider, null);
				LinearLayout holder=(LinearLayout)view.findViewById(R.id.fourth_slider_holder);
				String yelpURL=resultSelectedItem.getMobilYelpURL().toString();
				WebView webView = (WebView) yelpReview.findViewById(R.id.wv_yelp_result);
				// JavaScript is switched on for this page, and the Callback client keeps its
				// navigation inside the WebView.
				webView.getSettings().setJavaScriptEnabled(true);         
				webView.setWebViewClient(new Callback());
				webView.loadUrl(yelpURL);
				holder.removeAllViews();
				holder.addView(yelpReview);
				switchView(Constants.SLIDE_RIGHT, 2);
				// The share action applies only to a single review, so it is hidden for the web
				// page.
				mListener.showHideShare(false);
				break;
			case 1:
				int categoryId=Integer.parseInt(tagParts[1]);
				inflateInnerCategories(categoryId);
				switchView(Constants.SLIDE_RIGHT, 2);
				break;
			case 2:  
				inflateSingleReview(tagParts[1]);     
				switchView(Constants.SLIDE_RIGHT, 2);
				break;
			}  
		}
	};

	/**
	 * On the single-review page only kind 1 rows, the category ratings, react. Both tag parts must
	 * parse as integers, because the id is parsed before the switch.
	 */
	private AdapterView.OnItemClickListener singleReviewListClickListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
			String tag= (String) v.getTag();
			String[] tagParts = tag.split("_");
			Log.w(TAG, tagParts[0]+":"+tagParts[1]);
			int cat=Integer.parseInt(tagParts[0]);
			int categoryId=Integer.parseInt(tagParts[1]);
			switch(cat){             
			case 1:  
				inflateSingleReviewInnerCategory(categoryId);
				switchView(Constants.SLIDE_RIGHT, 3);
				break;
			}  
		}
	};

	/**
	 * Handles a thumbs-up on a review row. The button's tag is the review id, and the
	 * reviewer-likes text view's tag is the reviewer id. Liked review ids are kept on the device
	 * as one comma-joined string. The order of checks is: not logged in, then already liked, then
	 * own review. The server is called only after all three pass.
	 */
	private EntryAdapter.ThumbsUpCallback thumbsUpCallback = new EntryAdapter.ThumbsUpCallback() {
		@Override
		public void onThumbsUpButtonClick(View v) {
			LinearLayout reviewRow = (LinearLayout) v.getParent().getParent();
			final SharedPreferences likePreferences = activity.getSharedPreferences("liked_prefs", Context.MODE_PRIVATE);
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			TextView txtRevLikes = (TextView) reviewRow.findViewById(R.id.txt_reviewer_likes);
			String reviewId = v.getTag().toString();
			String userId = preferences.getString("uid", "");
			String reviewerId = (String)txtRevLikes.getTag();
			boolean alreadyLiked = false;
			// The stored string starts with a comma, for example ",12,34", so the split gives "",
			// "12", "34". The empty first entry matches only an empty review id.
			String[] likedArray = likePreferences.getString("likedArray", "").split(",");
			for (String likedId : likedArray) {
				if(likedId.equals(reviewId)) {
					alreadyLiked = true;
					break;
				}
			}
			if(userId.length()==0) {
				doLogin(2, BaseSearchFragment.this.getView());
			} else if(alreadyLiked) {
				Toast.makeText(activity, "You already gave this review a \"thumbs up\"", Toast.LENGTH_LONG).show();
			} else if(userId.equals(reviewerId)) {
				Toast.makeText(activity, "You Cannot \"thumbs up\" your own review", Toast.LENGTH_LONG).show();
			} else {
				String result = doLike(String.format("https://reviews-host.example/Friendly/lrev?revID=%s&rID=%s",reviewerId, reviewId));
				// Only the exact reply "Success" counts as success. doLike returns "Error" when
				// the request throws, and that text is shown in a toast.
				if(result.equals("Success")) {
					TextView txtThumbs = (TextView) v.findViewById(R.id.txt_review_likes);
					// Both counters are taken from their text views and raised by one. The
					// reviewer total also picks the rank image, so 9 likes becoming 10 changes the
					// badge.
					int num = Integer.parseInt((String)txtThumbs.getText());
					num=num+1;
					txtThumbs.setText(num+"");
					int rnum = Integer.parseInt((String)txtRevLikes.getText());
					rnum=rnum+1;
					txtRevLikes.setText(rnum+"");
					setRankImg(rnum, (ImageView)reviewRow.findViewById(R.id.iv_rank));
					SharedPreferences.Editor editor = likePreferences.edit();
					String liked = likePreferences.getString("likedArray", "");
					liked+= ","+reviewId;
					editor.putString("likedArray", liked);
					editor.commit();
					// The model counts are raised too, so rebuilding the list later from
					// resultSelectedItem keeps the new totals.
					ArrayList<Review> reviews = resultSelectedItem.getARReviews();
					for (Review item : reviews) {
						if(item.getOurId().equals(reviewId)) {
							item.setReviewLikes(item.getReviewLikes()+1);
							item.setReviewerLikes(item.getReviewerLikes()+1);
						}
					}
				} else {
					Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Fills the shared holder with one review. Reviews are matched by prefix, because row tags
	 * carry only the start of the id. If several reviews match, the last one wins.
	 */
	protected void inflateSingleReview(String reviewId) {	
		mListener.showHideShare(true);
		View v=this.getView();
		LinearLayout holder=(LinearLayout)v.findViewById(R.id.fourth_slider_holder);
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout v_singleRev =(LinearLayout)inflater.inflate(R.layout.single_review_view, holder, false);
		holder.removeAllViews();
		holder.addView(v_singleRev);
		ArrayList<Review> reviews=resultSelectedItem.getARReviews();
		for(Review elem:reviews) {
			if(elem.getOurId().startsWith(reviewId)) {
				selectedReview=elem;
			}
		}
		if(selectedReview==null){
			Toast.makeText(activity, "Review Not Found",Toast.LENGTH_LONG).show();
		} else {
			// Shows the edit action only when the current user wrote this review.
			setEditBtn(selectedReview, getView());
			ArrayList<Item> items= new ArrayList<Item>();
			subTitle = resultSelectedItem.getName();
			((ActionBarActivity) activity).getSupportActionBar().setSubtitle(subTitle);
			@SuppressWarnings("unused")
			int count=resultSelectedItem.getARReviewCount();
			String head=selectedReview.getReviewerName() +"'s "+ getResources().getString(R.string.header_single_review_review) +" "+ resultSelectedItem.getName();
			items.add(new SectionItem(head,""));       
			// The same review appears twice, as entry kinds 3 and 4, around the category ratings;
			// both use the wide background.
			items.add(new EntryItem(selectedReview,3,R.drawable.r_wide_bg)); 
			items.add(new SectionItem(getResources().getString(R.string.ableroad_review_ratings_),""));
			ArrayList<Category> cat_items=getSingleReviewDisabilityRatingsItems();
			for(int i=0;i<cat_items.size();i++){
				items.add(new EntryItem(cat_items.get(i),1,getBgType(cat_items.size(), i)));         
			}    
			items.add(new SectionItem("",""));
			items.add(new EntryItem(selectedReview,4,R.drawable.r_wide_bg));
			items.add(new SectionItem("",""));
			ListView lv=(ListView)v.findViewById(R.id.lv_single_review);
			EntryAdapter adapter=new EntryAdapter(activity, items,false);
			adapter.setCallback(thumbsUpCallback);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(singleReviewListClickListener);
			lv.setDivider(null);
		}
	}

	/**
	 * Lists only the categories the user enabled in settings. The ids stay fixed at 0 to 3 even
	 * when some are skipped, because later code uses the id to index disability_categories and to
	 * pick the inner-category array. This method overwrites the d_categories field.
	 */
	private ArrayList<Category> getDisabilityRatingsItems() {
		String[] categories=this.getResources().getStringArray(R.array.disability_categories);
		d_categories= new ArrayList<Category>();
		if(SettingsHelper.getMobility(activity)) {
			Category cat=new Category(0,categories[0],"",resultSelectedItem.getMobilityAverage());
			d_categories.add(cat);
		}
		if(SettingsHelper.getSight(activity)) {
			Category cat=new Category(1,categories[1],"",resultSelectedItem.getSightAverage());
			d_categories.add(cat);
		}
		if(SettingsHelper.getHearing(activity)) {
			Category cat=new Category(2,categories[2],"",resultSelectedItem.getHearingAverage());
			d_categories.add(cat);
		}
		if(SettingsHelper.getCognitive(activity)) {
			Category cat=new Category(3,categories[3],"",resultSelectedItem.getCognitiveAverage());
			d_categories.add(cat);
		}
		return d_categories;
	}

	/**
	 * Same category filter and fixed ids as getDisabilityRatingsItems, but it reads the selected
	 * review's averages instead of the result's.
	 */
	private ArrayList<Category> getSingleReviewDisabilityRatingsItems() {
		String[] categories=this.getResources().getStringArray(R.array.disability_categories);
		d_categories= new ArrayList<Category>();
		if(SettingsHelper.getMobility(activity)){
			Category cat=new Category(0,categories[0],"",selectedReview.getAverageMobility());
			d_categories.add(cat);
		}
		if(SettingsHelper.getSight(activity)){
			Category cat=new Category(1,categories[1],"",selectedReview.getAverageSight());
			d_categories.add(cat);
		}
		if(SettingsHelper.getHearing(activity)){
			Category cat=new Category(2,categories[2],"",selectedReview.getAverageHearing());
			d_categories.add(cat);
		}
		if(SettingsHelper.getCognitive(activity)){
			Category cat=new Category(3,categories[3],"",selectedReview.getAverageCognative());
			d_categories.add(cat);
		}
		return d_categories;
	}

	/**
	 * Maps category ids 0 to 3 to their sub-category labels and asks the result for averages per
	 * label. Any other id leaves the label array null.
	 */
	private void inflateInnerCategories(int selected) {
		LinearLayout holder=(LinearLayout)this.getView().findViewById(R.id.fourth_slider_holder);
		holder.removeAllViews();
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout v =(LinearLayout)inflater.inflate(R.layout.inner_categories_view, holder, false);
		holder.removeAllViews();
		holder.addView(v);
		String[] innerCategoriesStrings=null;
		switch(selected){
		case 0:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.mobility_categories);
			break;
		case 1:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.sight_categories);
			break;
		case 2:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.hearing_categories);
			break;
		case 3:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.cognative_categories);
			break;
		}
		ArrayList<Rating> d_inner_categories = resultSelectedItem.getCategoriesAverages(selected,innerCategoriesStrings);
		inflateDisabilityCategoryInnerList(selected, d_inner_categories,getView());
	}

	/**
	 * Like inflateInnerCategories, but it uses the selected review's own ratings and fills the
	 * next holder. Its subtitle is replaced at once by inflateDisabilityCategoryInnerList.
	 */
	private void inflateSingleReviewInnerCategory(int selected) {
		LinearLayout holder=(LinearLayout)this.getView().findViewById(R.id.fifth_slider_holder);
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout v =(LinearLayout)inflater.inflate(R.layout.inner_categories_view, holder, false);
		subTitle = selectedReview.getReviewerName() +" " + getResources().getString(R.string.single_review_rating_for) + resultSelectedItem.getName();
		((ActionBarActivity) activity).getSupportActionBar().setSubtitle(subTitle);
		holder.removeAllViews();
		holder.addView(v);
		String[] innerCategoriesStrings=null;
		ArrayList<Rating> inner_categories=null;
		switch(selected){
		case 0:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.mobility_categories);
			inner_categories= selectedReview.getMobilityRatings(innerCategoriesStrings);
			break;
		case 1:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.sight_categories);
			inner_categories= selectedReview.getSightRatings(innerCategoriesStrings);
			break;
		case 2:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.hearing_categories);
			inner_categories= selectedReview.getHearingRatings(innerCategoriesStrings);
			break;
		case 3:
			innerCategoriesStrings=this.getResources().getStringArray(R.array.cognative_categories);
			inner_categories= selectedReview.getCognativeRatings(innerCategoriesStrings);
			break;
		}
		inflateDisabilityCategoryInnerList(selected,inner_categories,getView());
	}

	/**
	 * The category id must be a valid index into disability_categories. The host must be a
	 * MainActivity here, whereas other methods only need an ActionBarActivity.
	 */
	private void inflateDisabilityCategoryInnerList(int category,ArrayList<Rating> d_inner_categories, View v) {
		String[] categories=this.getResources().getStringArray(R.array.disability_categories);
		subTitle = categories[category];
		((MainActivity) activity).getSupportActionBar().setSubtitle(subTitle);
		TextView rs=(TextView)v.findViewById(R.id.txt_category_inner_rating_summery);
		rs.setText(resultSelectedItem.getName()+" Rating for "+ subTitle);
		ListView d_inner_List=(ListView)v.findViewById(R.id.category_inner_list);
		d_inner_List.setDivider(this.getResources().getDrawable(R.drawable.divider));
		d_inner_List.setDividerHeight(2);
		//do the adapter
		DisabilityCategoryInnerListAdapter d_inner_adapter=new DisabilityCategoryInnerListAdapter(activity, R.layout.disability_inner_stars_list_item, d_inner_categories,false);
		d_inner_List.setAdapter(d_inner_adapter);
		Log.w("", "");
	}

	/* Photo album for this application */
	private String getAlbumName() {
		return getString(R.string.album_name);
	}

	/**
	 * Chooses the directory factory by platform level and creates the album folder. mkdirs returns
	 * false when the folder already exists, so exists() decides failure. The method returns null
	 * when the folder can't be made or external storage isn't mounted.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();

		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}


		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * The name is TMP_IMG_, a timestamp to the second, an underscore, a random part added by
	 * createTempFile, and .jpg. A null album directory makes createTempFile use the system temp
	 * directory.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
	}

	// GoToLogin
	public void doLogin(int fromTab, View v) {
		// onResume reads this flag after login returns, then plays the flip animation and rechecks
		// edit mode.
		flip=true;
		Intent intent = new Intent(activity, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Add/edit is re-enabled on every return, so it can't stay disabled after a login or edit
		// screen closes.
		mListener.enableDisableAddEdit(true);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean prefsChanged = preferences.getBoolean("settings_changed", false);
		if(prefsChanged) {
			// The descending chain unwinds to page 1 from any deeper page, for example 4 to 3 to 2
			// to 1, because each call matches the pager left by the one before.
			switchView(Constants.SLIDE_LEFT, 4);
			switchView(Constants.SLIDE_LEFT, 3);
			switchView(Constants.SLIDE_LEFT, 2);

			SharedPreferences.Editor editor = preferences.edit();
			// The flag is cleared so the unwind happens only once per settings change.
			editor.putBoolean("settings_changed", false);
			editor.commit();
		}
		try {
			if(flip){
				switch (tab) {
				case 2:
					ActivitySwitcher.animationInBack(getView().findViewById(R.id.container),activity.getWindowManager());
					break;
				case 3:
					ActivitySwitcher.animationInBack(getView().findViewById(R.id.container2),activity.getWindowManager());
					break;
				default:
					break;
				}
				// resultSelectedItem may still be null if login was opened before any result, so
				// that failure is ignored here.
				try {
					checkIfEditMode(resultSelectedItem.getARReviews(), getView());		
				} catch (Exception e) {
				}
			}
			flip=false;
		} catch (Exception e) {
		}
	}

	/**
	 * Reuses the active Facebook session if there is one. Otherwise it restores one from saved
	 * state with statusCallback, or creates a new one, and makes it active. This must run before
	 * openFbSession so that a session exists to open.
	 */
	protected void loginSetup(Bundle savedInstanceState) {
		com.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, statusCallback,savedInstanceState);
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
		}
	}

	/**
	 * An opened session continues directly. A created but unopened session opens for read with
	 * this fragment and statusCallback. A missing or closed one goes through openActiveSession,
	 * which may show the login UI. Results of the last two arrive in SessionStatusCallback.
	 */
	private void openFbSession() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			addEditReview();
		} else if (session != null && !session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this)
					.setCallback(statusCallback));
		} else {
			Session.openActiveSession(activity, true, statusCallback);
		}
	}

	/**
	 * Sets isEditMode and returns the last review whose reviewer id matches the stored uid.
	 * Reviews with a null or empty reviewer id are skipped. It also reassigns the preferences
	 * field, which checkLoginStatusAndAddEdit reads later.
	 */
	private Review checkIfEditMode(ArrayList<Review> reviews, View v) {
		Review result=null;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String uid= preferences.getString("uid", "");
		isEditMode=false;
		for(Review review:reviews){
			String reviewUserid=review.getReviewerId();
			if(reviewUserid!=null&&!reviewUserid.matches("")){
				if(reviewUserid.matches(uid)){
					isEditMode=true;
					result=review;
				}
			}      
		}
		return result;
	}

	/**
	 * Rank bands by reviewer likes: under 5, 5 to 9, 10 to 19, 20 to 49, 50 to 99, and 100 or
	 * more. For example, 20 likes falls in the fourth band.
	 */
	protected void setRankImg(int likes,ImageView iv) {
		if(likes<5){
			iv.setImageResource(R.drawable.rook_30_3);
		}else if(likes<10){
			iv.setImageResource(R.drawable.pro_30_3);
		}else if(likes<20){
			iv.setImageResource(R.drawable.vet_30_3);
		}else if(likes<50){
			iv.setImageResource(R.drawable.mvp_30_3);
		}else if(likes<100){
			iv.setImageResource(R.drawable.fame_30_3);
		}else{
			iv.setImageResource(R.drawable.fame_30);
		}

	}

	private void setEditBtn(Review review, View v) {    
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String uid= preferences.getString("uid", "");
		String reviewUserid=review.getReviewerId();
		// Only shows the edit action; nothing here hides it when the review belongs to someone
		// else.
		if(reviewUserid!=null&&!reviewUserid.matches("")&&reviewUserid.matches(uid)){
			mListener.showAddEdit(true);
		}
	}

	/**
	 * Moves one page only when position equals pager. Left shows the previous page and decrements
	 * pager, and right shows the next page and increments it. The listener hears the new page
	 * whenever the guard passes, even for any other direction value, which leaves pager unchanged.
	 */
	protected void switchView(int direction, int position) {
		if (position == pager) {
			if (direction == Constants.SLIDE_LEFT) {
				flipper.setInAnimation(slider.inFromLeftAnimation());
				flipper.setOutAnimation(slider.outToRightAnimation());
				flipper.showPrevious();
				pager--;
			} else if (direction == Constants.SLIDE_RIGHT) {
				flipper.setInAnimation(slider.inFromRightAnimation());
				flipper.setOutAnimation(slider.outToLeftAnimation());
				flipper.showNext();
				pager++;
			}
			mListener.onPageChange(pager,isEditMode);
		}
	}

	public void onTabChanged(){
		// Cancels any running request, interrupting it, so results from the old tab don't arrive
		// after a tab switch.
		if(asyncYelpRequest!=null){
			asyncYelpRequest.cancel(true);
		}
		if(editWhat!=null){
			editWhat.setError(null);
		}
	}

	private void addEditReview(){
		Intent intent=new Intent(activity, AddEditReviewActivity.class);
		// An existing review by this user is edited; otherwise a new Review is built from the
		// selected result. Either way the current user's id and names overwrite the reviewer
		// fields before the review is passed on.
		ArrayList<Review> reviews=resultSelectedItem.getARReviews();
		Review editingReview = checkIfEditMode(reviews, getView());
		Review review = null;
		if(editingReview != null) {  
			review = editingReview;
			intent.putExtra("isEditMode",true);
		} else {
			review=new Review(resultSelectedItem);
			intent.putExtra("isEditMode",false);
		}
		User user = new User(activity);
    	review.setReviewerId(user.getUid());
    	review.setReviewerName(user.getUserName());
    	review.setUserFirstName(user.getFirstName());
    	review.setUserLastName(user.getLastName());
		intent.putExtra("Review",review);
		intent.putExtra("tab",tab);
		startActivity(intent);
		mListener.enableDisableAddEdit(true);
	}

	// check if internet connection is available
	protected boolean haveInternet(Context ctx) {
		boolean result=false;
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
		if( networkInfo == null)
		{
			result=false;
		}
		else
		{
			if(networkInfo.isConnected())
			{
				if(networkInfo.isRoaming())
					result=true;
				else
					result=true;
			}      
			else
			{
				result=false;
			}      
		}
		return result;
	}

	/**
	 * Static, so any context can show it. Connect opens the Wi-Fi settings screen. Cancel has no
	 * action of its own, and the dialog closes on either button.
	 */
	public static void showNoConnectionDialog(final Context ctx)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();

		alertDialog.setTitle(R.string.no_connection_title);
		alertDialog.setMessage(ctx.getString(R.string.a_valid_internet_connection));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Connect", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		});
		alertDialog.setIcon(R.drawable.logo_small);
		alertDialog.show();
	}

	/**
	 * Shows up to seven page indicators, looked up by the resource names img_bulb_1 to img_bulb_7.
	 * page is 1-based. For page 2 of 3, bulbs 1 and 3 are unlit, bulb 2 is lit and bulbs 4 to 7
	 * are gone. A pageCount above 7 still shows only seven.
	 */
	protected void setLightBulbs(int page, int pageCount,View v) {
		for (int i = 0; i < 7; i++) {
			int id = this.getResources().getIdentifier("img_bulb_" + (i + 1), "id", activity.getPackageName());
			if (pageCount > i) {
				ImageView img = (ImageView) v.findViewById(id);
				img.setVisibility(View.VISIBLE);
				if (page - 1 == i) {
					img.setImageResource(R.drawable.bulb_lit);
				}
				else
				{
					img.setImageResource(R.drawable.bulb_unlit);
				}
			}
			else
			{
				v.findViewById(id).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the server's reply body unchanged, or "Error" if the request throws.
	 */
	protected String doLike(String url) {
		String result = null;
		try {
			result = JSONfunctions.getStringfromURL(activity, url);
		} catch (Exception e) {
			e.printStackTrace();
			result="Error";
		}
		return result;
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' space, so the layout doesn't shift between
	 * pages. For page 1 of 3, previous is hidden and next is shown.
	 */
	protected void showPreviousNextButtons(int page,int pageCount,View v){
		if(page > 1 ){
			v.findViewById(R.id.btn_previousHolder).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.btn_previousHolder).setVisibility(View.INVISIBLE);
		}
		if(page < pageCount ){
			v.findViewById(R.id.btn_nextHolder).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.btn_nextHolder).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.US);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
			}

		} else if (logTtsErrors) {
			Log.e("TTS", "Initilization Failed!");
		}

	}

	/**
	 * Speaks only when an accessibility service is enabled. QUEUE_FLUSH drops anything still
	 * waiting, so the newest text is heard first.
	 */
	protected void speakOut(String text) {
		AccessibilityManager am = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		if(isAccessibilityEnabled) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Same descending unwind as onResume, leaving page 1 shown from any deeper page, but it
	 * doesn't touch the settings_changed flag.
	 */
	public void onSettingsChanged() {
		switchView(Constants.SLIDE_LEFT, 4);
		switchView(Constants.SLIDE_LEFT, 3);
		switchView(Constants.SLIDE_LEFT, 2);
	}
}
