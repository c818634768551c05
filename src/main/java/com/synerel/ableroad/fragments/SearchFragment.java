/*
 * A search screen that sends a what/where query to Yelp, keeps per-field histories of recent terms
 * in shared preferences, and pages through the returned suggestions. The two text fields and the
 * search button all lead to search(), which validates and records the terms and then starts
 * GetYelpResultsOperation; the previous and next buttons start GetYelpPreviosNextOperation with
 * the current page counter plus or minus one. A launch intent carrying "yelpId" and "revId"
 * instead runs GetSingleReviewOperation, which opens the list, the single result and the review in
 * one go. Each task stores itself in asyncYelpRequest and updates the results, page counter,
 * progress bar and page indicator on the main thread.
 */
package com.synerel.ableroad.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.SearchTermsListAdapter;
import com.synerel.ableroad.jsonfunctions.GetJasonFromYelp;
import com.synerel.ableroad.jsonfunctions.YelpResponse;
import com.synerel.ableroad.utils.Constants;
import com.synerel.ableroad.utils.SlideAnimation;

/**
 * 
 * Search fragment with recent search terms and paged results.
 * 
 */

public class SearchFragment extends BaseSearchFragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Scratch array of stored terms, rebuilt from preferences by both setLastSearches and
	 * inflateLastSearches before each use.
	 */
	private String[] lastSearches;
	private EditText editWhere;
	private LinearLayout ll_where_holder;
	private TextView txt_resultCount;
	private ListView lv_last_searches;
	private View page_indicator, pb;
	private ImageButton previous, next, btnSearch;

	/**
	 * Shared by both text fields; it returns true only for the search key, so other editor actions
	 * keep their default handling.
	 */
	private TextView.OnEditorActionListener searchListner = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				search();
				handled = true;
			}
			return handled;
		}
	};

	public SearchFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getJsonFromYelp is created before super.onCreate, so it already exists for anything the
		// base class does there.
		setHasOptionsMenu(true);
		getJsonFromYelp = new GetJasonFromYelp();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Options menu is enabled above, but this override inflates nothing, so the fragment adds no
	 * menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		View v = inflater.inflate(R.layout.fragment_search, container, false);

		
		editWhat = (EditText) v.findViewById(R.id.et_what);
		editWhat.setOnEditorActionListener(searchListner);
		// Both fields share one history list, so focus decides which history it shows: terms for
		// this field, locations for the where field.
		editWhat.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inflateLastSearches(true);
				}
			}
		});
		editWhere = (EditText) v.findViewById(R.id.et_where);

		editWhere.setOnEditorActionListener(searchListner);
		editWhere.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inflateLastSearches(false);
				}
			}
		});

		// Keeps the keyboard hidden when the screen first appears, even though the fields get
		// focus listeners.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editWhat.getWindowToken(), 0);

		imm.hideSoftInputFromWindow(editWhere.getWindowToken(), 0);

		previous = (ImageButton) v.findViewById(R.id.btn_previous);
		previous.setOnClickListener(yelpPreviousListner);

		next = (ImageButton) v.findViewById(R.id.btn_next);
		next.setOnClickListener(yelpNextListner);

		pb  = v.findViewById(R.id.pb_search);

		txt_resultCount = (TextView) v.findViewById(R.id.txt_resultCount);
		previous = (ImageButton) v.findViewById(R.id.btn_previous);
		next = (ImageButton) v.findViewById(R.id.btn_next);
		lv_last_searches = (ListView) v.findViewById(R.id.lv_last_searches);
		page_indicator = v.findViewById(R.id.page_indicator);

		flipper = (ViewFlipper) v.findViewById(R.id.flipper_searh);
		slider = new SlideAnimation();

		btnSearch = (ImageButton) v.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(searchButtonListener);
		// a rebuilt view replaces the engine the earlier view made
		if (tts != null)
			tts.shutdown();
		// The fragment itself is passed as the init listener, so the engine reports readiness back
		// to this object.
		tts = new TextToSpeech(activity, this);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Deep-link entry: when the hosting activity was started with both ids, the screen jumps
		// straight to that review.
		Intent intent = getActivity().getIntent();
		String yelpId = null;
		String revId = null;
		if (intent.getExtras() != null) {
			yelpId = intent.getExtras().getString("yelpId");
			revId = intent.getExtras().getString("revId");
		}
		try {
			if (yelpId != null && revId != null && yelpId.length() > 0
					&& revId.length() > 0) {
				goToReview(yelpId, revId);
				// Extras are removed after the request starts, so a recreated view does not open
				// the same review again.
				intent.removeExtra("yelpId");
				intent.removeExtra("revId");
			}
		} catch (Exception e) {
			Log.e("TAG", "error", e);
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		if(btnSearch != null){
			btnSearch.setEnabled(true);
			editWhat.setError(null);
		}
		
	}

	
	/**
	 * Grows the view from height 0 to its measured height; the duration is one millisecond per dp,
	 * e.g. 300 px at density 2.0 gives 150 ms.
	 */
	public static void expand(final View v) {
        v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
     
        // Height starts at 0 before the view becomes visible, so it does not flash at full size
        // before the first frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // can still resize the view instead of it staying at a fixed pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }
 
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
 
        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
 
    /**
     * Shrinks the view from its current measured height to nothing, at the same 1 dp per ms rate
     * as expand.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
     
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view becomes GONE instead of keeping height 0, so it also takes
                // no space in the layout.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
 
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
 
        // Collapse speed of 1dp/ms 
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

	protected OnClickListener yelpPreviousListner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			speakOut("loading");
			// The counter moves only when a response comes back: it is then set to the page the
			// response reports, so a failed request leaves it as it was.
			GetYelpPreviosNextOperation getYelpPreviosNextOperation = new GetYelpPreviosNextOperation();
			asyncYelpRequest = getYelpPreviosNextOperation;
			getYelpPreviosNextOperation.execute(yelpResultPager - 1);

		}
	};
	/**
	 * Requests the page after yelpResultPager; as with previous, the counter only changes when a
	 * response arrives.
	 */
	protected OnClickListener yelpNextListner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			speakOut("loading");
			GetYelpPreviosNextOperation getYelpPreviosNextOperation = new GetYelpPreviosNextOperation();
			asyncYelpRequest = getYelpPreviosNextOperation;
			getYelpPreviosNextOperation.execute(yelpResultPager + 1);

		}
	};

	private OnClickListener searchButtonListener = new OnClickListener() {
		

		@Override
		public void onClick(View view) {
			search();
		}
	};

	/**
	 * Invalid input returns without starting a task, because validateAndSaveTerm has already
	 * re-enabled the button and shown the error.
	 */
	private void search() {
		btnSearch.setEnabled(false);
		editWhat.setError(null);
		String what = editWhat.getText().toString();
		String where = editWhere.getText().toString();
		// Validation also saves the terms to history, so a term is recorded even when there is no
		// connection afterwards.
		boolean valid = validateAndSaveTerm(what, where);
		boolean hasInternet = haveInternet(activity);
		if (hasInternet && valid) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity);

			String address = prefs.getString("settings_address", "");
			results = null;

			GetYelpResultsOperation getYelpResultsOperation;
			// A typed location wins unless it is the "current location" label; only then are
			// device coordinates tried, then the saved settings address.
			if (where.length() > 0 && !where.equals( getResources().getString(R.string.current_location))) {

				// Parameter order expected by GetYelpResultsOperation: latitude, longitude, term,
				// location text, page number as a string; a search always starts at page 1.
				String[] params = { "", "", what, where, "1" };

				getYelpResultsOperation = new GetYelpResultsOperation();

				asyncYelpRequest = getYelpResultsOperation;
				getYelpResultsOperation.execute(params);
			}

			else if (AbleRoadApplication.getLongitude() != 0) {

				// A longitude of exactly 0 is treated as "no fix", so coordinates are only sent
				// when one is known.
				String[] params = {
						AbleRoadApplication.getLatitude() + "",
						AbleRoadApplication.getLongitude() + "", what, "" , "1" };

				getYelpResultsOperation = new GetYelpResultsOperation();

				asyncYelpRequest = getYelpResultsOperation;
				getYelpResultsOperation.execute(params);

			} else if (address.length() > 0) {
				String[] params = { "", "", what, address, "1" };
				getYelpResultsOperation = new GetYelpResultsOperation();
				asyncYelpRequest = getYelpResultsOperation;
				getYelpResultsOperation.execute(params);

			} else {
				// No location source at all: the task never starts, so this branch itself hides
				// the progress bar and re-enables the button.
				AbleRoadApplication.showLocationNotFoundDialog(activity);
				pb.setVisibility(View.INVISIBLE);
				btnSearch.setEnabled(true);
			}
		} // if (hasInternet && valid)
		else if (!hasInternet) {
			// Without a connection nothing is validated or saved to history afterwards, and the
			// button is released at once.
			btnSearch.setEnabled(true);
			pb.setVisibility(View.INVISIBLE);
			showNoConnectionDialog(activity);
		}

	}// search

	/**
	 * Returns true only for a non-empty term; an empty term puts the error on the field, moves
	 * focus there and announces it for accessibility services.
	 */
	private boolean validateAndSaveTerm(String what, String where) {
		boolean result = false;

		results = null;
		if (what.length() == 0) {

			editWhat.setError(getString(R.string.what_are_you_looking_for_));
			editWhat.setContentDescription(getString(R.string.what_are_you_looking_for_));
			editWhat.requestFocus();
			editWhat.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			btnSearch.setEnabled(true);

		} 
		else {

				// The location is saved only when one was typed, so an empty where field leaves
				// the location history unchanged.
				setLastSearches(true, what);
			
			if (where.length() > 0) {
				setLastSearches(false, where);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Both ids must be non-empty; otherwise no request starts and the screen stays as it is.
	 */
	public void goToReview(String yelpId, String revId) {

		if (yelpId.length() > 0 && revId.length() > 0) {

			String[] params = { yelpId, revId };
			GetSingleReviewOperation getSingleReviewOperation = new GetSingleReviewOperation();
			asyncYelpRequest = getSingleReviewOperation;
			getSingleReviewOperation.execute(params);
		}
	}

	/**
	 * Adds a term to the front of the stored comma-joined history for terms or for locations,
	 * keeping at most 10 and skipping case-insensitive duplicates.
	 */
	private void setLastSearches(boolean isWhat, String term) {

		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor editor = preferences.edit();
		boolean exist = false;
		String stringList;
		// Empty input and the "current location" label are never stored, since that label is
		// always added to the location list when it is shown.
		if(term.length()>0 && !term.equals( getResources().getString(R.string.current_location))){
			// The stored list uses commas as separators, so commas inside a term are replaced by
			// "@@" to keep it one entry.
			term = term.replace(",", "@@");
			if (isWhat) {
				stringList = preferences.getString("lastSearches", "");
			} else {
				stringList = preferences.getString("lastLocations", "");
			}
			int counter = 0;
			if (stringList.length() > 0) {
	
				lastSearches = stringList.split(",");
			} else {
				lastSearches = new String[0];
			}
			for (String search : lastSearches) {
				// A duplicate is matched ignoring case, e.g. "Cafe" matches a stored "cafe"; the
				// list is then left unchanged and the old entry keeps its place.
				if (search.toLowerCase().equals(term.toLowerCase())) {
					exist = true;
				}
			}
			if (!exist) {
				// newest term first, at most 10 kept
				String[] tempArray = new String[10];
				tempArray[0] = term;
				for (String search : lastSearches) {
	
					// Old entries move one slot down and anything past index 9 is dropped: with
					// ten stored entries a through j, adding k keeps k and a through i.
					if (counter + 1 < 10) {
						tempArray[counter + 1] = lastSearches[counter];
					}
					counter++;
				}
	
				StringBuilder sb = new StringBuilder();
				// Each entry is written with a trailing comma, e.g. "k,a,b,"; split(",") ignores
				// the trailing empty piece when the list is read back.
				for (int i = 0; i < 10; i++) {
					if (tempArray[i] != null) {
						sb.append(tempArray[i]).append(",");
					}
				}
	
				if (isWhat) {
					editor.putString("lastSearches", sb.toString());
					editor.commit();
					inflateLastSearches(true);
				} else {
					editor.putString("lastLocations", sb.toString());
					editor.commit();
					inflateLastSearches(false);
	
				}
			}
		}

	}

	/**
	 * Fills the shared history list from preferences, and swaps its click handler so a tap fills
	 * whichever field the list belongs to.
	 */
	private void inflateLastSearches(boolean isWhat) {

		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		if (isWhat) {
			String lastSearchesString = preferences
					.getString("lastSearches", "");
			if (lastSearchesString.length() > 0) {
				lastSearches = lastSearchesString.split(",");
			} else {
				lastSearches = new String[0];
			}
			SearchTermsListAdapter adapter = new SearchTermsListAdapter(
					activity, R.layout.search_terms_list_item, lastSearches);
			lv_last_searches.setAdapter(adapter);
			lv_last_searches.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's text is read from the row view, not from the array, so it
					// is exactly what the adapter displayed.
					TextView text = (TextView) view.findViewById(R.id.text1);
					editWhat.setText(text.getText());
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editWhat, 0);
					editWhat.setSelection(editWhat.getText().length());
					// After a term is chosen focus moves to the where field, whose focus listener
					// then swaps the list to location history.
					editWhere.requestFocus();
				}
			});

		} else {
			
			// The "current location" label is always the first row; with no saved locations the
			// split gives just that one entry.
			lastSearches =( getResources().getString(R.string.current_location) +","+preferences.getString("lastLocations", "")).split(",");
			SearchTermsListAdapter adapter = new SearchTermsListAdapter(
					activity, R.layout.search_terms_list_item, lastSearches);
			lv_last_searches.setAdapter(adapter);
			lv_last_searches.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					TextView text = (TextView) view.findViewById(R.id.text1);
					editWhere.setText(text.getText());
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editWhere, 0);
					editWhere.setSelection(editWhere.getText().length());
				}
			});
		}
	}

	/**
	 * Runs a new search from the parameter array built in search(); on success it replaces the
	 * results and resets paging to the page the response reports.
	 */
	private class GetYelpResultsOperation extends
			AsyncTask<String, Void, YelpResponse> {

		@Override
		protected void onPreExecute() {

			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editWhat.getWindowToken(), 0);

			imm.hideSoftInputFromWindow(editWhere.getWindowToken(), 0);

			pb.setVisibility(View.VISIBLE);
			speakOut("loading");
		}

		/**
		 * params[4] is parsed as the page number; a non-numeric value would throw here on the
		 * background thread.
		 */
		protected YelpResponse doInBackground(String... params) {

			YelpResponse yelpResponse = getJsonFromYelp.getResultsByTerm(
					activity, params[0], params[1], params[2], params[3],
					Integer.parseInt(params[4]));
			// The title is built from the search term and reused later as the subtitle and by page
			// requests.
			yelpResponse.setResultsTitle("Search " + params[2]);
			return yelpResponse;
		}

		protected void onPostExecute(YelpResponse yelpResponse) {

			// the fragment's view is gone when the user left before the answer came
			if (getView() == null)
				return;
			boolean success = getJsonFromYelp.isYelpSuccess(activity,
					yelpResponse.getError());

			if (success) {

				results = yelpResponse.getArResults();
				resultsTitle = yelpResponse.getResultsTitle();
				fromSearch = true;
				inflateResultList(results);

				
				subTitle = yelpResponse.getResultsTitle();
				((ActionBarActivity) activity).getSupportActionBar().setSubtitle(subTitle);
				// The visible range comes from page size and total count, e.g. with 10 per page
				// and 23 results, page 3 shows 21 to 23, while page 2 shows 11 to 20.
				int from = ((yelpResponse.getPage() -1) * GetJasonFromYelp.RESULTSPP) + 1;
				int to;
				 // On the last page the remainder gives the count shown; a remainder of 0 means
				 // the last page is full.
				 if (yelpResponse.getPage() < yelpResponse.getPageCount())
	                  to = from + GetJasonFromYelp.RESULTSPP -1;
	            else
	                  to = from-1 + (yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP != 0 ? yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP : GetJasonFromYelp.RESULTSPP);
				txt_resultCount.setText(String.format("Showing %d to %d of %d suggestions",from, to, yelpResponse.getCount()));
				
				setLightBulbs(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				showPreviousNextButtons(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				// The page counter is set only from a successful response, and the previous and
				// next buttons work from this value.
				yelpResultPager = yelpResponse.getPage();
				// Slides over to the results view after the list and indicators are filled.
				switchView(Constants.SLIDE_RIGHT, 0);
				

			}
			
			pb.setVisibility(View.GONE);
			btnSearch.setEnabled(true);
		}

		/**
		 * A cancelled search restores the button and hides the progress bar, just as a finished
		 * one does.
		 */
		protected void onCancelled() {
			super.onCancelled();
			btnSearch.setEnabled(true);
			pb.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}// GetYelpResultsOperation
	
	/**
	 * Loads another page of the current search; the page number is the only parameter, so the
	 * query itself must come from the earlier search.
	 */
	private class GetYelpPreviosNextOperation extends
			AsyncTask<Integer, Void, YelpResponse> {


		protected YelpResponse doInBackground(Integer... params) {
			
			YelpResponse yelpResponse= getJsonFromYelp.getTermPreviosOrNextPage(activity, params[0]);
			// Page responses carry the title from the first search so the subtitle stays the same
			// across pages.
			yelpResponse.setResultsTitle(resultsTitle);
			
			return yelpResponse;
		}

		protected void onPostExecute(YelpResponse yelpResponse) {

			// the fragment's view is gone when the user left before the answer came
			if (getView() == null)
				return;
			boolean success = getJsonFromYelp.isYelpSuccess(activity,
					yelpResponse.getError());

			if (success) {

				results = yelpResponse.getArResults();

				inflateResultList(results);
				subTitle = yelpResponse.getResultsTitle();
				((ActionBarActivity) activity).getSupportActionBar().setSubtitle(yelpResponse.getResultsTitle());
				int from = ((yelpResponse.getPage() -1) * GetJasonFromYelp.RESULTSPP) + 1;
				int to;
				 if (yelpResponse.getPage() < yelpResponse.getPageCount())
	                  to = from + GetJasonFromYelp.RESULTSPP -1;
	            else
	                  to = from-1 + (yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP != 0 ? yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP : GetJasonFromYelp.RESULTSPP);
				txt_resultCount.setText(String.format("Showing %d to %d of %d suggestions",from, to, yelpResponse.getCount()));
				setLightBulbs(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				showPreviousNextButtons(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				yelpResultPager = yelpResponse.getPage();

			}
			// Both buttons come back after any response, successful or not, since onPreExecute
			// disabled them to block overlapping page requests.
			previous.setEnabled(true);
			next.setEnabled(true);
			pb.setVisibility(View.GONE);
		}

		/**
		 * Disabling both buttons here means only one page request runs at a time from these
		 * buttons.
		 */
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
			previous.setEnabled(false);
			next.setEnabled(false);
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected void onCancelled() {
			super.onCancelled();
			pb.setVisibility(View.GONE);
		}
	}// GetYelpPreviosNextOperation

	/**
	 * Opens one review from a business id: params[0] is the Yelp business id and params[1] the
	 * review id, which is passed through the response to the UI step.
	 */
	private class GetSingleReviewOperation extends
			AsyncTask<String, Void, YelpResponse> {


		protected void onPreExecute() {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editWhat.getWindowToken(), 0);

			imm.hideSoftInputFromWindow(editWhere.getWindowToken(), 0);

			pb.setVisibility(View.VISIBLE);
			speakOut("loading");
		}

		protected YelpResponse doInBackground(String... params) {

			YelpResponse yelpResponse = getJsonFromYelp.getBusinessById(activity,
					params[0]);
	
			// The review id is stored on the response so onPostExecute can pick that review after
			// the business loads.
			yelpResponse.setSelectedReviewId(params[1]);
			return yelpResponse;
		}

		protected void onPostExecute(YelpResponse yelpResponse) {

			// the fragment's view is gone when the user left before the answer came
			if (getView() == null)
				return;
			boolean success = getJsonFromYelp.isYelpSuccess(activity,
					yelpResponse.getError());

			if (success) {

				results = yelpResponse.getArResults();
				resultsTitle = yelpResponse.getResultsTitle();
				fromSearch = true;
				inflateResultList(results);
				int from = ((yelpResponse.getPage() -1) * GetJasonFromYelp.RESULTSPP) + 1;
				int to;
				 if (yelpResponse.getPage() < yelpResponse.getPageCount())
	                  to = from + GetJasonFromYelp.RESULTSPP -1;
	            else
	                  to = from-1 + (yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP != 0 ? yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP : GetJasonFromYelp.RESULTSPP);
				txt_resultCount.setText(String.format("Showing %d to %d of %d suggestions",from, to, yelpResponse.getCount()));
				setLightBulbs(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				showPreviousNextButtons(yelpResponse.getPage(),
						yelpResponse.getPageCount(), page_indicator);
				yelpResultPager = yelpResponse.getPage();

				// Three screens are stacked in order (results list, single business, review), and
				// pager is raised once per flip so it tracks the flipper's depth.
				flipper.showNext();
				pager++;

				selectedResult = 0;
				// The business loaded by id is expected as the first result; its detail view is
				// filled only if that entry is not null.
				resultSelectedItem = results.get(selectedResult);
				if (resultSelectedItem != null) {
					inflateSingleResult();
					flipper.showNext();
					pager++;
				}
			

				inflateSingleReview(yelpResponse.getSelectedReviewId());
				flipper.showNext();
				pager++;

				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editWhat.getWindowToken(), 0);

				imm.hideSoftInputFromWindow(editWhere.getWindowToken(), 0);
				// The listener is told the final depth so the host can update its navigation for
				// the page now shown.
				mListener.onPageChange(pager, isEditMode);
			}
			pb.setVisibility(View.GONE);
		}

		protected void onCancelled() {
			super.onCancelled();
			pb.setVisibility(View.GONE);
			// A cancelled request still reports the current depth, so the host stays in step with
			// the unchanged flipper.
			mListener.onPageChange(pager, isEditMode);
		}
	}
}
