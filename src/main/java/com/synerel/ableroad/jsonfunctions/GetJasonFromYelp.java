/*
 * Runs Yelp searches (by category, by term, near a point, or by business id) through the Yelp
 * class and turns each business in the JSON reply into a ResultItem numbered across pages. It then
 * asks the AbleRoad service for its data on those same ids in one URL request and merges every
 * matching entry into the items. Every search path returns a YelpResponse whose error is a Result
 * value, and isYelpSuccess turns that value into an alert. Category and term searches save their
 * arguments in default SharedPreferences so the paging methods can repeat them with only a new
 * page number, which means one of those searches must run before paging.
 */
package com.synerel.ableroad.jsonfunctions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.utils.Installation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.exceptions.OAuthConnectionException;

public class GetJasonFromYelp {
	/**
	 * Page size, used both for the offset sent to Yelp and for numbering results, so the two stay
	 * in step.
	 */
	public static final int RESULTSPP = 20;
	/**
	 * Radius sent to the AbleRoad service in getARResults; the near-all search sends
	 * CLOSE_RESULTS_RADIUS to Yelp instead.
	 */
	private static final String RADIUS = "5";
	private static final String ABLEROAD_READ_URL = "https://service.example/Friendly/rest?xml=";
	private static final int CLOSE_RESULTS_RADIUS = 2000;
	
	/**
	 * Outcome codes stored in YelpResponse; four of them mirror the Yelp error id strings matched
	 * in getYelpError, and NO_LOCATION is also compared by name against the raw near-all reply.
	 */
	public static enum Result {
		SUCCESS, NO_CONNECTION, NO_YELP_CONNECTION, NO_RESULTS, INVALID_SIGNATURE, YELP_ERROR, UNAVAILABLE_FOR_LOCATION, AREA_TOO_LARGE, MULTIPLE_LOCATIONS, NO_LOCATION
    }

