/*
 * Entry screen the payment SDK returns to after a payment. Each incoming intent, first or new, is
 * passed to the WXPay API handler with this class as the callback, and the screen then finishes.
 * Pay responses are forwarded to WXPay with their error code; other response types are only
 * logged.
 */
package com.privono.eep.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privono.sdk.pay.weixin.WXPay;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调页：把结果交给 WXPay 后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String LogTag = "FS=====WXPayEntryActivity=====";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (WXPay.getInstance() != null) {
            WXPay.getInstance().getWXApi().handleIntent(intent, this);
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(LogTag, "onResp errCode:" + resp.errCode);
        if (resp instanceof PayResp) {
            WXPay.getInstance().onResp(resp.errCode);
        }
    }
}
