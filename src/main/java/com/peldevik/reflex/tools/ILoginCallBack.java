package com.peldevik.reflex.tools;

/**
 * A third-party sign-in's answer: the account id and its token.
 */
public interface ILoginCallBack {
    void loginResult(boolean success, String result, String token);
}
