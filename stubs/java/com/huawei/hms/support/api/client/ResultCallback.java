/* Stand-in for HMS's result callback (HMS is not served from Maven Central): receives the result of an asynchronous HMS call. */
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
