/*
 * Renders Rating items as editable rows, each with a name and a StarPickerView. When the user
 * picks stars and a listener is set through setOnStarSelectListener, the row's Rating is updated
 * in place and passed to that listener. The name's spoken description is then rewritten with the
 * star count in words. Half a second later, the picker's parent takes focus and sends an
 * accessibility focus event. Row height is measured on first inflation for getHeight, and rows are
 * enabled only when withSelectOnZero is true.
 */
package com.synerel.ableroad.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.views.StarPickerView;

import java.util.ArrayList;

/**
 * The class renders array list inside of the parent list item in editable
 * form
 * 
 *
 */
public class EditableCategoryInnerListAdapter extends ArrayAdapter<Rating> {

    /**
     * Null until setOnStarSelectListener is called; while it is null, star picks leave the item
     * unchanged.
     */
    private OnStarSelectListener mListener;

    private ArrayList<Rating> items;

    private boolean withSelectOnZero;

    private int height;

    public EditableCategoryInnerListAdapter(Context context, int textViewResourceId, ArrayList<Rating> items, boolean withSelectOnZero) {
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

            v = vi.inflate(R.layout.disability_stars_editable_item, parent, false);

            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height = v.getMeasuredHeight();

        }

        final Rating item = items.get(position);

        if (item != null) {

            TextView text = (TextView) v.findViewById(R.id.txt_disability_category);

            final StarPickerView starPickerView = (StarPickerView) v.findViewById(R.id.stars);

            if (text != null) {

                text.setText(item.getName());
            }

            if (starPickerView != null) {

                // intValue truncates, so a stored rating of 3.7 shows as 3 stars.
                starPickerView.setRating(item.getRating().intValue());

                // A new callback is attached on each bind and captures the item for this position.
                starPickerView.setOnStarSelectListener((new StarPickerView.OnStarSelectListener() {

                    @Override
                    public void onStarSelected(int rating, final StarPickerView starPickerView) {

                        if (mListener != null) {
                            // Changes the Rating object held in the list, so the new value shows
                            // the next time this row is bound.
                            item.setRating(rating);
                            mListener.onStarSelected(item);
                            // The picker's parent is expected to also hold the name text view that
                            // is looked up next.
                            final View parent = (View) starPickerView.getParent();
                            assert parent != null;
                            TextView txtCategory = (TextView) parent.findViewById(R.id.txt_disability_category);

                            // For example, a pick of three stars gives the description "Name
                            // Three  stars".
                            txtCategory.setContentDescription(item.getName() + "  " + intToStars(starPickerView.getStars()));

                            // A Handler built with no arguments posts to the looper of the thread
                            // running this callback.
                            Handler handler = new Handler();

                            // Waits 500 ms before moving focus to the row's parent and announcing
                            // it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    parent.requestFocus();
                                    parent.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                }
                            },500);
                        }

                    }
                }));
            }
            // Initial description, such as "Name 3 Stars", which stays until a pick rewrites it in
            // words.
            text.setContentDescription(item.getName() + " " + starPickerView.getStars() + " Stars");
        }
        return v;
    }
    /**
     * Maps counts 0 to 5 to spoken phrases; any other value gives an empty string.
     */
    private String intToStars(int i) {
        String s;
        switch (i){
            case 0:
                s = "Zero  stars";
                break;
            case 1:
                s = "One  star";
                break;
            case 2:
                s = "Two  stars";
                break;
            case 3:
                s = "Three  stars";
                break;
            case 4:
                s = "Four  stars";
                break;
            case 5:
                s = "Five  stars";
                break;
            default:
                s = "";
        }
        return s;
    }

    public int getHeight() {

        return height;

    }

    /**
     * Receives the Rating after its value has been set to the picked star count.
     */
    public interface OnStarSelectListener {
        public void onStarSelected(Rating category);
    }

    @Override
    public boolean isEnabled(int position) {
        // The result ignores position, so all rows share one enabled state.
        return withSelectOnZero;
    }

    public void setOnStarSelectListener(OnStarSelectListener onStarSelectListener) {
        mListener = onStarSelectListener;
    }
}
