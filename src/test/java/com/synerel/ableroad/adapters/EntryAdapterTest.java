/*
 * Builds EntryAdapter rows for section, result, area and review items and checks the tags their
 * click handlers read. It also checks the stars or not-rated state of area rows and the rank badge
 * for each reviewer-likes count. rows() inflates each item against a fresh ListView, and place()
 * builds a ResultItem from JSON and attaches one AbleRoad review whose rl field gives the reviewer
 * likes. The badge test compares the list's badge with SearchFragment.setRankImg, so the two stay
 * in step.
 */
package com.synerel.ableroad.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.synerel.ableroad.AbleRoadTestRunner;
import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.Category;
import com.synerel.ableroad.classes.EntryItem;
import com.synerel.ableroad.classes.Item;
import com.synerel.ableroad.classes.ResultItem;
import com.synerel.ableroad.classes.Review;
import com.synerel.ableroad.classes.SectionItem;
import com.synerel.ableroad.fragments.SearchFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rows of a result and of a review: what each row type carries for the taps, and the rank badges. */
@RunWith(AbleRoadTestRunner.class)
public class EntryAdapterTest {
	/**
	 * Robolectric application context, used for the adapter, list and image views.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void rowTagsCarryWhatTheTapsOpen() throws Exception {
		ResultItem place = place(7);
		Review review = place.getARReviews().get(0);
		// Each tag below starts with the EntryItem's second argument and an underscore: 0_0 for
		// the result, and 1_2 for the area, whose id is 2.
		View[] rows = rows(new SectionItem("Yelp", ""), new EntryItem(place, 0), new EntryItem(new Category(2, "Hearing", "", 3.5f), 1, 1),
				new EntryItem(review, 2, 0), new EntryItem(review, 3, 0), new EntryItem(review, 4, 0));
		// The section header has no tag, so a tap on it carries nothing to open.
		assertNull(rows[0].getTag());
		assertEquals("0_0", rows[1].getTag());
		assertEquals(R.drawable.stars45, resId((ImageView) rows[1].findViewById(R.id.img_single_red_stars)));
		assertEquals("1_2", rows[2].getTag());
		// a result's review row opens the review whose oID starts with the tag's six characters
		assertEquals("2_0123ab", rows[3].getTag());
		// the thumbs-up needs the whole oID and the reviewer
		assertEquals("0123abcdef456789 1002", rows[3].findViewById(R.id.lin_thumbs_up).getTag() + " " + rows[3].findViewById(R.id.txt_reviewer_likes).getTag());
		assertEquals("0123abcdef456789 1002", rows[4].findViewById(R.id.lin_thumbs_up).getTag() + " " + rows[4].findViewById(R.id.txt_reviewer_likes).getTag());
		// This row's third picture is tagged with an image URL built from the oID and the index 3.
		assertEquals("4_0", rows[5].getTag());
		assertEquals("https://app.example/images/reviews/0123abcdef456789_3.jpg", rows[5].findViewById(R.id.iv_rev_pic_3).getTag());
	}

	@Test
	public void areaRowsShowTheirStarsOrNotRated() {
		// A rating of 0 makes the second area show as not rated, with no stars and no select
		// button.
		View[] rows = rows(new EntryItem(new Category(0, "Mobility", "", 4.5f), 1, 1), new EntryItem(new Category(1, "Sight", "", 0), 1, 2));
		assertEquals(R.drawable.ar_star45, resId((ImageView) rows[0].findViewById(R.id.ar_disability_stars)));
		assertEquals("4.5 stars", rows[0].findViewById(R.id.ar_disability_stars).getContentDescription());
		assertEquals(View.VISIBLE, rows[0].findViewById(R.id.btn_select).getVisibility());
		assertEquals(View.GONE, rows[0].findViewById(R.id.txt_disability_Not_Rated).getVisibility());
		assertEquals(View.INVISIBLE, rows[1].findViewById(R.id.ar_disability_stars).getVisibility());
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.txt_disability_Not_Rated).getVisibility());
		assertEquals(View.GONE, rows[1].findViewById(R.id.btn_select).getVisibility());
		assertEquals(R.drawable.r_bottom_bg, shadowOf(rows[1].getBackground()).getCreatedFromResId());
	}

	/** Badges by reviewer likes; the thumbs-up sets the badge for the new count itself and must agree with the list. */
	@Test
	public void rankBadgesByReviewerLikesAgreeWithTheThumbsUp() throws Exception {
		// The counts sit in pairs on each side of a badge change at 5, 10, 20, 50 and 100, so
		// every boundary is tested from both sides.
		int[] likes = { 4, 5, 9, 10, 19, 20, 49, 50, 99, 100 };
		int[] badges = { R.drawable.rook_30_3, R.drawable.pro_30_3, R.drawable.pro_30_3, R.drawable.vet_30_3, R.drawable.vet_30_3,
				R.drawable.mvp_30_3, R.drawable.mvp_30_3, R.drawable.fame_30_3, R.drawable.fame_30_3, R.drawable.fame_30 };
		for (int i = 0; i < likes.length; i++) {
			assertEquals("list, " + likes[i], badges[i], resId((ImageView) rows(new EntryItem(review(likes[i]), 2, 0))[0].findViewById(R.id.iv_rank)));
			final ImageView afterLike = new ImageView(context);
			final int count = likes[i];
			// The anonymous subclass calls setRankImg from its instance initializer, on a fragment
			// that is never attached, with a bare ImageView.
			new SearchFragment() {
				{
					setRankImg(count, afterLike);
				}
			};
			assertEquals("thumbs-up, " + likes[i], badges[i], resId(afterLike));
		}
	}

	private View[] rows(Item... items) {
		ListView list = new ListView(context);
		// The items are copied into a new ArrayList so the adapter gets a list of its own.
		EntryAdapter adapter = new EntryAdapter(context, new ArrayList<Item>(Arrays.asList(items)), false);
		View[] rows = new View[items.length];
		for (int i = 0; i < rows.length; i++)
			rows[i] = adapter.getView(i, null, list);
		return rows;
	}

	private Review review(int reviewerLikes) throws Exception {
		return place(reviewerLikes).getARReviews().get(0);
	}

	private ResultItem place(int reviewerLikes) throws Exception {
		// The review's nexID equals the result's id, x-sf; rl carries the varied reviewer likes,
		// and oID is the id that the review rows' tags use.
		ResultItem place = new ResultItem(new JSONObject("{id:'x-sf',name:'X',rating:4.5,review_count:12,mobile_url:'http://app.example/biz/x-sf'}"));
		place.addARContent(context, new JSONObject("{nexID:'x-sf',ri:'1002',un:'bob-s',rv:'Fine',at:'Entrance:4,Lighting:3',nl:2,rl:" + reviewerLikes
				+ ",md:'2014-01-01',oID:'0123abcdef456789',pu:'http://app.example/images/uph/1002.jpg'}"));
		return place;
	}

	private static int resId(ImageView view) {
		// Reads, through Robolectric's shadow, which drawable resource the view's image was
		// created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
