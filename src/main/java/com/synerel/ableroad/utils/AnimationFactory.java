package com.synerel.ableroad.utils;

/**
 * Names for the directions a two-page flipper can turn.
 */
public class AnimationFactory {

	/**
	 * LEFT_RIGHT turns to the next page, RIGHT_LEFT back to the previous one.
	 */
	public enum FlipDirection {
		LEFT_RIGHT,
		RIGHT_LEFT
	}
}
