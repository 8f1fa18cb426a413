/* Stand-in for HMS push's token result (HMS is not served from Maven Central): the status of a getToken call; the token itself reaches the app's PushReceiver by broadcast. */
package com.huawei.hms.support.api.push;

public class TokenResult {
    private final int statusCode;
    private final String message;

    TokenResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TokenResult " + statusCode + " " + message;
    }
}
