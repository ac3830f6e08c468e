package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent XG push service's callback (no registry serves that library): only the
 * members PushUtils calls.
 */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
