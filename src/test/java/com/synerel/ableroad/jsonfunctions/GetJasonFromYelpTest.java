/*
 * Checks how GetJasonFromYelp turns the stub Yelp service's answers into Result values and alerts.
 * A Yelp error id maps to a Result, and any id it does not list becomes YELP_ERROR. A refusal or
 * an empty answer is stored as the response's error, and isYelpSuccess shows the matching alert
 * and returns false. It also checks the nearby-all request and YelpResponse's page count.
 */
package com.synerel.ableroad.jsonfunctions;

import static com.synerel.ableroad.jsonfunctions.GetJasonFromYelp.Result.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.synerel.ableroad.AbleRoadTestRunner;
import com.synerel.ableroad.MainActivity;
import com.synerel.ableroad.R;
import com.synerel.ableroad.classes.ResultItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Yelp side of the searches: refusals, empty answers, the nearby-all request and page counts. */
@RunWith(AbleRoadTestRunner.class)
public class GetJasonFromYelpTest {
	private final GetJasonFromYelp yelp = new GetJasonFromYelp();

	@Test
	public void yelpRefusalsAndEmptyAnswersBecomeResultsWithTheirAlerts() throws Exception {
		// MISSING_PARAMETER has no Result of its own, so it falls to the generic YELP_ERROR.
		String[] ids = { "INVALID_SIGNATURE", "UNAVAILABLE_FOR_LOCATION", "AREA_TOO_LARGE", "MULTIPLE_LOCATIONS", "MISSING_PARAMETER" };
		GetJasonFromYelp.Result[] results = { INVALID_SIGNATURE, UNAVAILABLE_FOR_LOCATION, AREA_TOO_LARGE, MULTIPLE_LOCATIONS, YELP_ERROR };
		for (int i = 0; i < ids.length; i++)
			assertEquals(results[i], yelp.getYelpError(new JSONObject().put("id", ids[i])));

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stub Yelp refuses "Atlantis". The alert then shows Yelp's own text for the refusal,
		// not an app string.
		GetJasonFromYelp.Result refused = yelp.getResultsByTerm(activity, "", "", "restaurants", "Atlantis", 1).getError();
		assertEquals(UNAVAILABLE_FOR_LOCATION, refused);
		assertFalse(yelp.isYelpSuccess(activity, refused));
		assertEquals("API unavailable in this location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// An answer with no businesses is reported as NO_RESULTS, with the app's own no-results
		// message.
		GetJasonFromYelp.Result none = yelp.getResultsByTerm(activity, "", "", "zzz", "San Francisco", 1).getError();
		assertEquals(NO_RESULTS, none);
		assertFalse(yelp.isYelpSuccess(activity, none));
		assertEquals(activity.getString(R.string.error_there_are_no_results_for_this_term),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertEquals(YELP_ERROR, yelp.getBusinessById(activity, "no-such-place").getError());

		// nothing listens there: the connection fails before any stream opens
		assertEquals("Error", JSONfunctions.getStringfromURL(activity, "https://service.example:9/Friendly/m/login?email=a"));
	}

	@Test
	public void nearAllGivesTheFiveNearestWithin2kmAndNeedsAFix() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nearby-all returns five results, numbered from 1 in order of increasing distance, each
		// no more than 2000 m away.
		YelpResponse near = yelp.getNearAll(activity, "37.7749", "-122.4194");
		assertEquals(5, near.getCount());
		double last = 0;
		for (int i = 0; i < 5; i++) {
			ResultItem item = near.getArResults().get(i);
			assertEquals(i + 1, item.getResultNumber());
			assertTrue(item.getDistance() >= last && item.getDistance() <= 2000);
			last = item.getDistance();
		}
		assertEquals("Market Street Books", near.getArResults().get(0).getName());
		// Coordinates of "0","0" count as having no location fix and give NO_LOCATION without a
		// list.
		assertEquals(NO_LOCATION, yelp.getNearAll(activity, "0", "0").getError());
	}

	@Test
	public void pageCountRoundsUpToWholePagesOf20() {
		// Pages are whole pages of RESULTSPP results, rounded up. With the expected pages,
		// RESULTSPP is 20: for example, 45 results give 3 pages, 21 give 2 and 0 give 0.
		int[] counts = { 0, 1, 20, 21, 40, 45 };
		int[] pages = { 0, 1, 1, 2, 2, 3 };
		for (int i = 0; i < counts.length; i++) {
			YelpResponse response = new YelpResponse();
			response.setCount(counts[i]);
			response.setPageCount(GetJasonFromYelp.RESULTSPP);
			assertEquals(pages[i], response.getPageCount());
		}
	}
}
