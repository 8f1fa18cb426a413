/*
 * Runs one Alipay payment. doPay calls PayTask.payV2 on a new thread, since that call blocks until
 * the payment flow ends, and then posts the resultStatus to the main looper, where handleResult
 * calls exactly one callback method.
 */
package com.privono.sdk.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：在子线程调起 PayTask，在主线程按 resultStatus 回调
 */
public class Alipay {

    private static String LogTag = "FS=====Alipay=====";
    public static final int ERROR_RESULT = 1;   // 支付结果解析错误
    public static final int ERROR_PAY = 2;      // 支付失败
    public static final int ERROR_NETWORK = 3;  // 网络连接错误

    private Activity mActivity;
    private String mOrderInfo;
    private AlipayResultCallBack mCallback;

    public interface AlipayResultCallBack {
        void onSuccess();

        void onDealing();

        void onError(int error_code);

        void onCancel();
    }

    public Alipay(Activity activity, String orderInfo, AlipayResultCallBack callback) {
        mActivity = activity;
        mOrderInfo = orderInfo;
        mCallback = callback;
    }

    /**
     * Each call starts its own thread, and the callback always runs on the main thread because
     * handleResult is reached only through the posted Runnable.
     */
    public void doPay() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(mActivity).payV2(mOrderInfo, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result map gives a null status, which parseInt rejects, so that
                        // case ends as ERROR_RESULT.
                        handleResult(result == null ? null : result.get("resultStatus"));
                    }
                });
            }
        }).start();
    }

    private void handleResult(String resultStatus) {
        Log.d(LogTag, "resultStatus:" + resultStatus);
        int status;
        try {
            status = Integer.parseInt(resultStatus);
        } catch (NumberFormatException e) {
            mCallback.onError(ERROR_RESULT);
            return;
        }
        // 9000 maps to success, 8000 to dealing, 6001 to cancel and 6002 to ERROR_NETWORK; any
        // other number, for example 4000, is ERROR_PAY.
        switch (status) {
            case 9000:
                mCallback.onSuccess();
                break;
            case 8000:
                mCallback.onDealing();
                break;
            case 6001:
                mCallback.onCancel();
                break;
            case 6002:
                mCallback.onError(ERROR_NETWORK);
                break;
            default:
                mCallback.onError(ERROR_PAY);
                break;
        }
    }
}
