/*
 * Callback that reports a success flag, a message and a list of account names.
 */
package com.peldevik.overseas.sdk;

import java.util.List;

public interface IOperationThirdCallback {
    void operationCallback(boolean success, String message, List<String> accountNames);
}
