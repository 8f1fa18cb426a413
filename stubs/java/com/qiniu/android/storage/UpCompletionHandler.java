/* Stand-in for the Qiniu storage SDK's completion callback (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): called on the main thread once per put. */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
