/* Stand-in for the QQ open SDK's share listener (the SDK is not served from Maven Central): the three outcomes MyIUiListener handles. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
