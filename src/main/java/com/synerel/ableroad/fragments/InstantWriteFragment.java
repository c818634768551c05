/*
 * Shows a screen for writing a review of one place: free text with a suggestion picker, an image
 * preview, and an editable list of star ratings for each disability category. The review arrives
 * in the fragment arguments, is read in onCreate and fills the views in onViewCreated. On submit,
 * the typed text is copied into the review and a rating string is built. If either one is present,
 * a token is obtained and handed to the host activity's submit callback. For a Facebook user whose
 * session must still open, the token comes later through SessionStatusCallback. The host activity
 * must implement InstantReviewFragmentCallbacks, which onAttach enforces.
 */
package com.synerel.ableroad.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.synerel.ableroad.AbleRoadApplication;
import com.synerel.ableroad.LoginActivity;
import com.synerel.ableroad.R;
import com.synerel.ableroad.adapters.DisabilityStarsListAddapter;
import com.synerel.ableroad.classes.Category;
import com.synerel.ableroad.classes.InstantReviewFragmentCallbacks;
import com.synerel.ableroad.classes.Rating;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.User;
import com.synerel.ableroad.utils.SettingsHelper;

import java.util.ArrayList;

/**
 * Extends ListFragment so the rating rows live in the built-in list view that getListView returns
 * once the layout is inflated.
 */
public class InstantWriteFragment extends ListFragment
{
	private static final String TAG = "InstantThirdFragment";
	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	private InstantReviewFragmentCallbacks mListener;
	/**
	 * The review given to newInstance, kept in the arguments so a recreated fragment has it too.
	 * onViewCreated and the submit path read it from here.
	 */
	private Review mSelectedReview;

	public EditText											et_review;
	public View                                             progress;
	private TextView txt_rev_head;
	/**
	 * Last token passed to submit, taken either from the open Facebook session or from the stored
	 * server session token.
	 */
	private String mToken;
	/**
	 * May be set before the view exists; setImage only pushes it to the preview when the preview
	 * is already found.
	 */
	private Bitmap image;
	private ImageView image_preview;
	public Button									        btn_send;
	/**
	 * Passed to both session-open calls in getToken, so a delayed Facebook login continues the
	 * submit in SessionStatusCallback.call.
	 */
	private Session.StatusCallback							statusCallback	= new SessionStatusCallback();
	/**
	 * Read by the category click listener to ignore row taps while false; nothing in this class
	 * changes it.
	 */
	public boolean                                          isUiEnabled = true;

	// //////////////////////////////// METHODS //////////////////////////////////////////////
	public static Fragment newInstance(Review place)
	{
		// Stores the review under the key "Review" that onCreate reads back, so the review must be
		// serializable.
		InstantWriteFragment fragment = new InstantWriteFragment();
		Bundle args = new Bundle();
		args.putSerializable("Review", place);
		fragment.setArguments(args);
		return fragment;
	}

