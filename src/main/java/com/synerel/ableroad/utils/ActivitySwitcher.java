package com.synerel.ableroad.utils;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Animates a screen's content back in when the user returns to it.
 */
public class ActivitySwitcher {

	private static final int DURATION = 300;

	/**
	 * The view grows from three quarters of its size around the middle of the window while it
	 * fades in.
	 */
	public static void animationInBack(View view, WindowManager windowManager) {
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(0.75f, 1.0f, 0.75f, 1.0f,
				ScaleAnimation.ABSOLUTE, size.x / 2f, ScaleAnimation.ABSOLUTE, size.y / 2f));
		set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		set.setDuration(DURATION);
		set.setInterpolator(new DecelerateInterpolator());
		view.startAnimation(set);
	}
}
