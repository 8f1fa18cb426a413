/* Stand-in for the WeChat open SDK's factory (the SDK is served only as an AAR, and sharing and paying need the WeChat app): WeChat counts as installed only when Android's PackageManager knows its package, or when a test switches on an installed WeChat that pays; without it sendReq returns false. With it, requests reach WeChat (the received list is WeChat's side) and a pay request is answered to the app's wxapi.WXPayEntryActivity by an Intent, as WeChat answers. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    private static String LogTag = "FS=====WXAPIFactory=====";
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** 只由测试设置：本机装有微信，且用户在微信里付款 */
    public static boolean testWeChatInstalledAndPaying = false;
    /** 微信一侧收到的请求 */
    public static final List<BaseReq> received = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                Log.d(LogTag, "registerApp " + id);
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                if (testWeChatInstalledAndPaying) {
                    return true;
                }
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d(LogTag, "sendReq " + req.getClass().getName() + " " + req.transaction + " app " + registeredAppId);
                if (!isWXAppInstalled()) {
                    return false;
                }
                received.add(req);
                if (req instanceof PayReq) {
                    // 微信把支付结果交给应用的 wxapi.WXPayEntryActivity
                    String pkg = context.getPackageName();
                    Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("_wxapi_resp_errcode", testWeChatInstalledAndPaying ? 0 : -1)
                            .putExtra("_wxapi_resp_transaction", req.transaction)
                            .putExtra("_wxapi_payresp_prepayid", ((PayReq) req).prepayId);
                    context.startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("_wxapi_resp_errcode")) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra("_wxapi_resp_errcode", -1);
                resp.transaction = intent.getStringExtra("_wxapi_resp_transaction");
                resp.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
