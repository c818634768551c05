/*
 * Holds one category's numeric id, display name, filter string and rating. The constructor sets
 * all four, and EntryItem reads them to build list rows.
 */
package com.synerel.ableroad.classes;

public class Category {
	
	private String categoryName;
	private int categoryId;
	private String categoryFilterString;
	private float categoryARRating;
	
	/**
	 * Routes every value through its setter, so any logic added to a setter also applies at
	 * construction.
	 */
	public Category(int id, String name, String filterString, float arRating)
	{
		this.setCategoryId(id);
		this.setCategoryName(name);
		this.setCategoryFilterString(filterString);
		this.setARRating(arRating);
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryFilterString() {
		return categoryFilterString;
	}

	public void setCategoryFilterString(String categoryFilterString) {
		this.categoryFilterString = categoryFilterString;
	}

	public float getARRating() {
		return categoryARRating;
	}

	public void setARRating(float categoryARRating) {
		this.categoryARRating = categoryARRating;
	}

}
