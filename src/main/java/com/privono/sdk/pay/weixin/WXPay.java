/*
 * Wraps a WeChat API handle registered under one appId. init must run before getInstance, which
 * otherwise returns null, and each init replaces the previous instance. doPay builds a PayReq from
 * the order JSON and hands it to WeChat; the reply comes back later through onResp, which reports
 * it to the callback that doPay stored.
 */
package com.privono.sdk.pay.weixin;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付：用订单字段组成 PayReq 发给微信，结果由 wxapi.WXPayEntryActivity 交回
 */
public class WXPay {

    private static String LogTag = "FS=====WXPay=====";
    public static final int NO_OR_LOW_WX = 1;  // 未安装微信
    public static final int ERROR_PAY = 2;     // 支付失败

    /**
     * Set only by init.
     */
    private static WXPay mWXPay;
    private IWXAPI mWXApi;
    /**
     * Callback of the payment in progress. A second doPay before the reply replaces it, and onResp
     * clears it after reporting.
     */
    private WXPayResultCallBack mCallback;

    public interface WXPayResultCallBack {
        void onSuccess();

        void onError(int error_code);

        void onCancel();
    }

    private WXPay(Context context, String appId) {
        mWXApi = WXAPIFactory.createWXAPI(context, appId, true);
        mWXApi.registerApp(appId);
    }

    public static void init(Context context, String appId) {
        mWXPay = new WXPay(context, appId);
    }

    public static WXPay getInstance() {
        return mWXPay;
    }

    public IWXAPI getWXApi() {
        return mWXApi;
    }

    public void doPay(String orderJson, WXPayResultCallBack callback) {
        mCallback = callback;
        if (!mWXApi.isWXAppInstalled()) {
            callback.onError(NO_OR_LOW_WX);
            return;
        }
        // All seven keys must be present: a missing one throws JSONException, which ends as
        // ERROR_PAY.
        try {
            JSONObject order = new JSONObject(orderJson);
            PayReq req = new PayReq();
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
            // A false return from sendReq is reported at once as ERROR_PAY.
            if (!mWXApi.sendReq(req)) {
                callback.onError(ERROR_PAY);
            }
        } catch (JSONException e) {
            Log.d(LogTag, "订单解析失败:" + e);
            callback.onError(ERROR_PAY);
        }
    }

    // 微信返回的支付结果
    public void onResp(int errCode) {
        Log.d(LogTag, "onResp errCode:" + errCode);
        if (mCallback == null) {
            return;
        }
        // errCode 0 is success and -2 is a cancel; any other value, for example -1, is ERROR_PAY.
        // A reply that arrives with no stored callback is only logged.
        if (errCode == 0) {
            mCallback.onSuccess();
        } else if (errCode == -2) {
            mCallback.onCancel();
        } else {
            mCallback.onError(ERROR_PAY);
        }
        // Cleared so that a repeated reply cannot call the same callback twice.
        mCallback = null;
    }
}
