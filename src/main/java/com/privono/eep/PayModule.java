/*
 * React Native module "PayModule" exposing doAlipay and doWXpay to JavaScript. Each call starts a
 * payment through an SDK wrapper. Its callbacks show toasts and send an "AlipayResult" or
 * "WXpayResult" event whose "result" string is success, failure, cancel or not installed. Events
 * go through the main activity that the constructor looks up once, so MainApplication must have
 * received it before this module is built.
 */
package com.privono.eep;

import android.widget.Toast;

import com.privono.sdk.pay.alipay.Alipay;
import com.privono.sdk.pay.weixin.WXPay;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class PayModule  extends ReactContextBaseJavaModule {

    private ReactContext mReactContext = null;
    private MainActivity mMainActivity = null;

    public PayModule(ReactApplicationContext reactContext){
        super(reactContext);
        mReactContext = reactContext;
        // Read only once; if setMainActivity is called later with another instance, this field
        // still holds the earlier value.
        mMainActivity = ((MainApplication)mReactContext.getApplicationContext()).getMainActivity();
    }

    @Override
    public String getName() {
        return "PayModule";
    }

    @ReactMethod
    public void doAlipay(String orderInfo){
        // The callback runs on each payment outcome; toasts use whichever activity is current at
        // that moment.
        Alipay alipay = new Alipay(getCurrentActivity(), orderInfo, new Alipay.AlipayResultCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(getCurrentActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                WritableMap params = Arguments.createMap();
                params.putString("result", "成功");
                mMainActivity.sendEvent("AlipayResult", params);
            }

            @Override
            public void onDealing() {
                // The processing state only shows a toast and sends no event, so JavaScript hears
                // nothing until a final outcome arrives.
                Toast.makeText(getCurrentActivity(), "支付处理中...", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int error_code) {
                // Codes 1, 2 and 3 get specific toasts and any other code gets a generic one;
                // every code sends the same failure result.
                switch (error_code) {
                    case 1:
                        Toast.makeText(getCurrentActivity(), "支付失败:支付结果解析错误", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getCurrentActivity(), "支付错误:支付码支付失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getCurrentActivity(), "支付失败:网络连接错误", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getCurrentActivity(), "支付错误", Toast.LENGTH_SHORT).show();
                        break;
                }
                WritableMap params = Arguments.createMap();
                params.putString("result", "失败");
                mMainActivity.sendEvent("AlipayResult", params);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getCurrentActivity(), "支付取消", Toast.LENGTH_SHORT).show();
                WritableMap params = Arguments.createMap();
                params.putString("result", "取消");
                mMainActivity.sendEvent("AlipayResult", params);
            }
        });
        alipay.doPay();
    }

    @ReactMethod
    public void doWXpay(String orderInfo, String appId){
        // Re-initialised on every call so the appId passed from JavaScript is the one used for
        // this payment.
        WXPay.init(getCurrentActivity(),appId);
        WXPay.getInstance().doPay(orderInfo, new WXPay.WXPayResultCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(getCurrentActivity(), "支付成功", Toast.LENGTH_SHORT).show();
                WritableMap params = Arguments.createMap();
                params.putString("result", "成功");
                mMainActivity.sendEvent("WXpayResult", params);
            }

            @Override
            public void onError(int error_code) {
                // 1: 未安装微信
                if(error_code == 1){
                        WritableMap params = Arguments.createMap();
                        params.putString("result", "未安装");
                        mMainActivity.sendEvent("WXpayResult", params);
                }else {
                        WritableMap params = Arguments.createMap();
                        params.putString("result", "失败");
                        mMainActivity.sendEvent("WXpayResult", params);
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(getCurrentActivity(), "支付取消", Toast.LENGTH_SHORT).show();
                WritableMap params = Arguments.createMap();
                params.putString("result", "取消");
                mMainActivity.sendEvent("WXpayResult", params);
            }
        });
    }
}
