/*
 * The start command: runs the launcher activity, follows it to the main screen and prints what
 * each page shows. It idles the looper for a second so the splash screen's delayed start fires. It
 * then builds MainActivity from the intent the splash started, selects each action-bar tab in turn
 * and walks that page fragment's view tree.
 */
package com.synerel.ableroad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The start command (see README): runs the launcher activity under Robolectric, follows it to the
 * main screen and prints what each of its pages shows.
 */
@RunWith(AbleRoadTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		SplashStartActivity splash = Robolectric.buildActivity(SplashStartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash screen opened " + next.getComponent().getShortClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			bar.selectTab(bar.getTabAt(i));
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + main.getTitle() + ", page " + bar.getTabAt(i).getText() + " ==");
			// Pages are found by the tag the pager's adapter gives them, "android:switcher:"
			// followed by the pager id and the page index.
			print(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView());
		}
	}

	/**
	 * Hidden views and their whole subtrees are skipped. A TextView prints its text, or its hint
	 * in brackets when the text is empty. Groups recurse into their children, and any other view
	 * is named by its resource entry only if it has an id.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(text.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		} else if (view.getId() != View.NO_ID) {
			System.out.println(view.getClass().getSimpleName() + ": " + view.getResources().getResourceEntryName(view.getId()));
		}
	}
}
