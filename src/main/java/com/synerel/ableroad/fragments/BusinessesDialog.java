/*
 * Loads businesses near the stored latitude and longitude on a background task, lists them in a
 * custom dialog, and turns the tapped business into a Review for the signed-in user.
 * onCreateDialog builds the views and starts the first GetNearYelpResultsOperation. The refresh
 * listener, onStart and onStop all work on that same task field, so onCreateDialog must run before
 * them. The task's onPostExecute fills the shared results list, which the item click handler
 * indexes by position. A selection goes to the optional BusinessesCallback, and then the dialog
 * dismisses itself.
 */
package com.synerel.ableroad.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.ResultListAdapter;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.jsonfunctions.GetJasonFromYelp;
import com.synerel.ableroad.jsonfunctions.YelpResponse;

import java.util.ArrayList;

public class BusinessesDialog extends android.support.v4.app.DialogFragment {

    private final String title = "Businesses";
    /**
     * Optional receiver of the chosen review; when it is null, a tap only dismisses the dialog.
     */
    private BusinessesCallback mBusinessesCallback;
    private android.widget.TextView txt_title;
    public android.widget.ListView lv;

    public View spinner;
    private GetJasonFromYelp getJsonFromYelp;
    /**
     * Set by onPostExecute and also backs the adapter, so list positions map straight to its
     * indexes; null until the first successful load.
     */
    public ArrayList<ResultItem> results;

    private ImageButton btn_refresh;

    /**
     * Only the latest task is kept, and refresh replaces it with a new one because an AsyncTask
     * can be executed only once.
     */
    private GetNearYelpResultsOperation getYelpResultsOperation;

    public void setCallBack(BusinessesCallback callBack) {
        mBusinessesCallback = callBack;
    }

    public BusinessesDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled starts again, as a refresh would.
        if (getYelpResultsOperation.isCancelled())
            refresh_listener.onClick(btn_refresh);
    }

    public void onStop() {
        super.onStop();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result reaches
        // the views after the dialog stops; onStart loads again.
        getYelpResultsOperation.cancel(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_businesses);
        txt_title = (TextView) dialog.findViewById(android.R.id.text1);
        txt_title.setText(getActivity().getString(R.string.locating_businesses_near_you));

        lv = (android.widget.ListView) dialog.findViewById(android.R.id.list);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ResultItem sResult = results.get(position);
                User user = new User(getActivity().getApplicationContext());

                boolean isEditMode = false;
                Review sReview = null;
                // Checks every review of the business for one written by the current user. There
                // is no break, so if several match, the last one wins; any match puts the callback
                // in edit mode.
                for (Review rev : sResult.getARReviews()) {
                    String reviewUserId = rev.getReviewerId();
                    if (reviewUserId != null && reviewUserId.length() > 0) {
                        if (reviewUserId.equalsIgnoreCase(user.getUid())) {
                            sReview = rev;
                            isEditMode = true;
                        }
                    }
                }

                // The user has no review here yet, so a fresh one is started for this business.
                if (sReview == null) {
                    sReview = new Review(sResult);
                    isEditMode = false;
                }

                // The reviewer identity is written from the current User in both modes,
                // overwriting whatever an existing review held.
                sReview.setReviewerId(user.getUid());
                sReview.setReviewerName(user.getUserName());
                sReview.setUserFirstName(user.getFirstName());
                sReview.setUserLastName(user.getLastName());

                if (mBusinessesCallback != null)
                    mBusinessesCallback.onSelect(sReview, isEditMode);
                dismiss();
            }
        });

        spinner = dialog.findViewById(android.R.id.progress);
        btn_refresh = (ImageButton) dialog.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(refresh_listener);

        // GetData from yelp
        getJsonFromYelp = new GetJasonFromYelp();
        // Coordinates are passed as strings; doInBackground reads index 0 as latitude and index 1
        // as longitude.
        String[] params = new String[]{AbleRoadApplication.getLatitude() + "", AbleRoadApplication.getLongitude() + ""};
        getYelpResultsOperation = new GetNearYelpResultsOperation();
        getYelpResultsOperation.execute(params);

        return dialog;
    }

    /**
     * Hides the view it is given and shows the spinner until onPostExecute restores both; onStart
     * passes btn_refresh, so the same swap happens there.
     */
    View.OnClickListener refresh_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            // Cancelling first stops an earlier, slower request from delivering its result after
            // the new one.
            getYelpResultsOperation.cancel(true);
            String[] params = new String[]{AbleRoadApplication.getLatitude() + "", AbleRoadApplication.getLongitude() + ""};
            getYelpResultsOperation = new GetNearYelpResultsOperation();
            getYelpResultsOperation.execute(params);
        }
    };

    /**
     * Represents an asynchronous get near results with yelp API
     */
    private class GetNearYelpResultsOperation extends AsyncTask<String, Void, YelpResponse> {

        @Override
        protected YelpResponse doInBackground(String... params) {
            // Runs off the main thread; params is the two-element array built by the caller.
            return getJsonFromYelp.getNearAll(getActivity().getApplicationContext(), params[0], params[1]);
        }

        @Override
        protected void onPostExecute(YelpResponse yelpResponse) {
            // isYelpSuccess decides from the response's error value; on failure the dialog closes
            // without showing a list.
            boolean success = getJsonFromYelp.isYelpSuccess(getActivity(), yelpResponse.getError());
            if (success) {
                results = yelpResponse.getArResults();
                String[] names = new String[results.size()];
                for (int i = 0; i < results.size(); i++) {
                    names[i] = results.get(i).getName();
                }
                ResultListAdapter adapter = new ResultListAdapter(getActivity(), android.R.id.text1, results);
                lv.setAdapter(adapter);
                lv.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                btn_refresh.setVisibility(View.VISIBLE);
                txt_title.setText(getActivity().getString(R.string.select_the_business_you_are_in));
            } else {
                dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // INVISIBLE rather than GONE keeps the list's layout space while loading.
            lv.setVisibility(View.INVISIBLE);
            txt_title.setText(getActivity().getString(R.string.locating_businesses_near_you));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Implemented by the host to receive the review to create or edit; isEditMode is true only
     * when the user already had a review for that business.
     */
    public interface BusinessesCallback {
        public void onSelect(Review selected, boolean isEditMode);
    }
}
