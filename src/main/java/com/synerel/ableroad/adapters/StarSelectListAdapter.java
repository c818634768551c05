/*
 * Binds a list of Rating objects to rows that show each rating's name and a star image chosen from
 * its value. A check mark appears only on selected items. A row is inflated from
 * star_select_list_item only when no recycled convertView is offered.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.Rating;

import java.util.ArrayList;

public class StarSelectListAdapter  extends ArrayAdapter<Rating> {

	/**
	 * The same list passed to the superclass; getView reads each row's Rating from it by position.
	 */
	private ArrayList<Rating> items;

	public StarSelectListAdapter(Context context, int textViewResourceId,
			ArrayList<Rating> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.star_select_list_item, parent,false);
		}

		Rating item = items.get(position);
		if (item != null) {

			TextView txtStarCount = (TextView)v.findViewById(R.id.txt_star_count);
			if (txtStarCount != null) {
				txtStarCount.setText(item.getName());
			}

			LinearLayout llStars = (LinearLayout)v.findViewById(R.id.ll_stars);
			if(llStars!=null)
			{
				ImageView imgView = (ImageView) v.findViewById(R.id.img_star_check_mark);
				llStars.setContentDescription("checked");
				imgView.setVisibility(View.INVISIBLE);
				// Multiplies by ten and truncates to pick the image. A rating of 2.5 gives 25 and
				// the drawable ar_star25, while 4.25 gives 42.
				int rating=(int)(item.getRating()*10);
				if(item.getSelected())
				{
				imgView.setVisibility(View.VISIBLE);
				}
				//ar_star25

				String imgUri = "drawable/ar_star" + rating;
				// getIdentifier returns 0 when no drawable has that name, and a background
				// resource of 0 leaves the row with no star image.
				int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());
				llStars.setBackgroundResource(imageResource);
				llStars.setContentDescription(item.getRating()+"stars");
			}
		}
		return v;
	}

}
