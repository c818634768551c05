/*
 * Shows a list of place categories built from resource arrays and, when one is tapped, fetches
 * nearby results for it in a background task, using the device position or else the address saved
 * in settings. A successful response fills the inherited result list, the action bar subtitle, the
 * "Showing X to Y of Z" line and the page indicators, and the view then slides over to the
 * results. The previous and next buttons request the neighbouring page, counted from the page
 * number the last response reported. Both kinds of task share inherited state: asyncYelpRequest,
 * which is cancelled before any new request starts, plus results, resultsTitle and
 * yelpResultPager.
 */
package com.synerel.ableroad.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.CategoryListAdapter;
import com.synerel.ableroad.classes.Category;
import com.synerel.ableroad.jsonfunctions.GetJasonFromYelp;
import com.synerel.ableroad.jsonfunctions.YelpResponse;
import com.synerel.ableroad.utils.Constants;
import com.synerel.ableroad.utils.SlideAnimation;

import java.util.ArrayList;

public class NearbyFragment extends BaseSearchFragment {
	
	/**
	 * List index equals the row position in the category list, so selectCategory can look up the
	 * tapped category by position.
	 */
	private ArrayList<Category> c_categories=null;
	private CategoryListAdapter c_adapter;
	private TextView txt_result_heder,txt_resultCount;
	ImageButton btn_next,btn_previous;
	/**
	 * The latest category task; it is cancelled when another category is tapped, so an older
	 * response cannot overwrite a newer one.
	 */
	private GetYelpResultsOperation getYelpResultsOperation;
	
	
	public void onCreate(Bundle savedInstanceState) {
		
		// The menu callback is requested, but onCreateOptionsMenu adds no items.
		setHasOptionsMenu(true);
		getJsonFromYelp = new GetJasonFromYelp();
		super.onCreate(savedInstanceState);
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_nearby, container, false);
		
		// Kept as fields so enablePrevNext can re-enable them without looking them up again.
		btn_next = (ImageButton) v.findViewById(R.id.btn_next);
		btn_previous = (ImageButton) v.findViewById(R.id.btn_previous);
		txt_resultCount =  (TextView) v.findViewById(R.id.txt_resultCount);
		
		tab = 2;
		// The flipper, flip flag and slide animation are inherited fields, set here before any
		// request can finish and call switchView.
		flipper = (ViewFlipper) v.findViewById(R.id.flipper1);
		flip = false;
		slider = new SlideAnimation();
		
		ImageButton previous = (ImageButton) v.findViewById(R.id.btn_previous);
		previous.setOnClickListener(yelpPreviousListner);
		ImageButton next = (ImageButton) v.findViewById(R.id.btn_next);
		next.setOnClickListener(yelpNextListner);
		getJsonFromYelp = new GetJasonFromYelp();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
		// a rebuilt view replaces the engine the earlier view made
		if(tts != null)
			tts.shutdown();
		// The fragment itself is passed as the engine's init listener.
		tts = new TextToSpeech(activity, this);
		
		inflateNearbyList(v);
		
