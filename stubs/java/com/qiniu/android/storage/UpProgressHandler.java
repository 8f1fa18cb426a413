/* Stand-in for the Qiniu storage SDK's progress callback (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): told the share of bytes sent. */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
