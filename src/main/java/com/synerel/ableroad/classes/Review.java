/*
 * Builds a review record for one place, copying location and listing details from a ResultItem
 * and, when JSON is supplied, the reviewer fields and per-category accessibility ratings. Ratings
 * arrive as comma-separated "name:value" pairs; setRatings files each pair into the mobility,
 * sight, hearing and cognitive lists by exact name match against resource string arrays. The
 * title-based getters expand a list into one entry per title, with 0 where nothing was rated. The
 * average getters skip zero ratings and pass the sum and count to myRounder, which snaps the mean
 * to a half step.
 */
package com.synerel.ableroad.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.synerel.ableroad.R;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String reviewId;
	private String businessName;
	private String city = "";
	private String Display_address = "";
	private String usState = "";
	private String zipcode = "";
	private String countryCode = "";
	private String phone = "";
	private String externalID = "";
	private String externalURL = "";
	private String latitude = "";
	private String longitude = "";
	/**
	 * Copied from the place in both constructors, separate from the per-category ratings averaged
	 * below.
	 */
	private float rating = 0;
	/**
	 * Hold only the names actually rated; they are filled by setRatings and setSingleRatings and
	 * may contain several entries with the same name.
	 */
	public ArrayList<Rating> mobilityRatings;
	public ArrayList<Rating> sightRatings;
	public ArrayList<Rating> hearingRatings;
	public  ArrayList<Rating> cognativeRatings;
	private String reviewerId;
	private String reviewerName;
	private String userFirstName = "";
	private String userLastName = "";
	private URL avatarUrl;
	private String reviewText;
	private String mainCategory = "";
	/**
	 * Joined into display strings by getNeighborhood and getCategories rather than returned as
	 * arrays.
	 */
	private String[] neighborhood;
	private String[] categories;
	private int reviewLikes;
	private int reviewerLikes;
	
	private String lastEditedDate = "";
	private String ourId = "";
	
	
	
	/**
	 * Needs a non-null place, because every place field is read after the JSON parsing whatever
	 * that parsing did.
	 */
	public Review(Context ctx, JSONObject object, ResultItem place) {
		
		mainCategory = place.getMainCategory();
		
		// The lists must exist before setRatings runs, since it appends into them.
		mobilityRatings = new ArrayList<Rating>();
		sightRatings = new ArrayList<Rating>();
		hearingRatings = new ArrayList<Rating>();
		cognativeRatings = new ArrayList<Rating>();
		
		// These reads share one try block, so the first missing or mistyped key skips every later
		// one; for example, a missing "at" leaves likes, the edit date and ourId at their
		// defaults.
		try {	
			setId(object.getString("nexID"));
			setReviewerId(object.getString("ri"));
			setReviewerName(object.getString("un"));
			setReviewText(object.getString("rv"));
			setRatings(ctx, object.getString("at"));
			setReviewLikes(object.getInt("nl"));
			setReviewerLikes(object.getInt("rl"));
			setLastEditedDate(object.getString("md"));
			setOurId(object.getString("oID"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Kept in its own try so that a missing or malformed picture URL leaves avatarUrl null
		// without losing the fields read above.
		try {
			setUserImageUrl(object.getString("pu"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}  catch (JSONException e){
			e.printStackTrace();
		}
		businessName = place.getName();
		setDisplay_address(place.getDisplay_address());
		city = place.getCity();
		usState = place.getState();
		zipcode = place.getZipcode();
		countryCode = place.getCountryCode();
		phone = place.getPhone();
		neighborhood = place.getNeighborhood();
		categories = place.getCategories();
		externalID = place.getId();
		externalURL = place.getMobilYelpURL().toString();
		latitude = place.getLat();
		longitude = place.getLng();
		rating = place.getYelpRating();
	}
	
	/**
	 * Place-only construction: reviewer, text, avatar and ids stay null, so getId returns "" and
	 * every rating list starts empty.
	 */
	public Review(ResultItem place) {
		mainCategory = place.getMainCategory();
		
		mobilityRatings = new ArrayList<Rating>();
		sightRatings = new ArrayList<Rating>();
		hearingRatings = new ArrayList<Rating>();
		cognativeRatings = new ArrayList<Rating>();
		
		businessName = place.getName();
		setDisplay_address(place.getDisplay_address());
		city = place.getCity();
		usState = place.getState();
		zipcode = place.getZipcode();
		countryCode = place.getCountryCode();
		phone = place.getPhone();
		neighborhood = place.getNeighborhood();
		categories = place.getCategories();
		externalID = place.getId();
		externalURL = place.getMobilYelpURL().toString();
		latitude = place.getLat();
		longitude = place.getLng();
		rating = place.getYelpRating();
	}
	
	public float getRating(){
		return rating;
	}
	
	public String getLat(){
		return latitude;
	}
	
	public String getLng(){
		return longitude;
	}
	
	public String getExternalURL(){
		return externalURL;
	}
	
	public String getCity(){
		return city;
	}
	
	public String getUsState(){
		return usState;
	}
	
	public String getZipcode(){
		return zipcode;
	}
	public String getCountryCode(){
		return countryCode;
	}
	
	public String getPhone(){
		return phone;
	}
	
	public String getExternalId(){
		return externalID;
	}
	
	/**
	 * Joins with "," and trims the trailing comma, so {"A","B"} gives "A,B"; a null or empty array
	 * gives "".
	 */
	public String getNeighborhood(){
		String tmp ="";
		if(neighborhood != null){
			for(String tmpS: neighborhood){
				tmp += tmpS+",";
			}
			if(!tmp.matches("")){
				tmp = tmp.substring(0,tmp.length()-1);
			}
		}
		return tmp;
	}
	
	/**
	 * Puts the main category first, then the others, each followed by ", ", and cuts the last two
	 * characters; main "Food" with {"Cafe"} gives "Food, Cafe".
	 */
	public String getCategories(){
		String tmp = "";
		if(mainCategory != null){
			if(!mainCategory.matches("")){
				tmp += mainCategory +", ";
			}
		}
		if(categories != null){
			for(String tmpS: categories){
				tmp += tmpS + ", ";
			}
		}
		if(!tmp.matches("")){
			tmp = tmp.substring(0,tmp.length()-2);
		}
		return tmp;
	}
	
	// used to sort the ratings according to the array titles
	public void setRatings(Context ctx, String ratings){
		String[] mobility = ctx.getResources().getStringArray(R.array.mobility_categories);
		String[] sight = ctx.getResources().getStringArray(R.array.sight_categories);
		String[] hearing = ctx.getResources().getStringArray(R.array.hearing_categories);
		String[] cognative = ctx.getResources().getStringArray(R.array.cognative_categories);
		
		// fill the Ratings array according to the titles category
		String[] pairs = ratings.split(",");
		for (String s : pairs) {
			String[] nameAndRate = s.split(":");
			try{
				splitToCategories(nameAndRate[0], nameAndRate[1], mobility, sight, hearing, cognative);
			}catch(Exception e){
				Log.w("Review", "No Ratings");
			}
		}
	}
	
	/**
	 * category 0 to 3 selects mobility, sight, hearing or cognitive. Any other value changes nothing.
	 * ratingName is used as a regular expression that must match the whole stored name. Every
	 * matching entry is updated, and a new entry is added only when none matched.
	 */
	public void setSingleRatings(int category, String ratingName, int rate){
		boolean flag;
		switch(category){
		case 0: //Mobility
			flag = false;
			
			for(Rating elem : mobilityRatings){
				// ratingName is treated as a regular expression here, whereas splitToCategories
				// compares names exactly.
				if(elem.getName().matches(ratingName)) {
					elem.setRating(rate);
					flag = true;
				}
			}
			if(!flag)
				mobilityRatings.add(new Rating(ratingName,String.valueOf(rate)));
			Log.w("Add Rating : ", mobilityRatings.toString());
			break;
		case 1: //Sight
			flag = false;
			for(Rating elem : sightRatings){
				if(elem.getName().matches(ratingName)) {
					elem.setRating(rate);
					flag = true;
				}
			}
			if(!flag)
				sightRatings.add(new Rating(ratingName,String.valueOf(rate)));
			break;
		case 2: //Hearing
			flag = false;
			
			for(Rating elem : hearingRatings){
				if(elem.getName().matches(ratingName)) {
					elem.setRating(rate);
					flag = true;
				}
			}
			if(!flag)
				hearingRatings.add(new Rating(ratingName,String.valueOf(rate)));
			break;
			
		case 3: //Cognative
			flag = false;
			
			for(Rating elem : cognativeRatings){
				if(elem.getName().matches(ratingName)) {
					elem.setRating(rate);
					flag = true;
				}				
			}
			if(!flag)
				cognativeRatings.add(new Rating(ratingName, String.valueOf(rate)));
			break;
		}
	}

	/**
	 * Uses exact equality and stops at the first hit in each array, but still checks all four
	 * arrays, so a name listed under two categories lands in both lists; a name in none is
	 * dropped.
	 */
	public void splitToCategories(String name, String rate, String[] mobility, String[] sight, 
			String[] hearing, String[] cognative){
		for(String tmp: mobility){
			if(tmp.equals(name)){
				mobilityRatings.add(new Rating(name, rate));
				break;
			}
		}
		for(String tmp: sight){
			if(tmp.equals(name)){
				sightRatings.add(new Rating(name, rate));
				break;
			}
		}
		for(String tmp: hearing){
			if(tmp.equals(name)){
				hearingRatings.add(new Rating(name, rate));
				break;
			}
		}
		for(String tmp: cognative){
			if(tmp.equals(name)){
				cognativeRatings.add(new Rating(name, rate));
				break;
			}
		}
	}
	
	/**
	 * Returns one Rating per title, in title order with its index i; for each title the last
	 * non-zero stored match wins and a title with no match gets 0. Titles {"x","y"} with stored
	 * x=3 give [(0,3,"x"),(1,0,"y")].
	 */
	public ArrayList<Rating> getMobilityRatings(String[] mobilityTitles){
		ArrayList<Rating> res = new ArrayList<Rating>();
		Float rate; 
		for(int i = 0; i < mobilityTitles.length; i++){
			rate = 0f;
			for(Rating tmp: mobilityRatings){
				if(mobilityTitles[i].equals(tmp.getName())){
					if(tmp.getRating()!=0){
						rate = tmp.getRating();
					}
				}
			}	
			res.add(new Rating(i,rate,mobilityTitles[i]));
		}
		return res;
	}
	
	/**
	 * Same lookup as getMobilityRatings, against sightRatings.
	 */
	public ArrayList<Rating> getSightRatings(String[] sightTitles){
		ArrayList<Rating> res = new ArrayList<Rating>();
		
		Float rate; 
		for(int i = 0; i < sightTitles.length; i++){
			rate = 0f;
			for(Rating tmp: sightRatings){
				if(sightTitles[i].equals(tmp.getName())){
					if(tmp.getRating()!=0){
						rate = tmp.getRating();
					}
				}
			}
			res.add(new Rating(i,rate,sightTitles[i]));
		}
		return res;
	}
	
	/**
	 * Same lookup as getMobilityRatings, against hearingRatings.
	 */
	public ArrayList<Rating> getHearingRatings(String[] hearingTitles){
		ArrayList<Rating> res = new ArrayList<Rating>();
		
		Float rate; 
		for(int i = 0; i < hearingTitles.length; i++){
			rate = 0f;
			for(Rating tmp: hearingRatings){
				if(hearingTitles[i].equals(tmp.getName())){
					if(tmp.getRating()!=0){
						rate = tmp.getRating();
					}
				}
			}	
			res.add(new Rating(i,rate,hearingTitles[i]));
		}
		return res;
	}
	
	/**
	 * Same lookup as getMobilityRatings, against cognativeRatings.
	 */
	public ArrayList<Rating> getCognativeRatings(String[] cognativeTitles){	
		ArrayList<Rating> res = new ArrayList<Rating>();
		
		Float rate; 
		for(int i = 0; i < cognativeTitles.length; i++){
			rate = 0f;
			for(Rating tmp: cognativeRatings){
				if(cognativeTitles[i].equals(tmp.getName())){
					if(tmp.getRating()!=0){
						rate = tmp.getRating();
					}
				}
			}
			res.add(new Rating(i, rate,cognativeTitles[i]));
		}
		return res;
	}
		
	@SuppressLint("UseValueOf")
	public float getAverageMobility(){
		float avr = 0;
		int count = 0;
		for(Rating elem:mobilityRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		return myRounder(avr, count);
	}
	
	@SuppressLint("UseValueOf")
	public float getAverageSight(){
		float avr = 0;
		int count = 0;
		for(Rating elem:sightRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		return myRounder(avr, count);
	}
	
	@SuppressLint("UseValueOf")
	public float getAverageHearing(){
		float avr = 0;
		int count = 0;
		for(Rating elem:hearingRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		return myRounder(avr, count);
	}
	
	@SuppressLint("UseValueOf")
	public float getAverageCognative(){
		float avr = 0;
		int count = 0;
		for(Rating elem:cognativeRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		return myRounder(avr, count);	
	}
	
	/**
	 * Pools every non-zero rating from all four lists rather than averaging the four category
	 * averages: mobility {4} and sight {2, 2} give 8/3 ≈ 2.67, which rounds to 2.5, whereas
	 * averaging the category averages would give 3.
	 */
	@SuppressLint("UseValueOf")
	public float getAverageAll(){
		float avr = 0;
		int count = 0;
		
		for(Rating elem:mobilityRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		for(Rating elem:sightRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		for(Rating elem:hearingRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		for(Rating elem:cognativeRatings){
			if(elem.rating != 0){
				avr+=elem.rating;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}

	public String getId() {
		// Returns "" instead of null when no id was set, as after the place-only constructor.
		return reviewId==null?"":reviewId;
	}

	public void setId(String reviewId) {
		this.reviewId = reviewId;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getReviewerId() {
		return reviewerId;
	}

	public void setReviewerId(String reviewerId) {
		this.reviewerId = reviewerId;
	}

	public String getReviewerName() {
		return reviewerName;
	}

	public void setReviewerName(String reviewerName) {
		this.reviewerName = reviewerName;
	}
	
	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.userFirstName = userFirstName;
	}

	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String userLastName) {
		this.userLastName = userLastName;
	}

	public URL getUserImageUrl() {
		return avatarUrl;
	}

	/**
	 * new URL throws before the assignment, so a bad string leaves the previous avatarUrl in
	 * place.
	 */
	public void setUserImageUrl(String url) throws MalformedURLException {
		this.avatarUrl = new URL(url);
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		String lineSeparator = System.getProperty("line.separator");
		// Only the exact lowercase "<br>" is replaced; it contains no regex metacharacters, so
		// replaceAll matches it literally.
		this.reviewText = reviewText.replaceAll("<br>", lineSeparator);
	}

	// rounds the average to the nearest half
	public float myRounder(double sum, int count){
		float res;
		// Zero count returns 0 and avoids dividing by zero. Otherwise, with c the ceiling of the
		// mean, a mean of at least c-0.25 gives c, one below c-0.75 gives the floor, and anything
		// between gives c-0.5; a mean of 4.2 is below 4.25, so it gives 4.
		if(count==0){
			res = 0;
		} else {
			double mean = sum / count;
			double ceiling = Math.ceil(mean); 	//get 5 from 4.4, 6 from 5.8, 5 from 5 
			double midpoint = ceiling - 0.5;	// 5-0.5 = 4.5
			if(mean >= midpoint + 0.25){		// if(mean >= 4.75)
				res = (float) ceiling;		// res = 5
			} else if (mean < midpoint - 0.25){
				res = (float) Math.floor(mean); // res = 4
			} else {
				res = (float) midpoint; 	// res = 4.5
			}		
		}
		return res;
	}

	public String getDisplay_address() {
		return Display_address;
	}

	public void setDisplay_address(String display_address) {
		Display_address = display_address;
	}

	public int getReviewLikes() {
		return reviewLikes;
	}

	public void setReviewLikes(int reviewLikes) {
		this.reviewLikes = reviewLikes;
	}

	public int getReviewerLikes() {
		return reviewerLikes;
	}

	public void setReviewerLikes(int reviewerLikes) {
		this.reviewerLikes = reviewerLikes;
	}

	public String getLastEditedDate() {
		return lastEditedDate;
	}

	public void setLastEditedDate(String lastEditedDate) {
		this.lastEditedDate = lastEditedDate;
	}

	public String getOurId() {
		return ourId;
	}

	public void setOurId(String ourId) {
		this.ourId = ourId;
	}
}
