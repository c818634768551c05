/*
 * Five-star rating control that inflates the stars layout, collects its five ImageViews, tags each
 * with its index and lights the first N. A tap sets the rating to the index plus one, except that
 * tapping the first star at rating one clears it to zero; each tap then notifies any registered
 * listener.
 */
package com.synerel.ableroad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synerel.ableroad.R;

public class StarPickerView extends LinearLayout {
	private ImageView[] stars;
	private int selected = 0;
	
	private OnStarSelectListener mListener;
	
	public interface OnStarSelectListener {
		void onStarSelected(int rating, StarPickerView picker);
	}
	
	public StarPickerView(Context context) {
		super(context);
		init();
	}
	
	public StarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.stars, this, true);
		setStarViews();
		// Paints every star off at start, since selected begins at 0.
		setRating(selected);
		for (int i = 0; i < stars.length; i++) {
			stars[i].setTag(i);
			stars[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag holds the 0-based index set above, so the third star gives 2 and a
					// rating of 3.
					int star = Integer.parseInt(v.getTag().toString());
					// Tapping the first star again while it is the only one lit clears the rating
					if (selected == 1 && star == 0) {
						selected = 0;
					} else {
						selected = star + 1;
					}
					setRating(selected);
					if (mListener != null) {
						// The listener fires only on taps, not when setRating is called directly.
						mListener.onStarSelected(selected, StarPickerView.this);	
					}
				}
			});
		}
	}
	
	public void setStarViews() {
		stars = new ImageView[] {
			(ImageView) findViewById(R.id.star1),
			(ImageView) findViewById(R.id.star2),
			(ImageView) findViewById(R.id.star3),
			(ImageView) findViewById(R.id.star4),
			(ImageView) findViewById(R.id.star5)
		};
	}
	
	public int getStars() {
		return selected;
	}
	
	public void setOnStarSelectListener(OnStarSelectListener listener) {
		mListener = listener;
	}
	
	public void setRating(int rating) {
		if (stars == null) {
			setStarViews();
		}
		selected = rating;
		for (int j = 0; j < stars.length; j++) {
			// Stars below the rating light up, so rating 2 lights indices 0 and 1; values above
			// five light all of them, and zero or less lights none.
			if (j + 1 <= selected) {
				stars[j].setImageResource(android.R.drawable.star_big_on);
			} else {
				stars[j].setImageResource(android.R.drawable.star_big_off);
			}
		}
	}

}
