/*
 * Builds a ResultItem from a Yelp business JSON object and a Review from an AbleRoad review
 * object. It then checks how missing fields default, how a review's "name:value" ratings split
 * into the mobility, sight, hearing and cognitive lists, and how averages round to half stars.
 * place() and review() build the fixtures. Each review is tied to its place, and addARContent
 * feeds further reviews into a place's averages.
 */
package com.synerel.ableroad.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.synerel.ableroad.AbleRoadTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** How a Yelp business and an AbleRoad review are read, and how their star averages are rounded. */
@RunWith(AbleRoadTestRunner.class)
public class ResultItemTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Uses org.json's lenient syntax: single quotes and unquoted keys. Each category is a [display
	 * name, alias] pair, and only the display name is expected back.
	 */
	private static ResultItem place() throws Exception {
		return new ResultItem(new JSONObject("{id:'cafe-x',name:'Cafe X',distance:1234.56,rating:3.5,review_count:7,"
				+ "categories:[['Thai','thai'],['Bars','bars']],mobile_url:'http://app.example/biz/cafe-x',"
				+ "location:{display_address:['1 Main St','Springfield'],city:'Springfield',coordinate:{latitude:1.5,longitude:2.5}}}"));
	}

	/**
	 * Uses the service's short keys: nexID is the place's id, nl the review's likes, oID the
	 * review's own id and at the ratings string. A "pu" of "no url" must give a null user image
	 * URL.
	 */
	private Review review(ResultItem place, String ratings) throws Exception {
		return new Review(ctx, new JSONObject().put("nexID", place.getId()).put("ri", "1001").put("un", "alice_w")
				.put("rv", "Ramp at the side.<br>Wide door.").put("at", ratings).put("nl", 3).put("rl", 8).put("md", "2014-03-12")
				.put("oID", "4b16348e1d6c").put("pu", "no url"), place);
	}

	@Test
	public void resultItemReadsTheYelpBusinessAndDefaultsWhatIsMissing() throws Exception {
		ResultItem item = place();
		// A distance of 1234.56 comes back as 1234.6, rounded to one decimal.
		assertEquals(1234.6, item.getDistance(), 0);
		assertEquals(3.5f, item.getYelpRating(), 0);
		assertArrayEquals(new String[] { "Thai", "Bars" }, item.getCategories());
		// The display_address lines are joined with ", ". The latitude is kept as the string
		// "1.5".
		assertEquals("1 Main St, Springfield", item.getDisplay_address());
		assertEquals("1.5", item.getLat());

		// With only a name present, the id falls back to "", the coordinates to "0", the
		// categories to an empty array and the mobile URL to null, instead of throwing.
		ResultItem empty = new ResultItem(new JSONObject("{name:'Nameless'}"));
		assertEquals("Nameless", empty.getName());
		assertEquals("", empty.getId());
		assertEquals("0", empty.getLng());
		assertEquals(0, empty.getCategories().length);
		assertNull(empty.getMobilYelpURL());
	}

	@Test
	public void reviewSortsItsRatingsIntoTheFourAreas() throws Exception {
		// Each rating is sorted into an area by its name. "Unknown:5" matches no area and "Broken"
		// has no colon, so neither appears in any list. The mobility average is (5 + 4) / 2 = 4.5.
		Review r = review(place(), "Entrance:5,Ramp:4,Lighting:3,Noise level:2,Helpful staff:1,Unknown:5,Broken");
		assertEquals("Entrance Ramp", names(r.mobilityRatings));
		assertEquals("Lighting", names(r.sightRatings));
		assertEquals("Noise level", names(r.hearingRatings));
		assertEquals("Helpful staff", names(r.cognativeRatings));
		assertEquals(4.5f, r.getAverageMobility(), 0);
		// The service's <br> becomes the platform line separator.
		assertEquals("Ramp at the side." + System.getProperty("line.separator") + "Wide door.", r.getReviewText());
		assertEquals("cafe-x", r.getExternalId());
		assertEquals(3, r.getReviewLikes());
		assertEquals("4b16348e1d6c", r.getOurId());
		assertNull(r.getUserImageUrl());
	}

	@Test
	public void averagesRoundToHalfStarsAndLeaveUnratedOut() throws Exception {
		// myRounder takes a sum and a count and rounds their mean to the nearest half star, with
		// exact quarters going up. For example, 3.25 → 3.5, 3.3 → 3.5, 3.2 → 3 and 3.75 → 4. The
		// sum passed is mean × 4 with a count of 4.
		double[] means = { 3.2, 3.25, 3.3, 3.75, 4.0 };
		float[] stars = { 3, 3.5f, 3.5f, 4, 4 };
		ResultItem place = place();
		Review review = review(place, "");
		for (int i = 0; i < means.length; i++) {
			assertEquals(stars[i], place.myRounder(means[i] * 4, 4), 0);
			assertEquals(stars[i], review.myRounder(means[i] * 4, 4), 0);
		}
		// A count of zero gives 0 rather than a division by zero.
		assertEquals(0, place.myRounder(0, 0), 0);
		assertEquals(0, review.myRounder(0, 0), 0);

		// A rating of 0 means "not rated" and is left out of the averages. So Ramp averages (4 +
		// 5) / 2 = 4.5 and sight is Lighting's 3 alone, while Door, rated only 0, averages 0.
		place.addARContent(ctx, new JSONObject().put("nexID", "cafe-x").put("ri", "1").put("un", "a").put("rv", "").put("at", "Ramp:4,Door:0,Lighting:3")
				.put("nl", 0).put("rl", 0).put("md", "").put("oID", "aaaaaa"));
		place.addARContent(ctx, new JSONObject().put("nexID", "cafe-x").put("ri", "2").put("un", "b").put("rv", "").put("at", "Ramp:5,Signage:0")
				.put("nl", 0).put("rl", 0).put("md", "").put("oID", "bbbbbb"));
		assertEquals(2, place.getARReviewCount());
		assertEquals(4.5f, place.getMobilityAverage(), 0);
		assertEquals(3f, place.getSightAverage(), 0);
		assertEquals(4.5f, place.getAverageARRating(), 0);
		String[] titles = { "Ramp", "Door" };
		// Area 0 is mobility here. The averages come back in the order of the titles passed in.
		assertEquals(4.5f, place.getCategoriesAverages(0, titles).get(0).getRating(), 0);
		assertEquals(0f, place.getCategoriesAverages(0, titles).get(1).getRating(), 0);
	}

	private static String names(java.util.List<Rating> ratings) {
		String s = "";
		for (Rating r : ratings)
			s += (s.isEmpty() ? "" : " ") + r.getName();
		return s;
	}
}
