/*
 * Result of SdkInitializer.initialize: code 0 with INIT_SUCCEEDED on success, or the server's code
 * and message, or -1 with SDK_INIT_FAILED.
 */
package com.peldevik.overseas.sdk;

public class InitResult {
    public static final int INIT_SUCCEEDED = 0;
    public static final String INIT_SUCCEEDED_DESC = "INIT_SUCCEEDED";
    public static final String INIT_FAILED_DESC = "SDK_INIT_FAILED";

    public int code;
    public String desc;

    public InitResult(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
