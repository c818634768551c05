/*
 * Serializable name and star value for one rating choice, plus a selected flag. Both constructors
 * start the flag as false, and setSelected changes it.
 */
package com.synerel.ableroad.classes;

import java.io.Serializable;

public class Rating implements Serializable {
	private static final long serialVersionUID = 2L;
	String name;
	float rating;
	boolean selected;
	
	/**
	 * Float.parseFloat throws on null or non-numeric text, so ratingStr must hold a number such as
	 * "2.5".
	 */
	public Rating(String nameStr, String ratingStr) {
		selected=false;
		setName(nameStr);
		setRating(Float.parseFloat(ratingStr));		
	}
	
	public Rating(int index, float rating, String nameStr) {
		selected=false;
		setName(nameStr);
		setRating(rating);
	}
	
	public boolean getSelected()
	{
		return selected;
	}

	public void setSelected(Boolean s) {
		this.selected = s;
	}

	
	public String getName() {
		return name;
	}
	public void setName(String string) {
		name=string;
	}
	
	public Float getRating() {
		return rating;
	}

	public void setRating(float r) {
		try
		{
			rating=r;
		}
		catch(Exception ex)
		{
			
		}
	}
	

}
