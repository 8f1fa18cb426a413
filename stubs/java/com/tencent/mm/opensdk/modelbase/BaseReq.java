/* Stand-in for the WeChat open SDK's request base (the SDK is served only as an AAR): what every request sent to WeChat carries. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
