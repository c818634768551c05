/*
 * Holds one result set from a Yelp query: the parsed items, total count, status, current page,
 * derived page count, a title and a selected review id. The defaults describe a successful single
 * page with zero items.
 */
package com.synerel.ableroad.jsonfunctions;

import com.synerel.ableroad.classes.ResultItem;

import java.util.ArrayList;

public class YelpResponse {
	private int count = 0;//response item count
	private GetJasonFromYelp.Result error = GetJasonFromYelp.Result.SUCCESS;//result status
	/**
	 * Stays null until setArResults is called.
	 */
	private ArrayList<ResultItem> arResults;
	private int page = 1;
	private int pageCount = 1;
	private String resultsTitle = "";
	private String selectedRId;
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public GetJasonFromYelp.Result getError() {
		return error;
	}
	public void setError(GetJasonFromYelp.Result error) {
		this.error = error;
	}
	public ArrayList<ResultItem> getArResults() {
		return arResults;
	}
	public void setArResults(ArrayList<ResultItem> arResults) {
		this.arResults = arResults;
	}
	public String getResultsTitle() {
		return resultsTitle;
	}
	public void setResultsTitle(String resultsTitle) {
		this.resultsTitle = resultsTitle;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	
	/**
	 * Ceiling division of count by resultsPP, so count must be set first. E.g. 45 items at 20 per
	 * page gives 2 + 1 = 3 pages, 40 gives exactly 2, and 0 gives 0. A resultsPP of zero throws
	 * ArithmeticException.
	 */
	public void setPageCount(int resultsPP) {
		int i = count/resultsPP;
		pageCount =  i + ((count%resultsPP)==0 ? 0 : 1 );
	}
	
	public int getPageCount() {
		return pageCount;
	}
	public void setSelectedReviewId(String reviewId) {
		selectedRId = reviewId;
	}
	public String getSelectedReviewId(){
		return selectedRId;
	}
	
	
}
