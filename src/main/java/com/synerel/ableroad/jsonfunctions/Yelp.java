/*
 * Builds OAuth-signed GET requests to the Yelp v2 search and business endpoints and returns the
 * raw response body as a string. Each static entry point creates a new Yelp from the class's four
 * credential constants. It then passes its String array, by position, to one instance method. The
 * instance holds a scribe OAuthService and an access Token. Both are set once in the constructor
 * and sign every request the instance sends.
 */
package com.synerel.ableroad.jsonfunctions;

import android.util.Log;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class Yelp {
	/**
	 * These four values feed only the static entry points; the constructor itself takes its
	 * credentials as arguments.
	 */
	private static final String YELP_CONSUMER_KEY_V2 = "YOUR_YELP_CONSUMER_KEY"; 
	private static final String YELP_CONSUMER_SECRET_V2 = "YOUR_YELP_CONSUMER_SECRET";
	private static final String YELP_TOKEN_V2 = "YOUR_YELP_TOKEN";
	private static final String YELP_TOKEN_SECRET_V2 = "YOUR_YELP_TOKEN_SECRET";
    OAuthService service;
    Token accessToken;
    /**
     * Setup the Yelp API OAuth credentials.
     * 
     * @param consumerKey Consumer key
     * @param consumerSecret Consumer secret
     * @param token Token
     * @param tokenSecret Token secret
     */
    public Yelp(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        // The service signs with the YelpApi2 provider and the given key pair; debug() turns on
        // the library's debug output.
        this.service = new ServiceBuilder().debug().provider(YelpApi2.class).apiKey(consumerKey).apiSecret(consumerSecret).build();
        this.accessToken = new Token(token, tokenSecret);
    }

    /**
     * Creates and sends a request to the Search API by term and location.
     * 
     * @param term <tt>String</tt> of the search term to be queried
     * @param latitude <tt>String</tt> of the latitude
     * @param longitude <tt>String</tt> of the longitude
     * @param location <tt>String</tt> city name
     * @param offset <tt>String</tt> of the result offset
     * @return <tt>String</tt> JSON Response
     */
    public String search(String term, String latitude, String longitude, String location, String offset) {
        OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.yelp.com/v2/search");
    	// A non-empty location takes precedence over coordinates; with an empty one the ll
    	// parameter becomes "latitude,longitude", e.g. "32.1,34.8". A null location throws here.
    	if(location.length()>0)
    		request.addQuerystringParameter("location", location);
    	else
    		request.addQuerystringParameter("ll", latitude+","+longitude);
        request.addQuerystringParameter("term", term);
        request.addQuerystringParameter("offset", offset);
        // Sort mode and page size are fixed, and the offset string is sent unchanged, so paging
        // through results is left to the caller.
        request.addQuerystringParameter("sort", "1");
        request.addQuerystringParameter("limit", "20");
        Response response = null;
		// Signing or sending failures are logged under the yelp_api tag and rethrown, so response
		// is never read while still null.
		try {
			service.signRequest(this.accessToken, request);
			response = request.send();
		} catch (Exception e) {
			Log.w("yelp_api","error " + e.getMessage());
			throw e;
		}
		return response.getBody();
    }
    
    
    /**
     * Category search that falls back to the address text when the coordinates are missing or
     * unusable.
     */
    public String searchCat(String latitude, String longitude, String category_filter, String offset, String address) {
        OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.yelp.com/v2/search");
        Double parsedLatitude = 0.0;
        // If latitude does not parse, the exception is only logged and parsedLatitude stays 0.0.
        // E.g. "", "abc" and "0" all send location=address, while "32.08" sends ll.
        try{
        	parsedLatitude = Double.parseDouble(latitude);
        } catch(Exception e){
        	Log.i("Search near all", "no location");
        }
    	if(latitude.length()==0 || parsedLatitude==0.0)
    		request.addQuerystringParameter("location", address);
    	else
    		request.addQuerystringParameter("ll", latitude+","+longitude);
        request.addQuerystringParameter("category_filter", category_filter);
        request.addQuerystringParameter("offset", offset);
        request.addQuerystringParameter("limit", "20");
        request.addQuerystringParameter("sort", "1");
        // Unlike search, failures here propagate without being logged.
        service.signRequest(this.accessToken, request);
        Response response = request.send();

        return response.getBody();
    }

    /**
     * Nearby search for at most 5 results within radius_filter; it needs a usable latitude and
     * never falls back to an address.
     */
    public String searchNearAll(String latitude, String longitude, String radius_filter) {
        OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.yelp.com/v2/search");
        Double parsedLatitude = 0.0;
        try{
        	parsedLatitude = Double.parseDouble(latitude);
        } catch(Exception e){
        	Log.i("Search near all", "no location");
        }
    	// Same rule as searchCat: an empty, unparsable or zero latitude skips the request
    	// entirely.
    	if(latitude.length()!=0 && parsedLatitude!=0){
            request.addQuerystringParameter("ll", latitude+","+longitude);
            request.addQuerystringParameter("limit", "5");
            request.addQuerystringParameter("sort", "1");
            request.addQuerystringParameter("radius_filter", radius_filter);
            service.signRequest(this.accessToken, request);
            Response response = request.send();
            return response.getBody();
    	}
        // Without a location the return value is the enum name "NO_LOCATION" rather than JSON, so
        // callers must check for that string before parsing.
        return GetJasonFromYelp.Result.NO_LOCATION.name();
    }

    
    /**
     * Runs a term search with the app's Yelp credentials.
     * 
     */
    public static String searchTerm(String[] args) {
        // A new Yelp is built per call; args must hold term, latitude, longitude, location and
        // offset in that order, and a shorter array throws ArrayIndexOutOfBoundsException.
        Yelp yelp = new Yelp(YELP_CONSUMER_KEY_V2, YELP_CONSUMER_SECRET_V2, YELP_TOKEN_V2, YELP_TOKEN_SECRET_V2);
        return yelp.search(args[0], args[1], args[2], args[3], args[4]);
    }

    public static String searchNearAll(String[] args) {
        Yelp yelp = new Yelp(YELP_CONSUMER_KEY_V2, YELP_CONSUMER_SECRET_V2, YELP_TOKEN_V2, YELP_TOKEN_SECRET_V2);
        // args order: latitude, longitude, radius filter.
        return yelp.searchNearAll(args[0], args[1], args[2]);
    }

    public static String searchCategory(String[] args) {
        Yelp yelp = new Yelp(YELP_CONSUMER_KEY_V2, YELP_CONSUMER_SECRET_V2, YELP_TOKEN_V2, YELP_TOKEN_SECRET_V2);
        // args order: latitude, longitude, category filter, offset, address.
        return yelp.searchCat(args[0], args[1], args[2], args[3], args[4]);
    }
    
    public static String searchBusiness(String[] args){
        Yelp yelp = new Yelp(YELP_CONSUMER_KEY_V2, YELP_CONSUMER_SECRET_V2, YELP_TOKEN_V2, YELP_TOKEN_SECRET_V2);
        // args[0] is the business id, appended as-is to the business endpoint path.
        return yelp.searchById(args[0]);    	
    }

    private String searchById(String yelp_id){
    	 OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.yelp.com/v2/business/"+yelp_id);
    	 service.signRequest(accessToken, request);
         Response response = request.send();   
         System.out.println(response);
    	return response.getBody();
    }
}
