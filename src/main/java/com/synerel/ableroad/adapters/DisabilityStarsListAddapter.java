/*
 * Renders category rows, each showing a category name and the star image for one of four ratings
 * given at construction. The rating used for a row is chosen by its category id: 0 mobility, 1
 * sight, 2 hearing, 3 cognative. Every bound row is first reset to hidden stars and a visible "not
 * rated" label. Only a positive rating then shows the star drawable and the select button.
 * isEnabled repeats the same id lookup, so unrated categories can be selected only when
 * withSelectOnZero is true.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.Category;

import java.util.ArrayList;

public class DisabilityStarsListAddapter extends ArrayAdapter<Category> {

    private ArrayList<Category> items;

    /**
     * Ratings on a float scale; each is multiplied by ten to pick the star drawable.
     */
    float mobility, sight, hearing, cognative;

    boolean withSelectOnZero;

    public DisabilityStarsListAddapter(Context context, int textViewResourceId, ArrayList<Category> items, float mobility, float sight, float hearing,
                                       float cognative, boolean withSelectOnZero) {
        super(context, textViewResourceId, items);

        this.items = items;

        this.mobility = mobility;

        this.sight = sight;

        this.hearing = hearing;

        this.cognative = cognative;

        this.withSelectOnZero = withSelectOnZero;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Stays 0 for category ids other than 0 to 3, so those rows show "not rated".
        int rating = 0;

        if (v == null) {

            LayoutInflater vi;

            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent view, unlike the inner list adapters.
            v = vi.inflate(R.layout.disability_stars_list_item, null);

        }

        Category item = items.get(position);

        if (item != null) {

            TextView text = (TextView) v.findViewById(R.id.txt_disability_category);

            TextView noRating = (TextView) v.findViewById(R.id.txt_disability_Not_Rated);

            if (text != null) {

                text.setText(item.getCategoryName());

                text.setContentDescription(item.getCategoryName());
            }

            // The category id is stored as the name view's tag.
            text.setTag(item.getCategoryId());

            ImageView stars = (ImageView) v.findViewById(R.id.ar_disability_stars);

            // This reset keeps a recycled row from a rated category from keeping its stars when it
            // is bound to an unrated one.
            stars.setVisibility(View.GONE);

            noRating.setVisibility(View.VISIBLE);

            if (stars != null) {


                // For example, id 1 with sight 4.2 gives 42, which selects the drawable
                // "ar_star42".
                switch (item.getCategoryId()) {
                    case 0:
                        rating = (int) (mobility * 10);
                        break;
                    case 1:
                        rating = (int) (sight * 10);
                        break;
                    case 2:
                        rating = (int) (hearing * 10);
                        break;
                    case 3:
                        rating = (int) (cognative * 10);
                        break;
                }

                // This branch applies only to a rating of exactly 0 when withSelectOnZero is
                // false. It hides the select button and tags the stars view with 0.
                if (!withSelectOnZero && rating == 0) {
                    v.findViewById(R.id.btn_select).setVisibility(View.GONE);
                    stars.setTag(0);
                }
                // A positive rating enables the row view and shows the select button, even if a
                // recycled view had hidden it.
                if (rating > 0) {

                    v.setEnabled(true);
                    v.findViewById(R.id.btn_select).setVisibility(View.VISIBLE);
                    // For example, 42 gives "4.2 stars".
                    stars.setContentDescription(rating / (float) 10 + " stars");

                    // A value above 50 selects the drawable "ar_star0".
                    if (rating < 0 || rating > 50) rating = 0;

                    String imgUri = "drawable/ar_star" + rating;

                    int imageResource = getContext().getResources().getIdentifier(imgUri, null, getContext().getPackageName());

                    stars.setImageResource(imageResource);

                    noRating.setVisibility(View.GONE);

                    stars.setVisibility(View.VISIBLE);
                }
            }

        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {

        // Stays 0 for unknown category ids, so those rows are disabled unless withSelectOnZero is
        // true.
        float rating = 0;

        Category item = items.get(position);

        switch (item.getCategoryId()) {

            case 0:
                rating = mobility;
                break;

            case 1:
                rating = sight;
                break;

            case 2:
                rating = hearing;
                break;

            case 3:
                rating = cognative;
                break;

        }
        return withSelectOnZero || rating > 0;
    }

}
