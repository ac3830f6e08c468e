package com.peldevik.overseas.sdk.common.config;

/**
 * 登录方式 (5 is the fifth third-party login that LoginManager checks by number)
 */
public class LoginTypes {
    public static final int ACCOUNT = 1;
    public static final int GUEST = 2;
    public static final int THIRD_FIRST = 3;
    public static final int THIRD_SECOND = 4;
    public static final int THIRD_THIRD = 6;
    public static final int THIRD_FOURTH = 7;

    /** set when a login succeeds, cleared when the game quits */
    public static boolean isLoggedIn = false;
}