    /**
     * Category search for one page. The arguments are saved to preferences before the request so
     * getCatPreviosOrNextPage can replay them. Any exception outside the inner error probe ends as
     * NO_CONNECTION, including a missing "total" or "businesses" field.
     */
    public YelpResponse getResultsByCategory(Context ctx, String latitude, String longitude,
    		String categoryFilterString, String categoryName, int page, String address){
    	Calendar rightNow = Calendar.getInstance();
    	long startTime = rightNow.getTimeInMillis();
    	// The offset is the zero-based index of the page's first result: page 1 gives 0, page 3
    	// gives 40.
    	String[] args = {""+latitude, ""+longitude, categoryFilterString, ""+((page-1)*RESULTSPP), address};
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);	      
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("yelp_lat_attr", ""+latitude);
    	editor.putString("yelp_long_attr", ""+longitude);
    	editor.putString("yelp_catFilterString_attr", categoryFilterString);
    	editor.putString("yelp_catName_attr", categoryName);
    	editor.putString("yelp_address", address);
    	// commit writes synchronously, so the saved values are in place before the network call
    	// starts.
    	editor.commit();
    	YelpResponse yelpResponse = new YelpResponse();
    	try {
			JSONObject jResponse = new JSONObject(Yelp.searchCategory(args));

			// getJSONObject throws when the reply has no "error" key, so the catch branch below is
			// the normal success path, not error handling.
			try {
				JSONObject error = jResponse.getJSONObject("error");
				yelpResponse.setError(getYelpError(error));
			} catch (Exception e) {
			    
			    rightNow = Calendar.getInstance();
		    	long jsonTime = rightNow.getTimeInMillis();
		    	Log.w("Get_Yelp", "get json is time is: " + (jsonTime - startTime));
		    	
				// Total matches reported by Yelp across all pages, not the size of this page.
				int count = jResponse.getInt("total");
				yelpResponse.setCount(count);
				yelpResponse.setPageCount(RESULTSPP);
				yelpResponse.setPage(page);
				
				// On a parse failure getSearchResults returns null, so size() throws and the outer
				// catch reports NO_CONNECTION.
				ArrayList<ResultItem> yelpResults = getSearchResults(jResponse.getJSONArray("businesses"), page);
				if(yelpResults.size() == 0){
					yelpResponse.setError(Result.NO_RESULTS);
				} else {
					// Location and term are empty here, so the AbleRoad request carries only the
					// category and the coordinates as filters.
					ArrayList<ResultItem> arResults = getARResults(ctx, yelpResults, latitude, longitude, "", categoryFilterString, categoryName, "");
					rightNow = Calendar.getInstance();
			    	long arTime = rightNow.getTimeInMillis();
			    	Log.w("Get_Yelp", "get ar suggestions time is: " + (arTime - jsonTime));
					yelpResponse.setArResults(arResults);
				}
			}
		} catch (Exception e) {
    		e.printStackTrace();
    		yelpResponse.setError(Result.NO_CONNECTION);
		}
    	return yelpResponse;
    }
	/**
	 * Lists businesses within CLOSE_RESULTS_RADIUS of a point, always as page 1. Unlike the other
	 * searches, an OAuthConnectionException is reported separately as NO_YELP_CONNECTION. The
	 * reply may also be the bare text NO_LOCATION instead of JSON.
	 */
	public YelpResponse getNearAll(Context ctx, String latitude, String longitude){
    	Calendar rightNow = Calendar.getInstance();
    	long startTime = rightNow.getTimeInMillis();
    	String[] args = {""+latitude, ""+longitude, CLOSE_RESULTS_RADIUS+""};
    	YelpResponse yelpResponse = new YelpResponse();
    	try {
    		String result = Yelp.searchNearAll(args);
    		if(result.equalsIgnoreCase(Result.NO_LOCATION.name())){
    			yelpResponse.setError(Result.NO_LOCATION);
    		} else {
    			JSONObject jResponse = new JSONObject(result);
				try {
					JSONObject error = jResponse.getJSONObject("error");
					yelpResponse.setError(getYelpError(error));
				} catch (Exception e) {
					rightNow = Calendar.getInstance();
			    	long jsonTime = rightNow.getTimeInMillis();
			    	Log.w("Get_Yelp", "get json is time is: " + (jsonTime - startTime));
			    	
					ArrayList<ResultItem> yelpResults = getSearchResults(jResponse.getJSONArray("businesses"), 1);
					if(yelpResults.size() == 0){
						yelpResponse.setError(Result.NO_RESULTS);
					} else {
						ArrayList<ResultItem> arResults = getARResults(ctx, yelpResults, latitude, longitude, null, "", "", "");
						rightNow = Calendar.getInstance();
				    	long arTime = rightNow.getTimeInMillis();
				    	Log.w("Get_Yelp", "get ar suggestions time is: " + (arTime - jsonTime));
						yelpResponse.setArResults(arResults);
						// The count here is the number of merged items on this one page, not a
						// Yelp total, and no page fields are set.
						yelpResponse.setCount(arResults.size());
					}
				}
    		}
		} catch (OAuthConnectionException e){
			e.printStackTrace();
			yelpResponse.setError(Result.NO_YELP_CONNECTION);
		} catch (Exception e) {
    		e.printStackTrace();
    		yelpResponse.setError(Result.NO_CONNECTION);
		}
    	return yelpResponse;
    }
    /**
     * Maps the Yelp error id to a Result, and any unrecognized id gives YELP_ERROR. A missing id
     * throws JSONException, which the callers' inner catch treats like a reply with no error.
     */
    public Result getYelpError(JSONObject error) throws JSONException{
    	if(error.getString("id").equals("INVALID_SIGNATURE"))
    		return Result.INVALID_SIGNATURE;
    	else if(error.getString("id").equals("UNAVAILABLE_FOR_LOCATION"))
    		return Result.UNAVAILABLE_FOR_LOCATION;
    	else if(error.getString("id").equals("AREA_TOO_LARGE"))
    		return Result.AREA_TOO_LARGE;
    	else if(error.getString("id").equals("MULTIPLE_LOCATIONS"))
    		return Result.MULTIPLE_LOCATIONS;
    	else return Result.YELP_ERROR;
    }
    /**
     * Replays the last category search with a new page; if none was saved, every argument is an
     * empty string. Setting the page again matters on error paths, where getResultsByCategory
     * leaves the page unset.
     */
    public YelpResponse getCatPreviosOrNextPage(Context ctx, int page){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String latitude = prefs.getString("yelp_lat_attr", "");  
		String longitude = prefs.getString("yelp_long_attr", "");
		String categoryFilterString = prefs.getString("yelp_catFilterString_attr", ""); 
		String categoryName = prefs.getString("yelp_catName_attr", ""); 
		String address = prefs.getString("yelp_address", "");  
		YelpResponse response = getResultsByCategory(ctx, latitude, longitude, categoryFilterString, categoryName, page, address);
		response.setPage(page);
		return response;
    }
    
    /**
     * Same flow as getResultsByCategory, but by free-text term and location; args[0] is the term
     * and args[3] the location, and both are forwarded to the AbleRoad request.
     */
    public YelpResponse getResultsByTerm(Context ctx, String latitude, String longitude, String term, String location, int page){
    	
    	Calendar rightNow = Calendar.getInstance();
    	long startTime = rightNow.getTimeInMillis();
    	String[] args = {term, ""+latitude, ""+longitude, location, ""+((page-1)*RESULTSPP)};
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);	      
    	SharedPreferences.Editor editor = prefs.edit();
    	// Latitude and longitude share keys with the category search, so whichever search ran last
    	// supplies the coordinates for both paging methods.
    	editor.putString("yelp_lat_attr", ""+latitude);
    	editor.putString("yelp_long_attr", ""+longitude);
    	editor.putString("yelp_search_attr", term);
    	editor.putString("yelp_location_attr", location);
    	editor.commit();
    	YelpResponse yelpResponse = new YelpResponse();
    	try {
			JSONObject jresponse = new JSONObject(Yelp.searchTerm(args));
    		try {
				JSONObject error = jresponse.getJSONObject("error");
				yelpResponse.setError(getYelpError(error));
			}catch (Exception e) {
				rightNow = Calendar.getInstance();
		    	long jsonTime = rightNow.getTimeInMillis();
		    	Log.w("Get_Yelp", "get json is time is: " + (jsonTime - startTime));
		    	
				int count = jresponse.getInt("total");
				yelpResponse.setCount(count);
				yelpResponse.setPageCount(RESULTSPP);
				yelpResponse.setPage(page);
				
				ArrayList<ResultItem> yelpResults = getSearchResults(jresponse.getJSONArray("businesses"), page);
				if(yelpResults.size() == 0){
					yelpResponse.setError(Result.NO_RESULTS);
				} else {
					 ArrayList<ResultItem> arResults = getARResults(ctx, yelpResults, latitude, longitude, args[3], "", "", args[0]);
					 rightNow = Calendar.getInstance();
				     long arTime = rightNow.getTimeInMillis();
				     Log.w("Get_Yelp", "get ar suggestions time is: " + (arTime - jsonTime));
					 yelpResponse.setArResults(arResults);
				}
    		}
		} catch (Exception e) {
    		e.printStackTrace();
    		yelpResponse.setError(Result.NO_CONNECTION);
		}
    	return yelpResponse;
    }
    
    /**
     * Fetches one business by Yelp id. Only INVALID_SIGNATURE is told apart here; every other
     * error id becomes YELP_ERROR without going through getYelpError.
     */
    public YelpResponse getBusinessById(Context ctx, String yelpId){
    	String[]args = {yelpId};
    	YelpResponse yelpResponse = new YelpResponse();
    	JSONObject jResponse = null;
    	try {
			jResponse = new JSONObject(Yelp.searchBusiness(args));
		} catch (Exception e1) {
			e1.printStackTrace();
			yelpResponse.setError(Result.NO_CONNECTION);
			return yelpResponse;
		}
		try{
			JSONObject error = jResponse.getJSONObject("error");
			if(error.getString("id").equals("INVALID_SIGNATURE"))
				yelpResponse.setError(Result.INVALID_SIGNATURE);
			else
				yelpResponse.setError(Result.YELP_ERROR);
			return yelpResponse;
		} catch (Exception e) {
			// no error object: the response is the business itself
		}	
		try{
			ArrayList<ResultItem> yelpResults = new ArrayList<ResultItem>();
	    	// With no error key, the whole reply is parsed as a single business, numbered 1.
	    	yelpResults.add(new ResultItem(jResponse));
	    	yelpResponse.setCount(1);
			yelpResponse.setPageCount(RESULTSPP);
			yelpResponse.setPage(1);
	    	
			if(yelpResults.size() == 0){
				yelpResponse.setError(Result.NO_RESULTS);
			} else {
				// The AbleRoad request carries the id with coordinates "0","0" and an empty term,
				// location and category.
				ArrayList<ResultItem> arResults = getARResults(ctx, yelpResults, "0", "0", "", "", "", "");						
				arResults.get(0).setResultNumber(1);
				yelpResponse.setArResults(arResults);
			}
		} catch (Exception e) {
    		e.printStackTrace();
    		yelpResponse.setError(Result.NO_CONNECTION);
		}
		return yelpResponse;
    }
    /**
     * Replays the last term search with a new page from the saved preferences, using empty strings
     * if no term search has been saved.
     */
    public YelpResponse getTermPreviosOrNextPage(Context ctx, int page){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String latitude = prefs.getString("yelp_lat_attr", "");  
		String longitude = prefs.getString("yelp_long_attr", "");
		String term = prefs.getString("yelp_search_attr", ""); 
		String location = prefs.getString("yelp_location_attr", ""); 
		YelpResponse response = getResultsByTerm(ctx, latitude, longitude, term, location, page);
		response.setPage(page);
		return response;
    }

    /**
     * Parses each business into a ResultItem and numbers them across pages: on page 2, the third
     * item gets (2-1)*20+3 = 23. Any parse error discards the whole page and returns null, not an
     * empty list.
     */
    private ArrayList<ResultItem> getSearchResults(JSONArray jSearchResults, int page){
    	ArrayList<ResultItem> resultArray = new ArrayList<ResultItem>();
		try {
			
			// go over the json objects in the array
			for (int i = 0; i < jSearchResults.length(); i++) {
				// parse the business info in the JSON
				JSONObject jSearchResult = jSearchResults.getJSONObject(i);				
				ResultItem res = new ResultItem(jSearchResult);
				resultArray.add(res);
			}
			
			// update the result number field
			for (int i = 0; i < resultArray.size(); i++) {
				resultArray.get(i).setResultNumber(((page-1) * RESULTSPP) + (i+1));
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			// log the error
			Log.e("ClashActivity", "Error " + e.toString());
			// an error has occurred
			resultArray = null;
		}
		return resultArray;  
	}
	
    /**
     * Sends all ids in one request to the AbleRoad read URL. The query is the percent-encoded XML
     * list, then client info, then term, location, category, coordinates and RADIUS. If the
     * request fails the response stays null, and the Yelp items are still returned without
     * AbleRoad content.
     */
    public ArrayList<ResultItem> getARResults(Context context, ArrayList<ResultItem> yelpResults, String latitude,      
  	      String longitude, String location, String categoryFilterString, String categoryName, String term){
      	
  	  ArrayList<String> businessIds = new ArrayList<String>();
	  for (ResultItem item : yelpResults) {
	    businessIds.add(item.getId());
	  }
	  
	  String theRequestXML = CreateRequestXml( businessIds );
	  String theMiddle = String.format( "%s%s%s", "%3Cbusinesses%20json=%22true%22%3E", theRequestXML, "%3C/businesses%3E" );
	  String theFinal = appendClientInfo(context, theMiddle);
	  // Term, location and category are encoded; latitude and longitude go in as given.
	  String extras = String.format("&term=%s&location=%s&category=%s&lat=%s&long=%s&radius=%s",
			  Uri.encode(term), Uri.encode(location), Uri.encode(categoryFilterString), latitude, longitude, RADIUS);
	  
	  String jsonUrl = String.format("%s%s%s", ABLEROAD_READ_URL, theFinal, extras);
	  JSONObject jArResponse = null;
	  try {
		  jArResponse = JSONfunctions.getJSONfromURL(jsonUrl);
	  } catch (Exception e) {
		e.printStackTrace();
	  }
	  return inflateSearchResults(context, yelpResults, jArResponse, categoryName);
    }
    
    /**
     * Sets the main category on every item, then for each item scans all AbleRoad entries and adds
     * content from each one whose nexID equals the item's id, so a duplicate entry is added twice.
     * With a null response or no businesses array, the list is empty and items get only the
     * category.
     */
    private ArrayList<ResultItem> inflateSearchResults(Context context, ArrayList<ResultItem> yelpResults, JSONObject jArResponse, String category){	
      JSONArray jArReviews =  new JSONArray();
      try {
    	 if(jArResponse != null)
    		 jArReviews = jArResponse.getJSONArray("businesses");
      } catch (JSONException e1) {
  		e1.printStackTrace();
      }
      JSONObject jArReview = null;
      for (ResultItem yelpResult : yelpResults) {	
    	yelpResult.setMainCategory(category);
  		for(int i = 0; i < jArReviews.length(); i++){
      	  try {
    	      jArReview = jArReviews.getJSONObject(i);
  		  } catch (JSONException e) {
  			e.printStackTrace();
  		  }
  		    try {
  		    	if(jArReview != null && yelpResult.getId().equals(jArReview.getString("nexID")))
  		    		yelpResult.addARContent(context, jArReview);		    	
 		    } catch (JSONException e) {
 		    	e.printStackTrace();
 		    }
      	}
      }
      return yelpResults;
    }
    
    /**
     * Builds one percent-encoded newexternalID element per id, in list order, with each id
     * URL-encoded as UTF-8; an empty list gives an empty string.
     */
    private  String CreateRequestXml(ArrayList<String> businessIds){
    	String theBusiness = null;
    	String theXml = "";
    	for(String businessId:businessIds){
    		try {
    			theBusiness = URLEncoder.encode( businessId, "UTF-8" );
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		theXml = String.format( "%s%s%s%s", theXml, "%3CnewexternalID%3E", theBusiness, "%3C/newexternalID%3E" );
    	}
    	return theXml;
    }
    
    /**
     * Appends referer, version, an empty user and the installation id as anon. versionName stays
     * "0" when there is no package manager or no package info, and the mobile and tablet flags are
     * fixed at 1 and 0.
     */
    private String appendClientInfo(Context context, String query){
    	String udid =  Installation.id(context);
    	String isMobile = "1";
    	String isTablet = "0";
        String versionName = "0";
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    	return String.format( "%s&referer=android_client-v%s-m%s-t%s&version=%s&user=%s&anon=%s", 
    			query, versionName, isMobile, isTablet, versionName, "", udid );
    }
   
	/**
	 * Returns true only for SUCCESS. Every other value first shows an alert on ctx and then
	 * returns false, so callers can stop on false without showing their own message.
	 */
	public boolean isYelpSuccess(Context ctx, Result error){
		switch (error){
		case SUCCESS:
			return true;
		case NO_RESULTS:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.no_results_title, ctx.getString(R.string.error_there_are_no_results_for_this_term));
			break;
		case INVALID_SIGNATURE:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.yelp_connection_error, ctx.getString(R.string.error_there_is_a_problem_connecting_to_yelp));
			break;
		case YELP_ERROR:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.yelp_connection_error, ctx.getString(R.string.error_there_is_a_problem_connecting_to_yelp_please_try_again_later));
			break;
		case NO_CONNECTION:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.no_connection_title, ctx.getString(R.string.error_there_seems_to_be_a_problem_with_your_connection_to_the_internet));
			break;
		case NO_YELP_CONNECTION:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.no_connection_title, ctx.getString(R.string.there_seems_to_be_a_problem_connecting_to_yelp));
			break;
		case UNAVAILABLE_FOR_LOCATION:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, "Location Error", "API unavailable in this location");
			break;
		case MULTIPLE_LOCATIONS:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, "Location Error", "Multiple locations match query");
			break;
		case AREA_TOO_LARGE:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, "Location Error", "Location specified an area that is too large to search in");
			break;
		case NO_LOCATION:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, "Location Error", "Location not found");
			break;
		default:
			AbleRoadApplication.getInstance();
			AbleRoadApplication.showAlert(ctx, R.string.yelp_connection_error, ctx.getString(R.string.error_there_is_a_problem_connecting_to_yelp_please_try_again_later));
			break;	
		}
		return false;		
	}
}
