/* Stand-in for the WeChat open SDK's pay response (the SDK is served only as an AAR): the pay result WeChat delivers to the app's wxapi.WXPayEntryActivity. */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
}
