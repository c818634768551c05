/*
 * Turns one search-result JSON object into a serializable record of a place's name, location,
 * categories, coordinates and image links. Most fields fall back to an empty string, zero or an
 * empty array and a logged warning when their key is missing, while the three URL fields stay
 * null. After construction, callers attach reviews one at a time through addARContent, which keeps
 * arReviewCount equal to the list size. The average methods read that list on every call, skip
 * zero ratings as unrated, and pass sum and count to myRounder, which snaps the mean to a half
 * step.
 */
package com.synerel.ableroad.classes;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializing an instance also serializes its review list, so every Review held in it must itself
 * be serializable for that to succeed.
 */
public class ResultItem	implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//Yelp attributes
	private String name = "";
	private String id = "";
	private int resultNumber = 0;
	/**
	 * Equals reviews.size() only while reviews arrive through addARContent; setARReviewCount can
	 * set it to any value.
	 */
	private int arReviewCount = 0;// AR reviews {per result}
	/**
	 * Always stored rounded to one decimal place, because setDistance rounds it.
	 */
	private double distance = 0;
	private float yelpRating = 0;
	private int yelpReviewCount = 0;
	private String country_code = "";
	private String city = "";
	private String state = "";
	/**
	 * Never null after construction, since a missing key yields an empty array; a slot stays null
	 * if its element could not be read.
	 */
	private String[] address;
	private String phone = "";
	private String zipcode = "";
	private String[] neighborhoods;
	private String[] categories;
	/**
	 * Kept as text; set to "0" rather than "" when the coordinate is missing, so a numeric parse
	 * of it still gives zero.
	 */
	private String lat = "";
	private String lng = "";
	private String mainCategory = "";
	private String display_address = "";
	
	/**
	 * These three stay null when the key is missing or the string is not a valid URL.
	 */
	private URL yelpRatingPhotoURL;
	private URL photoURL;
	private URL yelpMobileUrl;
	
	//Review List of This Restaurant/Location
	private	ArrayList<Review> reviews;
	
	 
	/**
	 * Each field is read in its own try block, so one missing key defaults only that field; a
	 * missing location object defaults every location-derived field separately.
	 */
	public ResultItem(JSONObject jSearchResult){
		
		
		try {
            this.setId(jSearchResult.getString("id"));
        } catch (JSONException e) {
        	this.setId("");
        	Log.w("JSON Value", "No Value id");
        }		

		try {
            this.setName(jSearchResult.getString("name"));
        } catch (JSONException e) {
        	this.setName("");
        	Log.w("JSON Value", "No Value name");
        }
		
		try {
            this.setDistance(jSearchResult.getDouble("distance"));
        } catch (JSONException e) {
        	this.setDistance(0.0);
        	Log.w("JSON Value", "No Value distance");
        }
		
		try {
            // The rating is read as text and then parsed, which works because getString also
            // converts a numeric JSON value to text.
            this.setYelpRating(Float.parseFloat(jSearchResult.getString("rating")));
        } catch (JSONException e) {
        	this.setYelpRating(0);
        	Log.w("JSON Value", "No Value rating");
        }
		
		try {
            this.setYelpReviewCount(jSearchResult.getInt("review_count"));
        } catch (JSONException e) {
        	this.setYelpReviewCount(0);
        	Log.w("JSON Value", "No Value review_count");
        }
		
		try {
            // If location or its address array is absent, an empty array gives address a length of
            // zero.
            this.setAddresses(jSearchResult.getJSONObject("location").getJSONArray("address"));
        } catch (JSONException e) {
        	this.setAddresses(new JSONArray());
        	Log.w("JSON Value", "No Value address");
        }
		
		try {
            this.setDisplay_address(jSearchResult.getJSONObject("location").getJSONArray("display_address"));
        } catch (JSONException e) {
        	this.setDisplay_address(new JSONArray());
        	Log.w("JSON Value", "No Value display_address");
        }
		
		try {
            this.setCountryCode(jSearchResult.getJSONObject("location").getString("country_code"));
        } catch (JSONException e) {
        	this.setCountryCode("");
        	Log.w("JSON Value", "No Value country_code");
        }
		
		try {
            this.setCity(jSearchResult.getJSONObject("location").getString("city"));
        } catch (JSONException e) {
        	this.setCity("");
        	Log.w("JSON Value", "No Value city");
        }
		
		try {
            this.setState(jSearchResult.getJSONObject("location").getString("state_code"));
        } catch (JSONException e) {
        	this.setState("");
        	Log.w("JSON Value", "No Value state_code");
        }
		
		try {
            this.setPhone(jSearchResult.getString("phone"));
        } catch (JSONException e) {
        	this.setPhone("");
        	Log.w("JSON Value", "No Value phone");
        }
		
		try {
            this.setZipcode(jSearchResult.getJSONObject("location").getString("postal_code"));
        } catch (JSONException e) {
        	this.setZipcode("");
        	Log.w("JSON Value", "No Value postal_code");
        }
		
		try {
            this.setNeighborhood(jSearchResult.getJSONObject("location").getJSONArray("neighborhoods"));
        } catch (JSONException e) {
        	this.setNeighborhood(new JSONArray());
        	Log.w("JSON Value", "No Value neighborhoods");
        }
		
		try {
            this.setCategories(jSearchResult.getJSONArray("categories"));
        } catch (JSONException e) {
        	this.setCategories(new JSONArray());
        	Log.w("JSON Value", "No Value categories");
        }
		
		try {
            this.setLat(jSearchResult.getJSONObject("location").getJSONObject("coordinate").getString("latitude"));
        } catch (JSONException e) {
        	// Coordinates default to "0" rather than "" so later numeric use of lat and lng still
        	// works.
        	this.setLat("0");
        	Log.w("JSON Value", "No Value coordinate");
        }
		
		try {
            this.setLng(jSearchResult.getJSONObject("location").getJSONObject("coordinate").getString("longitude"));
        } catch (JSONException e) {
        	this.setLng("0");
        	Log.w("JSON Value", "No Value coordinate");
        }
		//create review list
		reviews = new ArrayList<Review>();
		
		
		//Creating new URL objects...
		try {
			// Both failures only log, so photoURL keeps its default of null.
			this.setPhotoURL(jSearchResult.getString("image_url"));
        } catch (java.net.MalformedURLException e) {
        	Log.w("JSON Value", "No Value image_url");
		}
		catch (JSONException e) {
			Log.w("JSON Value", "No Value image_url");
		}	
		
		try {
			this.setYelpRatingPhotoURL(jSearchResult.getString("rating_img_url_small"));
		} catch (java.net.MalformedURLException e) {
			Log.w("JSON Value", "No Value rating_img_url_small");
		}
		catch (JSONException e) {
			Log.w("JSON Value", "No Value rating_img_url_small");
		}	
		
		try {
			this.setMobilYelpURL(jSearchResult.getString("mobile_url"));
		} catch (java.net.MalformedURLException e) {
			Log.w("JSON Value", "No Value mobile_url");
		}
		catch (JSONException e) {
			Log.w("JSON Value", "No Value mobile_url");
		}	

	}
	
	/**
	 * The Review receives a reference to this item; any exception from building it is printed and
	 * swallowed, leaving the list and the count unchanged. The count is set only after the add so
	 * the two never drift apart.
	 */
	public void addARContent(Context context, JSONObject jobject){
		try {
			Review rev=new Review(context, jobject,this);
			this.reviews.add(rev);
			this.setARReviewCount(this.reviews.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Not filled by the constructor; stays "" until setMainCategory is called.
	 */
	public String getMainCategory() {
		return mainCategory;
	}
	
	public void setMainCategory(String cat) {
		this.mainCategory=cat;
	}

	//standard getters and setters
	public String getName() {
		return name;
	}
	
	public void setName(String resultName) {
		this.name = resultName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Not filled by the constructor; stays 0 until a caller sets it.
	 */
	public int getResultNumber() {
		return resultNumber;
	}
	
	public void setResultNumber(int resultNumber) {
		this.resultNumber = resultNumber;
	}
	
	public int getARReviewCount() {
		return arReviewCount;
	}

	public void setARReviewCount(int arReviewCount) {
		this.arReviewCount = arReviewCount;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		// Rounds to one decimal: 1.26 becomes 12.6, Math.round gives 13, and dividing by 10.0
		// stores 1.3.
		this.distance = Math.round(distance*10.0)/10.0;
	}

	public float getYelpRating() {
		return yelpRating;
	}

	public void setYelpRating(float yelpRating) {
		this.yelpRating = yelpRating;
	}

	public int getYelpReviewCount() {
		return yelpReviewCount;
	}

	public void setYelpReviewCount(int count) {
		this.yelpReviewCount = count;
	}

	public URL getPhotoURL() {
		return photoURL;
	}

	/**
	 * If the string is not a valid URL the exception is thrown before assignment, so the field
	 * keeps its previous value.
	 */
	public void setPhotoURL(String photoURL) throws MalformedURLException {
		this.photoURL = new URL(photoURL);
	}
	

	public URL getYelpRatingPhotoURL() {
		return yelpRatingPhotoURL;
	}

	public void setYelpRatingPhotoURL(String yelpRatingPhotoURL) throws MalformedURLException {
		this.yelpRatingPhotoURL = new URL(yelpRatingPhotoURL);
	}

	public void setMobilYelpURL(String yelpUrl) throws MalformedURLException {
		this.yelpMobileUrl = new URL(yelpUrl);
	}
	
	public URL getMobilYelpURL() {
		return yelpMobileUrl;
	}

	public String getCountryCode() {
		return country_code;
	}

	/**
	 * Private, so country, city and state are set only by the constructor.
	 */
	private void setCountryCode(String country_code) {
		this.country_code = country_code;
	}

	public String getCity() {
		return city;
	}

	private void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	private void setState(String state) {
		this.state = state;
	}

	public void setAddresses(JSONArray address) {
		// The whole array is replaced and sized to the JSON length.
		this.address= new String[address.length()];
		for (int i =0 ; i<address.length() ; i++ ){
			try {
				this.address[i] = address.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	
	public String getPhone() {
		return phone;
	}

	/**
	 * Returns the live list, so a caller adding to it directly changes the averages but not
	 * arReviewCount.
	 */
	public	ArrayList<Review> getARReviews() {
		return reviews;
	}

	public void setPhone(String phone) {
		// A null phone is ignored and the previous value kept.
		if(phone!=null){
			this.phone = phone;
		}
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
	
	public String[] getNeighborhood() {
		return neighborhoods;
	}

	public void setNeighborhood(JSONArray jsonArray) {
		this.neighborhoods = new String[jsonArray.length()];
		for(int i=0;i<jsonArray.length();i++){
			try {
				this.neighborhoods[i]=jsonArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(JSONArray jsonArray) {
		this.categories = new String[jsonArray.length()];
		for(int i=0;i<jsonArray.length();i++){
			try {
				// Each category entry is itself an array and only its first element is kept; a
				// nested array such as ["Pizza","pizza"] yields "Pizza".
				this.categories[i]=jsonArray.getJSONArray(i).getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zero ratings count as unrated and are left out: review averages 4, 0 and 3 give sum 7 over
	 * count 2, a mean of 3.5, which myRounder returns as 3.5.
	 */
	public float getMobilityAverage() {
		float avr=0;
		int count=0;
		
		for(Review elem: this.reviews) {
			float rate=elem.getAverageMobility();
			if(rate!=0){
				avr = avr +rate;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}
	
	public float getSightAverage() {
		float avr=0;
		int count=0;
		
		for(Review elem: this.reviews) {
			float rate=elem.getAverageSight();
			if(rate!=0){
				avr = avr+rate;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}
	

	public float getHearingAverage() {
		float avr=0;
		int count=0;
		
		for(Review elem: this.reviews) {
			float rate=elem.getAverageHearing();
			if(rate!=0){
				avr = avr+rate;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}

	public float getCognitiveAverage() {
		float avr=0;
		int count=0;
		
		for(Review elem: this.reviews) {
			float rate=elem.getAverageCognative();
			if(rate!=0){
				avr = avr+rate;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}
	
	public float getAverageARRating(){
		float avr=0;
		int count=0;
		
		for(Review elem: this.reviews) {
			float rate=elem.getAverageAll();
			if(rate!=0){
				avr = avr+rate;
				count++;
			}
		}
		
		return myRounder(avr, count);
	}
	

	/**
	 * catNum 0, 1, 2 and 3 choose the mobility, sight, hearing and cognitive ratings of each
	 * review; any other value returns an empty list. One Rating is produced per title, in the
	 * order given and indexed by position, averaging every nonzero rating whose name equals the
	 * title exactly; a title with no match gets 0.
	 */
	public ArrayList<Rating> getCategoriesAverages(int catNum, String[] ratingTitles){
		ArrayList<Rating> resultList = new ArrayList<Rating>();
		switch(catNum){
			case 0:
				for (int i=0 ; i<ratingTitles.length ; i++){
					int aveCounter=0;
					float aveSum=0;
					for(Review elem : this.reviews){
						for (Rating r : elem.mobilityRatings){
							if((ratingTitles[i].equals(r.getName())) && (r.getRating()!=0)){
								aveCounter++;
								aveSum+=r.getRating();
							}
						}
					}
					Rating tempR = new Rating(i,myRounder(aveSum,aveCounter),ratingTitles[i]);
					resultList.add(tempR);
				}
				break;
			case 1:
				for (int i=0 ; i<ratingTitles.length ; i++){
					int aveCounter=0;
					float aveSum=0;
					for(Review elem :this.reviews){
						for (Rating r : elem.sightRatings){
							if((ratingTitles[i].equals(r.getName())) && (r.getRating()!=0)){
								aveCounter++;
								aveSum+=r.getRating();
							}
						}
					}
					Rating tempR = new Rating(i,myRounder(aveSum,aveCounter),ratingTitles[i]);
					resultList.add(tempR);
				}
				break;
			case 2:
				for (int i=0 ; i<ratingTitles.length ; i++){
					int aveCounter=0;
					float aveSum=0;
					for(Review elem : this.reviews){
						for (Rating r : elem.hearingRatings){
							if((ratingTitles[i].equals(r.getName())) && (r.getRating()!=0)){
								aveCounter++;
								aveSum+=r.getRating();
							}
						}
					}
					Rating tempR = new Rating(i,myRounder(aveSum,aveCounter),ratingTitles[i]);
					resultList.add(tempR);
				}
				break;
			case 3:
				for (int i=0 ; i<ratingTitles.length ; i++){
					int aveCounter=0;
					float aveSum=0;
					for(Review elem : this.reviews){
						for (Rating r : elem.cognativeRatings){
							if((ratingTitles[i].equals(r.getName())) && (r.getRating()!=0)){
								aveCounter++;
								aveSum+=r.getRating();
							}
						}
					}
					Rating tempR = new Rating(i,myRounder(aveSum,aveCounter),ratingTitles[i]);
					resultList.add(tempR);
				}
				break;
			
		}
				
		return resultList;
	}

	
	/**
	 * Returns the mean of sum over count snapped to a multiple of 0.5, with count 0 returning 0 to
	 * avoid division by zero. For mean 3.3 the ceiling is 4 and the midpoint 3.5; 3.3 is below
	 * 3.75 and not below 3.25, so 3.5 is returned. A mean of 3.2 falls below 3.25 and gives 3, 3.8
	 * gives 4, and the boundary values 3.25 and 3.75 round up.
	 */
	public float myRounder(double sum, int count) {
		float ans=0;
		if(count==0){
			ans=0;
		}else{
			double mean=sum/count;
			double ceiling=Math.ceil(mean);
			double midpoint=ceiling-0.5;
			// A whole-number mean such as 3.0 has ceiling 3 and midpoint 2.5, so it passes this
			// test and comes back unchanged.
			if(mean>=midpoint+0.25){
				ans=(float)ceiling;
			}else{
				if(mean<midpoint-0.25){
					ans=(float)Math.floor(mean);
				}else{
					ans=(float)midpoint;
				}	
			}
		}
		return ans;
	}

	public String getDisplay_address() {
		return display_address;
	}

	/**
	 * Joins the lines with ", ": ["12 Main St","Springfield"] becomes "12 Main St, Springfield",
	 * and an empty array leaves "". Reset to "" first so a repeated call does not append to the
	 * old text.
	 */
	public void setDisplay_address(JSONArray display_address) {
		this.display_address = "";
		for (int i=0 ; i<display_address.length() ; i++){
			try {
				this.display_address += display_address.getString(i);
				// The separator depends only on the index, so it is left off after the last
				// element.
				this.display_address += (i<display_address.length()-1) ? ", " :"";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
