/*
 * Fills search result rows from ResultItem objects, reusing a recycled row when the list offers
 * one. Each row shows the name, result number, distance, two review counts and two star images,
 * skipping any view the layout lacks. Each star image is picked by building a drawable name from
 * the rating in tenths.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.ResultItem;

import java.util.ArrayList;

public class ResultListAdapter extends ArrayAdapter<ResultItem>{
	private ArrayList<ResultItem> items;

	public ResultListAdapter(Context context, int textViewResourceId, ArrayList<ResultItem> items) {
		super(context, textViewResourceId, items);
		this.items = items;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflated only when the list has no recycled row to offer.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.search_result_list_item, null);
		}
		ResultItem res = items.get(position);
		if (res != null) {
			TextView tName = (TextView) v.findViewById(R.id.text1);
			TextView tNum = (TextView) v.findViewById(R.id.txt_result_num);
			TextView tDist = (TextView) v.findViewById(R.id.txt_distance);
			TextView tYrev = (TextView) v.findViewById(R.id.txt_yelp_rev_num);
			TextView tARrev = (TextView) v.findViewById(R.id.txt_ableroad_rev_num);
			if (tName != null) {
				tName.setText(res.getName());
			}
			if(tNum != null){
				tNum.setText(""+res.getResultNumber());
			}
			if(tDist != null){
				// Distance is shown in whole meters, truncated: 123.7 gives "123m"; exactly 0 is
				// treated as unknown and shows "N/A" with an empty description.
				tDist.setText(res.getDistance()==0 ? "N/A" : (int)res.getDistance()+"m");
				tDist.setContentDescription( res.getDistance()==0 ? "" : (int)res.getDistance()+"meters");
			}
			if (tYrev != null) {
				tYrev.setText(""+res.getYelpReviewCount());
			}
			if (tARrev != null) {
				tARrev.setText(""+res.getARReviewCount());
			}
			LinearLayout stars = (LinearLayout) v.findViewById(R.id.img_search_results_yelp_stars);
			if( stars != null){
				stars.setContentDescription("Yelp " +(res.getYelpRating()==0 ? "0" : res.getYelpRating()) +"stars");
				// For example 4.5 becomes 45 and the background "stars45"; ratings below 0 or
				// above 5 use stars0.
				int rating = (int)(res.getYelpRating() * 10);
				if( rating < 0 || rating > 50){
					rating = 0;	
				}
				String imgUri = "drawable/" +"stars"+ rating;
				int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());
				stars.setBackgroundResource(imageResource);
				
			}
			LinearLayout ar_stars = (LinearLayout) v.findViewById(R.id.img_search_results_ar_rating_stars);
			if( ar_stars != null){
				ar_stars.setContentDescription("Able Road " +(res.getAverageARRating()==0 ? "0" :res.getAverageARRating()) +"stars");
				int rating = (int)(res.getAverageARRating() * 10);
				if( rating < 0 || rating > 50){
					rating = 0;	
				}
				// The average rating uses the ar_star drawables with the same tenths scaling and
				// bounds.
				String imgUri = "drawable/" +"ar_star"+ rating;
				int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());
				ar_stars.setBackgroundResource(imageResource);
			}
		}
		return v;
	}

	/**
	 * Reads from the list given to the constructor.
	 */
	@Override
	public ResultItem getItem(int position) {
		return items.get(position);
	}

}
