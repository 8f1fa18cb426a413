/* Stand-in for the Qiniu storage SDK's ResponseInfo (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): the outcome of one put, from the HTTP reply or from a local failure. */
package com.qiniu.android.http;

public final class ResponseInfo {
    // 本地错误码（非 HTTP 状态）
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidArgument = -4;

    public final int statusCode;
    public final String error;
    public final String body;

    public ResponseInfo(int statusCode, String error, String body) {
        this.statusCode = statusCode;
        this.error = error;
        this.body = body;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + ", body:" + body + "}";
    }
}
