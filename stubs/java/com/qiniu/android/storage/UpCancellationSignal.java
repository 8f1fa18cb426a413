/* Stand-in for the Qiniu storage SDK's cancellation signal (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): polled by UploadManager before sending. */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
