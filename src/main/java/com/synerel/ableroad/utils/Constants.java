/*
 * Holds shared validation patterns, swipe direction values and server URL strings used across the
 * app.
 */
package com.synerel.ableroad.utils;

public final class Constants {

    /**
     * Needs at least one allowed character before the @, and a dot followed by at least one
     * allowed character after it.
     */
    public static final String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9._-]+";
    /**
     * Anchored on both ends: 3 to 15 letters, digits, underscores or hyphens.
     */
    public static final String USERNAME_PATTERN = "^[A-Za-z0-9_-]{3,15}$";

    //slide screen values
    public static final int SLIDE_RIGHT	=	1;
    public static final int SLIDE_LEFT = -1;

    //all the URLs
    public static final String ABLEROAD_LIKE_REVIEW_URL = "https://reviews-site.example/Friendly/lrev?revID=%s&rID=%s";
    /**
     * Fixed endpoints; the ones ending in ? or = expect their query text appended directly.
     */
    public static final String ABLEROAD_EDIT_REVIEW_URL = "https://reviews-site.example/Friendly/erev";
    public static final String ABLEROAD_WRITE_REVIEW_URL = "https://reviews-site.example/Friendly/wrev";
    /**
     * The two %s placeholders are filled in order, for example by String.format.
     */
    public static final String ABLEROAD_GET_REV_IMG = "https://reviews-site.example/images/reviews/%s_%s.jpg";
    public static final String ABLEROAD_LOGIN_URL = "https://reviews-site.example/Friendly/m/login?";
    public static final String ABLEROAD_JOIN_URL = "https://reviews-site.example/Friendly/m/join?";
    public static final String ABLEROAD_SHARE_URL = "https://reviews-site.example/sr?webid=";

}
