/* Stand-in for the WeChat open SDK's callback interface (the SDK is served only as an AAR): WeChat's answer as the app's entry activity receives it. */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
