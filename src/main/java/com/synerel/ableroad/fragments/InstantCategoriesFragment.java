/*
 * Shows the ratings for the features of one disability category of a Review as an editable star
 * list and reports each star change to the host activity. The host must implement
 * InstantReviewFragmentCallbacks, which the cast in onAttach enforces. The category is not read
 * from arguments. Instead, setCat picks the label array and ratings for index 0 to 3, writes the
 * summary title and installs the adapter. Because setCat uses the summary text view and the list
 * view, it must run after onViewCreated. announceForAccessibility later moves focus to that
 * summary for screen readers.
 */
package com.synerel.ableroad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.EditableCategoryInnerListAdapter;
import com.synerel.ableroad.classes.InstantReviewFragmentCallbacks;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.Review;

import java.util.ArrayList;

/**
 * A simple {@link ListFragment} subclass showing the inner ratings of one disability category.
 */
public class InstantCategoriesFragment extends ListFragment {
    // argument key for the category index
    public static final String ARG_CAT = "ARG_CAT";
    /**
     * Assigned in onViewCreated and null before that; announceForAccessibility checks for this.
     */
    private TextView txt_category_inner_rating_summery;

    /**
     * Category name from disability_categories, used in the summary text.
     */
    private String subTitle;

    /**
     * Host activity; set in onAttach and cleared in onDetach.
     */
    private InstantReviewFragmentCallbacks mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment InstantCategoriesFragment.
     */
    public static InstantCategoriesFragment newInstance() {
        // Takes no arguments; the category is supplied afterwards through setCat.
        return new InstantCategoriesFragment();
    }


    public void setCat(Review review, int cat) {
        inflateSingleReviewInnerCategory(review, cat);
    }

    public InstantCategoriesFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int cat = getArguments().getInt(ARG_CAT);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message, so a host without the interface fails at attach time rather
            // than on the first star tap.
            mListener = (InstantReviewFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.instant_review_categories, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txt_category_inner_rating_summery = (TextView) view.findViewById(R.id.txt_category_inner_rating_summery);
    }

    private void inflateSingleReviewInnerCategory(Review selectedReview, int selected) {

        ArrayList<Rating> inner_categories = null;
        String[] innerCategoriesStrings;
        // Each index pairs a label array with the matching ratings getter of the Review; for
        // example, 2 reads hearing_categories through getHearingRatings. Any other index leaves
        // inner_categories null.
        switch (selected) {
            case 0:
                innerCategoriesStrings = getActivity().getResources().getStringArray(R.array.mobility_categories);
                inner_categories = selectedReview.getMobilityRatings(innerCategoriesStrings);
                break;
            case 1:
                innerCategoriesStrings = getActivity().getResources().getStringArray(R.array.sight_categories);
                inner_categories = selectedReview.getSightRatings(innerCategoriesStrings);
                break;
            case 2:
                innerCategoriesStrings = getActivity().getResources().getStringArray(R.array.hearing_categories);
                inner_categories = selectedReview.getHearingRatings(innerCategoriesStrings);
                break;
            case 3:
                innerCategoriesStrings = getActivity().getResources().getStringArray(R.array.cognative_categories);
                inner_categories = selectedReview.getCognativeRatings(innerCategoriesStrings);
                break;
            default:
                break;
        }
        inflateDisabilityCategoryInnerList(selected, selectedReview, inner_categories);
    }

    private void inflateDisabilityCategoryInnerList(int category, Review selectedReview, ArrayList<Rating> d_inner_categories) {
        String[] categories = getResources().getStringArray(R.array.disability_categories);
        // category indexes disability_categories, so that array's order must match the switch
        // cases above.
        subTitle = categories[category];
        // For example, the business name, then " Rating for ", then the category name.
        txt_category_inner_rating_summery.setText(selectedReview.getBusinessName() + " Rating for " + subTitle);
        getListView().setDivider(getResources().getDrawable(R.drawable.divider));
        // Divider height is in pixels.
        getListView().setDividerHeight(2);

        final EditableCategoryInnerListAdapter d_inner_adapter = new EditableCategoryInnerListAdapter(getActivity(), R.layout.disability_inner_stars_list_item, d_inner_categories, false);
        setListAdapter(d_inner_adapter);
        // Each star tap is forwarded as the changed Rating through mListener, which is only set
        // while the fragment is attached.
        d_inner_adapter.setOnStarSelectListener(new EditableCategoryInnerListAdapter.OnStarSelectListener() {

            @Override
            public void onStarSelected(Rating selected) {
                mListener.onInnerCategoryStarSelected(selected);
            }
        });

        Log.w("","");
    }

    public void announceForAccessibility() {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The check runs when the runnable fires one second later, not when it is posted,
                // so a view created in the meantime is still used.
                if (txt_category_inner_rating_summery != null) {
                    txt_category_inner_rating_summery.requestFocus();
                    // Sending TYPE_VIEW_FOCUSED after requestFocus lets accessibility services
                    // such as screen readers treat the summary as focused and read it out.
                    txt_category_inner_rating_summery.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    Log.d("Accessibility", "focus");
                }
            }
        }, 1000);
    }
}
