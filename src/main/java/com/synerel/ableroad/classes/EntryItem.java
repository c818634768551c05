/*
 * Models one list row, built from a category, a plain title and subtitle, a search result, or a
 * review. Each constructor fills only the fields its source provides, and the other fields keep
 * their initial values. It never reports itself as a section and is enabled in every mode, so
 * through the Item interface every row built from it is selectable.
 */
package com.synerel.ableroad.classes;

import java.net.URL;

public class EntryItem implements Item{
    
    /**
     * Integer codes for the row background kind. getBGType returns the code passed to the category
     * or review constructor. The other two constructors leave it at 0, the same value as ROUNDED.
     */
    public final static int ROUNDED = 0;
    public final static int R_TOP = 1;
    public final static int R_BOTTOM = 2;
    public final static int MID = 3;
    
    private String title;
    private String subtitle;
    private String id;
    private int type;
    /**
     * These initial values are what rows return when their constructor skips these fields. For
     * example, a title-and-subtitle row reports rating 0, review count 0 and an empty address.
     */
    private float rating = 0.0f;
    private int yelpReviewCount = 0;
    private String display_address = "";
    
    private int reviewLikes;
    private int reviewerLikes;
    private String reviewerId = "";
    private String oid;
    private String reviewerName;
    private String lastEditedDate;
    private String revTxt;
    private URL photoURL;
    private int bGType;

    public EntryItem(Category cat, int type, int bgType){
    	setType(type);
    	setTitle(cat.getCategoryName());
    	setSubtitle("");
    	setRating(cat.getARRating());
    	// Concatenating with an empty string turns the int id into text, so category 12 gets the
    	// id "12".
    	setId(cat.getCategoryId() + ""); 
    	bGType = bgType;
    }
    
    public EntryItem(String title, String subtitle, int type){
        this.setTitle(title);
        this.setSubtitle(subtitle);
        this.setType(type);
    }
    
    public EntryItem(ResultItem resItm,  int type)
    {
    	this.setTitle("");
    	this.setSubtitle("");
    	this.setType(type);
    	this.setPhotoURL(resItm.getPhotoURL());
    	this.setRating(resItm.getYelpRating());
    	this.setYelpReviewCount(resItm.getYelpReviewCount());
    	this.setDisplay_address(resItm.getDisplay_address());
    }
    
    public EntryItem(Review rev, int type, int bgType)
    {
    	setType(type);
    	// The row id is the reviewer's id, so for review rows getId and getReviewerId return the
    	// same text.
    	setId(rev.getReviewerId()); 
    	setTitle("");
    	setSubtitle("");
    	setRating(rev.getAverageAll());
    	reviewLikes = rev.getReviewLikes();
    	reviewerLikes = rev.getReviewerLikes();
    	reviewerId = rev.getReviewerId();
    	oid = rev.getOurId();
    	reviewerName = rev.getReviewerName();
    	lastEditedDate = rev.getLastEditedDate();
    	revTxt = rev.getReviewText();
    	photoURL = rev.getUserImageUrl();
    	bGType= bgType;
    }
    
    @Override
    public boolean isSection() {
         return false;
    }
    
	@Override
	public boolean isEnabled(boolean isMain)
	{
		return true;
	}    
	
	public int getType() {
		return type;
	}

	public URL getPhotoURL() {
		return photoURL;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setPhotoURL(URL url) {
		this.photoURL = url;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public int getYelpReviewCount() {
		return yelpReviewCount;
	}

	public void setYelpReviewCount(int yelpReviewCount) {
		this.yelpReviewCount = yelpReviewCount;
	}

	public String getDisplay_address() {
		return display_address;
	}

	public void setDisplay_address(String display_address) {
		this.display_address = display_address;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getReviewLikes() {
		return reviewLikes;
	}

	public int getReviewerLikes() {
		return reviewerLikes;
	}

	public String getReviewerId() {
		return reviewerId;
	}

	public String getOurId() {
		return oid;
	}

	public String getReviewerName() {
		return reviewerName;
	}

	public String getLastEditedDate() {
		return lastEditedDate;
	}

	public String getReviewText() {
		return revTxt;
	}

	public void setReviewLikes(int reviewLikes) {
		this.reviewLikes = reviewLikes;
	}

	public void setReviewerLikes(int reviewerLikes) {
		this.reviewerLikes = reviewerLikes;
	}

	public int getBGType() {
		return bGType;
	}

}
