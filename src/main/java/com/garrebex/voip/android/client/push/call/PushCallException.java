/*
 * An HTTP failure from a push-call setting request, with a retryable flag that the worker reads to
 * decide whether to notify the app.
 */
package com.garrebex.voip.android.client.push.call;

import app.http.BaseHttpClient.ResultCode;
import app.http.HttpException2;

public class PushCallException extends HttpException2 {
    boolean retryable;
    public PushCallException(ResultCode resultCode, int statusCode, String msg, boolean retryable) {
        super(resultCode, statusCode, msg, null);
        this.retryable = retryable;
    }
}