	public InstantWriteFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assumes the fragment was built by newInstance; without arguments, getArguments returns
		// null and this line fails.
		mSelectedReview = (Review) getArguments().getSerializable("Review");
	}

	public void setImage(Bitmap img)
	{
		image = img;
		if (image != null && image_preview != null)
		{
			image_preview.setImageBitmap(image);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.instant_review_write, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		et_review = (EditText) view.findViewById(R.id.et_review);
        progress = view.findViewById(android.R.id.progress);
		// The review must be non-null here; null text is skipped so the field keeps its empty
		// default.
		String rText = mSelectedReview.getReviewText();
		if (rText != null)
		{
			et_review.setText(mSelectedReview.getReviewText());
		}
        et_review.setOnFocusChangeListener(onReviewFocusChangeListener);
		txt_rev_head = (TextView) view.findViewById(R.id.txt_rev_head);
		txt_rev_head.setText(getString(R.string.write_a_review_on) + " " + mSelectedReview.getBusinessName());
		image_preview = (ImageView) view.findViewById(R.id.image_preview);
		// Runs after onCreateView has returned, so getView and getListView already have the
		// inflated layout to work on.
		inflateReviewDisabilityRatingsList(mSelectedReview);
		btn_send = (Button) view.findViewById(R.id.btn_submit);
		btn_send.setOnClickListener(onSubmitClickListener);
	}

	View.OnClickListener onSubmitClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
            // This shows progress and blocks a second submit. The button is re-enabled on an empty
            // review or when the login screen is opened; the submit's answer handles the rest.
            if (progress != null && btn_send != null)
            {
                progress.setVisibility(View.VISIBLE);
                btn_send.setEnabled(false);
            }
			Log.i(TAG, "submitting review: " + mSelectedReview.getBusinessName());
			// The typed text is stored in the review before validation, so even an empty text
			// overwrites any earlier text.
			mSelectedReview.setReviewText(et_review.getText().toString());
			String rating = getRatings(mSelectedReview);
			String comments = mSelectedReview.getReviewText();
			// For example, no nonzero stars and an empty text gives "" for both, so an alert shows
			// and the submit stops before any login work.
			if (rating.length() == 0 && comments.length() == 0)
			{
				AbleRoadApplication.showAlert(getActivity(), "Empty Review",
						"A valid review must contain review text or ratings");
                if (progress != null && btn_send != null)
                {
                    progress.setVisibility(View.GONE);
                    btn_send.setEnabled(true);
                }
			}
			else getToken();
		}
	};

    View.OnFocusChangeListener onReviewFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Suggestions are offered only when the field is empty; the keyboard is hidden so the
            // dialog list is not covered.
            if (hasFocus && et_review.getText().length() == 0)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_review.getWindowToken(), 0);
                AlertDialog.Builder dialog = new AlertDialog.Builder(InstantWriteFragment.this.getActivity());
                String[] suggestions = InstantWriteFragment.this.getResources().getStringArray(R.array.suggestions);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(InstantWriteFragment.this.getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, suggestions);
                dialog.setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String[] suggestions = InstantWriteFragment.this.getResources().getStringArray(R.array.suggestions);
                        // Choosing the first entry leaves the text unchanged. Any other entry
                        // replaces the text with that suggestion plus a trailing space, so typing
                        // can go on after it.
                        if (which > 0)
                        {
                            et_review.setText(suggestions[which] + " ");
                        }
                    }
                });
                dialog.show();
                // Voices a prompt through the host so users of speech output know the suggestion
                // dialog opened.
                mListener.readTTS("Writing suggestions");
            }
        }
    };

	/**
	 * Picks one of three token sources. If there is no user name, the button is re-enabled and the
	 * login screen opens. A Facebook user gets the token from the active session. Any other user
	 * gets the stored session token. Only the Facebook path may finish later, through the
	 * callback.
	 */
	private void getToken()
	{
		User user = new User(getActivity());
		String uname = user.getUserName();
		int utype = user.getType();

		// An empty user name is treated as not logged in, whatever the stored user type is.
		if (uname.length() == 0)
		{
			Toast.makeText(getActivity(), "Login Error", Toast.LENGTH_LONG).show();
            if (progress != null && btn_send != null)
            {
                progress.setVisibility(View.GONE);
                btn_send.setEnabled(true);
            }
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
		// facebook user
		else if (utype == User.USER_FB)
		{
			Session session = Session.getActiveSession();
			if (session == null)
			{
				Toast.makeText(getActivity(), "Unable to log in", Toast.LENGTH_LONG).show();
                if (progress != null && btn_send != null)
                {
                    progress.setVisibility(View.GONE);
                    btn_send.setEnabled(true);
                }
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
			else
			{
				// An open session yields the token at once. A session that is not yet closed is
				// opened for reading. A closed one is replaced through openActiveSession with the
				// login UI allowed. Both of the last two report to statusCallback.
				if (session.isOpened())
				{
					// fb login
					mToken = session.getAccessToken();
					User.setToken(getActivity(), mToken);
					mListener.submit(mToken);
				}
				else if (!session.isClosed())
				{
					session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
				}
				else
				{
					Session.openActiveSession(getActivity(), true, statusCallback);
				}
			}
		}
		else
		{
			// server login
			mToken = user.getSessionToken();
			mListener.submit(mToken);
		}
	}

    /**
     * Moves focus to the header and sends a focus event so a screen reader reads it. Before the
     * view exists it does nothing.
     */
    public void announceForAccessibility()
    {
        if (txt_rev_head != null)
        {
            txt_rev_head.requestFocus();
            txt_rev_head.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            Log.d( "Accessibility", "focus" );
        }
    }

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A failed cast is rethrown with the activity named, so a host that lacks the
			// callbacks fails as soon as it attaches.
			mListener = (InstantReviewFragmentCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	/**
	 * Setup and populate the disability rating list view
	 */
	public void inflateReviewDisabilityRatingsList(Review theReview)
	{
		getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		getListView().setDividerHeight(2);

		// put in some stars and comments
		DisabilityStarsListAddapter sr_adapter = new DisabilityStarsListAddapter(getActivity(),
				R.layout.disability_stars_editable_item, getCategories(), theReview.getAverageMobility(), theReview.getAverageSight(), theReview.getAverageHearing(), theReview.getAverageCognative(), true);
		setListAdapter(sr_adapter);
		getListView().setOnItemClickListener(reviewCategoryClickListener);
		// compute height of the list view
		LinearLayout view = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.disability_stars_list_item, null, false);
		// Unspecified specs measure the row with no size limits, so only its natural height is used.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// For example, rows of 60 px and 3 categories give 180, plus 3 dividers of 2 px gives 186.
		// Subtracting one divider gives 184, since 3 rows have only 2 dividers between them.
		int h = view.getMeasuredHeight() * sr_adapter.getCount();
		h += sr_adapter.getCount() * getListView().getDividerHeight();
		int height = h - getListView().getDividerHeight();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll_review_categories_holder);
		// Gives the holder room for every row, so the list inside it shows all categories at once.
		ll.setMinimumHeight(height);

	}

	/**
	 * Builds the categories the user enabled in settings, each with its index into
	 * disability_categories as id. For example, only mobility and hearing enabled gives ids 0 and
	 * 2.
	 */
	private ArrayList<Category> getCategories()
	{
		String[] categories = getResources().getStringArray(R.array.disability_categories);
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		ArrayList<Category> d_categories = new ArrayList<Category>();
		// compose the filter
		if (SettingsHelper.getMobility(getActivity()))
		{
			Category cat = new Category(0, categories[0], "", 0.0f);
			d_categories.add(cat);
		}
		if (SettingsHelper.getSight(getActivity()))
		{
			Category cat = new Category(1, categories[1], "", 0.0f);
			d_categories.add(cat);
		}
		if (SettingsHelper.getHearing(getActivity()))
		{
			Category cat = new Category(2, categories[2], "", 0.0f);
			d_categories.add(cat);
		}
		if (SettingsHelper.getCognitive(getActivity()))
		{
			Category cat = new Category(3, categories[3], "", 0.0f);
			d_categories.add(cat);
		}

		return d_categories;

	}

	/**
	 * Joins every nonzero rating as name:value, walking mobility, sight, hearing and cognitive
	 * ratings in that order. Each name comes from the matching resource array.
	 */
	private String getRatings(Review theReview)
	{
		String result = "";
		String[] mobility = getResources().getStringArray(R.array.mobility_categories);
		String[] sight = getResources().getStringArray(R.array.sight_categories);
		String[] hearing = getResources().getStringArray(R.array.hearing_categories);
		String[] cognative = getResources().getStringArray(R.array.cognative_categories);
		for (Rating item : theReview.getMobilityRatings(mobility))
		{
			// Zero means unrated, so those items are left out of the string.
			if (item.getRating() != 0)
				result = String.format("%s,%s:%s", result, item.getName(), item.getRating().intValue());

		}
		for (Rating item : theReview.getSightRatings(sight))
		{
			if (item.getRating() != 0)
				result = String.format("%s,%s:%s", result, item.getName(), item.getRating().intValue());

		}
		for (Rating item : theReview.getHearingRatings(hearing))
		{
			if (item.getRating() != 0)
				result = String.format("%s,%s:%s", result, item.getName(), item.getRating().intValue());

		}
		for (Rating item : theReview.getCognativeRatings(cognative))
		{
			if (item.getRating() != 0)
				result = String.format("%s,%s:%s", result, item.getName(), item.getRating().intValue());

		}
		// Every pair is added with a leading comma. For example, ratings A=4 and B=2 build
		// ",A:4,B:2", and dropping the first character gives "A:4,B:2".
		return (result.length() > 0) ? result.substring(1) : "";
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row taps are handled by reviewCategoryClickListener, which
		// inflateReviewDisabilityRatingsList sets on the list view.
		super.onListItemClick(l, v, position, id);

	}

	private AdapterView.OnItemClickListener reviewCategoryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            if (isUiEnabled)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_review.getWindowToken(), 0);
                TextView text = (TextView)view.findViewById(R.id.txt_disability_category);
                // The row's category text view must carry a tag whose string parses as an integer;
                // that number is passed to the host as the chosen category.
                mListener.onSelectCategory(Integer.parseInt(text.getTag().toString()));
            }

		}
	};
	
	/* Session Callback Class */
	protected class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (session.isOpened())
			{
				// fb login
				mToken = session.getAccessToken();
				User.setToken(getActivity(), mToken);
				mListener.submit(mToken);
			}
			else if (exception != null)
			{
				// error
				Toast.makeText(getActivity(), "Login Error", Toast.LENGTH_LONG).show();
				if (progress != null && btn_send != null)
				{
					progress.setVisibility(View.GONE);
					btn_send.setEnabled(true);
				}
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		}
	}
	
}
