package com.peldevik.overseas.sdk.payment.common.entity;

/**
 * A pay result: statusCode 0 when paid, a description and the fee point bought.
 */
public class PayCallbackInfo {
    public int statusCode;
    public String desc;
    public String feePointId;

    public PayCallbackInfo(int statusCode, String desc, String feePointId) {
        this.statusCode = statusCode;
        this.desc = desc;
        this.feePointId = feePointId;
    }

    @Override
    public String toString() {
        return "PayCallbackInfo{statusCode=" + statusCode + ", desc=" + desc + ", feePointId=" + feePointId + "}";
    }
}
