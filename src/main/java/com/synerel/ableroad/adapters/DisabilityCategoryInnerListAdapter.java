/*
 * Turns a list of Rating items into read-only rows that show each item's name and either a star
 * image or a "not rated" label. Each row picks its star image by multiplying the rating by ten and
 * looking up the drawable "ar_star" plus that number by name. When a row is newly inflated, its
 * natural height is measured and kept for getHeight. Whether rows can be selected, and whether
 * their star holder is shown, both depend on the withSelectOnZero flag.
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
import com.synerel.ableroad.classes.Rating;

import java.util.ArrayList;

/**
 * The class renders array list inside of the parent list item 
 * 
 *
 */
public class DisabilityCategoryInnerListAdapter extends ArrayAdapter<Rating> {

    /**
     * The same list is handed to the superclass, and getView reads positions from it directly.
     */
    private ArrayList<Rating> items;

    /**
     * Makes every row enabled in isEnabled and shows the inner_li_star_holder view in each bound
     * row.
     */
    private boolean withSelectOnZero;

    /**
     * Height of the last newly inflated row; it stays 0 until getView inflates a row.
     */
    private int height;

    public DisabilityCategoryInnerListAdapter(Context context, int textViewResourceId, ArrayList<Rating> items, boolean withSelectOnZero) {
        super(context, textViewResourceId, items);

        this.items = items;

        this.withSelectOnZero = withSelectOnZero;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater vi;

            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(R.layout.disability_inner_stars_list_item, parent, false);

            // Measuring with an unspecified spec gives the row's own wanted size before any layout
            // pass.
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = v.getMeasuredHeight();

        }

        Rating item = items.get(position);

        if (item != null) {

            TextView text = (TextView) v.findViewById(R.id.txt_disability_category);

            TextView noRating = (TextView) v.findViewById(R.id.txt_disability_Not_Rated);

            if (text != null) {

                text.setText(item.getName());
            }

            LinearLayout stars = (LinearLayout) v.findViewById(R.id.ar_disability_stars);

            if (stars != null) {

                // The cast truncates, so a rating of 3.5 gives 35 and 3.47 gives 34.
                int rating = (int) (item.getRating() * 10);

                if (rating > 0) {

                    // For example, 35 gives the description "3.5stars".
                    stars.setContentDescription(rating / 10f + "stars");

                    // Values above 50 fall back to the ar_star0 drawable. The content description
                    // above still reports the unclamped rating.
                    if (rating < 0 || rating > 50) rating = 0;

                    String imgUri = "drawable/ar_star" + rating;

                    // getIdentifier returns 0 when no drawable with that name exists.
                    int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());

                    stars.setBackgroundResource(imageResource);

                    stars.setVisibility(View.VISIBLE);

                    noRating.setVisibility(View.GONE);

                } else {

                    // Any rating below 0.1 truncates to 0 or less, so the row shows the "not
                    // rated" label.
                    stars.setVisibility(View.GONE);

                    noRating.setVisibility(View.VISIBLE);
                }
            }

            // This line only ever sets the holder to visible and never hides it.
            if (withSelectOnZero) v.findViewById(R.id.inner_li_star_holder).setVisibility(View.VISIBLE);
        }
        return v;
    }

    public int getHeight() {

        return height;

    }

    @Override
    public boolean isEnabled(int position) {
        // The result ignores position, so all rows share one enabled state.
        return withSelectOnZero;
    }

}
