/* Stand-in for the WeChat open SDK's API interface (the SDK is served only as an AAR): the calls MainActivity, UtilsModule, WXPay and WXPayEntryActivity make. */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
