/* Stand-in for the WeChat open SDK's response base (the SDK is served only as an AAR): the result WeChat hands back to the app. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
}
