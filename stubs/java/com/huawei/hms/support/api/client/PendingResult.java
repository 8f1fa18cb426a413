/* Stand-in for HMS's pending result (HMS is not served from Maven Central): an HMS call's result, handed to the callback on the main looper once it is there. */
package com.huawei.hms.support.api.client;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private R result;
    private ResultCallback<R> callback;

    public synchronized void setResultCallback(ResultCallback<R> callback) {
        this.callback = callback;
        deliver();
    }

    public synchronized void setResult(R result) {
        this.result = result;
        deliver();
    }

    private void deliver() {
        if (result == null || callback == null) {
            return;
        }
        final R r = result;
        final ResultCallback<R> c = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.onResult(r);
            }
        });
    }
}
