package com.synerel.ableroad.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * In and out animations for a ViewFlipper: the pages slide sideways by the width of the parent.
 */
public class SlideAnimation {

	private static final int DURATION = 300;

	public Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f);
	}

	public Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public Animation outToRightAnimation() {
		return slide(0.0f, 1.0f);
	}

	private Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