		return v;
		
	}
	
	/**
	 * Adds no items, so this fragment contributes nothing to the action bar menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
	
	@Override
	public void onDestroy() {
		
		// Releases the speech engine created in onCreateView.
		if(tts != null) {
			
	        tts.stop();
	        tts.shutdown();
	    }
		
		super.onDestroy();
	}
	
	private void inflateNearbyList(View v) {
		
		ListView c_List = (ListView)v.findViewById(R.id.category_list);
		
		// The two arrays are read in parallel by index, so the filter array must have at least as
		// many entries as the name array.
		String[] categories = getResources().getStringArray(R.array.categories);
		String[] category_fs = getResources().getStringArray(R.array.category_filter_strings);
		c_List.setDivider(getResources().getDrawable(R.drawable.divider));
		c_List.setDividerHeight(2);
		
		c_categories = new ArrayList<Category>();
		// Each category gets its array index as its id, so the id, the list position and the index
		// in c_categories all match.
		for(int i=0;i<categories.length;i++){
			Category cat = new Category(i,categories[i],category_fs[i],0);
			
			c_categories.add(cat);
		}
		
		c_adapter =new CategoryListAdapter(activity,R.layout.category_list_item,c_categories);
		c_List.setAdapter(c_adapter);
		c_List.setOnItemClickListener(nearbyItemClickListener);
	}
	
	/**
	 * Without a connection only a dialog is shown; otherwise the tapped row's spinner appears and
	 * the word "loading" is spoken before the request starts.
	 */
	private AdapterView.OnItemClickListener nearbyItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        	boolean hasInternet = haveInternet(activity);
        	
        	if(!hasInternet) {
        		
        		showNoConnectionDialog(activity);
        	}
        	else {
        		
        		ProgressBar bar = (ProgressBar) view.findViewById(R.id.prgbr_nearby_result);
        		bar.setVisibility(View.VISIBLE);
        		speakOut("loading");
        		
	            selectCategory(view,position);
        	}
        }
        
        private void selectCategory(View view,int i) {
        	
        	String address = PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_address", "");
			// Any request still running, whether a category or a page request, is cancelled first
			// so that its late response cannot replace this one.
			if(asyncYelpRequest != null)
				asyncYelpRequest.cancel(true);
			
			
			// Old results are cleared and the tapped category is recorded before the new task
			// starts.
			results = null;
        	selectedCategory = i;
        	Category c = c_categories.get(i);
        	if(getYelpResultsOperation!=null){
        		getYelpResultsOperation.cancel(true);
        	}
        	getYelpResultsOperation = new GetYelpResultsOperation();
        	// The task is bound to the tapped row so it can hide that row's spinner when it
        	// finishes or is cancelled.
        	getYelpResultsOperation.setView(view);
        	asyncYelpRequest = getYelpResultsOperation;
        	
        	// A longitude of 0 is taken to mean there is no position fix; in that case the saved
        	// address is sent instead, with empty coordinates. The sixth argument is the page
        	// number, passed as the string "1" because the task only takes strings.
        	if(AbleRoadApplication.getLongitude() != 0 )

                getYelpResultsOperation.execute(AbleRoadApplication.getLatitude() + "",AbleRoadApplication.getLongitude() + "",c.getCategoryFilterString(),c.getCategoryName(),"1","");
        	
        	else if(address.length() > 0)
        		
        		getYelpResultsOperation.execute("", "", c.getCategoryFilterString(),c.getCategoryName(),"1",address);
        	
        	else {
        		
        		AbleRoadApplication.showLocationNotFoundDialog(activity);
        		// No task is started on this path, so the spinner shown by the click is hidden
        		// here.
        		view.findViewById(R.id.prgbr_nearby_result).setVisibility(View.INVISIBLE);
        	}
        }
    };
    
	
	
    private class GetYelpResultsOperation extends AsyncTask<String, Void, YelpResponse> {

        /**
         * Row whose spinner this task toggles; it stays null unless setView is called before
         * execute.
         */
        private View view;
    	
		@Override
		protected YelpResponse doInBackground(String... params) {
			
			// Parameters are latitude, longitude, filter string, category name, page and address,
			// in the order selectCategory passes them. For a category named "Parks" the title
			// becomes "Nearby Parks".
			YelpResponse yelpResponse = getJsonFromYelp.getResultsByCategory(activity,params[0],params[1],params[2],params[3],Integer.parseInt(params[4]),params[5]);
			yelpResponse.setResultsTitle("Nearby "+params[3]);
			return yelpResponse;
		}

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Both cancellation callbacks hide the row spinner, since onPostExecute does not run
            // after a cancel.
            if(view != null)
            	view.findViewById(R.id.prgbr_nearby_result).setVisibility(View.INVISIBLE);
        }
        
        public void setView(View view){
        	this.view = view;
        }

        @Override
        protected void onCancelled(YelpResponse yelpResponse) {
            super.onCancelled(yelpResponse);
            if(view != null)
            	view.findViewById(R.id.prgbr_nearby_result).setVisibility(View.INVISIBLE);
        }
        
        @Override
		protected void onPostExecute(YelpResponse yelpResponse) {

			// the fragment's view is gone when the user left before the page came
			if(getView() == null)
				return;
			// On failure only the spinner is hidden; the category list stays on screen and the
			// saved page is kept.
			boolean success = getJsonFromYelp.isYelpSuccess(activity,yelpResponse.getError());
			if(success){
				
				// resultsTitle is stored so that later page requests can reuse it as their
				// subtitle.
				results = yelpResponse.getArResults();
				resultsTitle = yelpResponse.getResultsTitle();
				
				inflateResultList(results);
				fromSearch = false;
				subTitle = yelpResponse.getResultsTitle();
				((ActionBarActivity)activity).getSupportActionBar().setSubtitle(subTitle);
				
				// Worked example if RESULTSPP were 20: page 3 of 4 gives 41 to 60. On a last page
				// 3 with a count of 47, the remainder is 7, so the range is 41 to 47. With a count
				// of 60 the remainder 0 becomes 20, giving 41 to 60.
				int tempFrom = (yelpResponse.getPage() - 1) * GetJasonFromYelp.RESULTSPP + 1;
				int tempTo;
            	
				if (yelpResponse.getPage() < yelpResponse.getPageCount()) {
					
	               	tempTo = tempFrom + GetJasonFromYelp.RESULTSPP - 1;
	               	
				} 
				else {
				
					// a full last page holds 20 results, not 0
					int lastPageResults = yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP;
					if (lastPageResults == 0 && yelpResponse.getCount() > 0) {
						lastPageResults = GetJasonFromYelp.RESULTSPP;
					}
					tempTo = tempFrom + lastPageResults - 1;
				}
				
				txt_resultCount.setText(String.format("Showing %d to %d of %d suggestions", tempFrom, tempTo, yelpResponse.getCount()));
				setLightBulbs(yelpResponse.getPage(), yelpResponse.getPageCount(),getView());
				showPreviousNextButtons(yelpResponse.getPage(), yelpResponse.getPageCount(),getView());
				// The prev/next listeners count from this value, so it always holds the page the
				// server last confirmed.
				yelpResultPager = yelpResponse.getPage();
				
				// Slides from the category list to the filled result list.
				switchView(Constants.SLIDE_RIGHT, 0);
			}
			
			if(view != null)
				view.findViewById(R.id.prgbr_nearby_result).setVisibility(View.INVISIBLE);   	
		}
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(view != null)
            	view.findViewById(R.id.prgbr_nearby_result).setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * Disables the tapped button, cancels any running request and asks for the page before the
     * current one.
     */
    protected View.OnClickListener yelpPreviousListner = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			v.setEnabled(false);
			if(asyncYelpRequest != null)
				asyncYelpRequest.cancel(true);
			speakOut("loading");
			// The page moves only when a response comes back: it is then set to the page the server
			// reports, so a failed request leaves it as it was.
			GetYelpPreviosNextOperation getYelpPreviosNextOperation = new GetYelpPreviosNextOperation();
			asyncYelpRequest = getYelpPreviosNextOperation;
			getYelpPreviosNextOperation.execute(yelpResultPager - 1);
		}
	};
	
	/**
	 * Same as the previous listener, but asks for the page after the current one.
	 */
	protected View.OnClickListener yelpNextListner = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			v.setEnabled(false);
			if(asyncYelpRequest != null)
				asyncYelpRequest.cancel(true);
			speakOut("loading");
			GetYelpPreviosNextOperation getYelpPreviosNextOperation = new GetYelpPreviosNextOperation();
			asyncYelpRequest = getYelpPreviosNextOperation;
			getYelpPreviosNextOperation.execute(yelpResultPager + 1);
		}
	};
	
	
	private class GetYelpPreviosNextOperation extends AsyncTask<Integer, Void, YelpResponse> {

        
		@Override
		protected YelpResponse doInBackground(Integer... params) {
			
			// Only the page number is sent. The subtitle reuses resultsTitle, which the last
			// category response saved, so it does not change between pages.
			YelpResponse yelpResponse = getJsonFromYelp.getCatPreviosOrNextPage(activity, params[0]);
			yelpResponse.setResultsTitle(resultsTitle);
			return yelpResponse;
		}

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            View v = getView();
            
            if(v != null)
            	v.findViewById(R.id.pb_results_list).setVisibility(View.GONE);
        }
        
        @Override
		protected void onPostExecute(YelpResponse yelpResponse) {

			View v = getView();
			// the fragment's view is gone when the user left before the page came
			if(v == null)
				return;
			boolean success = getJsonFromYelp.isYelpSuccess(activity,yelpResponse.getError());
			if(success){
				
				results = yelpResponse.getArResults();
				inflateResultList(results);
				subTitle = yelpResponse.getResultsTitle();
				((ActionBarActivity)activity).getSupportActionBar().setSubtitle(subTitle);
				TextView txtCount = (TextView) v.findViewById(R.id.txt_resultCount);
				// Same range as the category task, worked another way: with a count of 40 on page
				// 2 of 2, the remainder 0 becomes 20 and the range is 21 to 40. On a page that is
				// not the last, it is always a full page.
				int tempFrom = (yelpResponse.getPage() - 1) * GetJasonFromYelp.RESULTSPP + 1;
            	int tempTo;
            	if (yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP != 0) {
            		tempTo = yelpResponse.getCount() % GetJasonFromYelp.RESULTSPP;
            	} else {
                	tempTo = GetJasonFromYelp.RESULTSPP;
                }
            	if (yelpResponse.getPage() < yelpResponse.getPageCount()) {
	               	tempTo = tempFrom + GetJasonFromYelp.RESULTSPP - 1;
				} else {
					tempTo = tempFrom + tempTo - 1;
				}
            	txtCount.setText(String.format("Showing %d to %d of %d suggestions", tempFrom, tempTo, yelpResponse.getCount()));

            	setLightBulbs(yelpResponse.getPage(), yelpResponse.getPageCount(), getView());
            	showPreviousNextButtons(yelpResponse.getPage(), yelpResponse.getPageCount(), getView());
            	yelpResultPager = yelpResponse.getPage();
			}
			// Runs on success and on failure alike, so the spinner and the buttons disabled by the
			// click and by onPreExecute never stay stuck.
			v.findViewById(R.id.pb_results_list).setVisibility(View.GONE);
			enablePrevNext();
		}
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View v = getView();
            // Shows the list spinner and disables both buttons, so no second page request can
            // start while this one runs.
            v.findViewById(R.id.pb_results_list).setVisibility(View.VISIBLE);
            ImageButton previous = (ImageButton) v.findViewById(R.id.btn_previous);
            ImageButton next = (ImageButton) v.findViewById(R.id.btn_next);
            previous.setEnabled(false);
            next.setEnabled(false);
        }

    }
    
    /**
     * Works through the fields captured in onCreateView, not through a fresh lookup in the current
     * view.
     */
    private void enablePrevNext() {
    	
    	btn_next.setEnabled(true);
		btn_previous.setEnabled(true);
    }

}
