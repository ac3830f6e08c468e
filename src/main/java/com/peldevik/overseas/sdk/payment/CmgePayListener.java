package com.peldevik.overseas.sdk.payment;

import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;

/**
 * Gets the result of CmgeSdkManager.pay.
 */
public interface CmgePayListener {
    void onPayFinish(PayCallbackInfo info);
}
