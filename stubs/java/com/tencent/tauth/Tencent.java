/* Stand-in for the QQ open SDK's Tencent entry (not served from Maven Central, and sharing needs the QQ app): QQ counts as installed only when Android's PackageManager knows its package; a share without it ends in onError with the reason, one with it is handed to the QQ app. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Tencent {
    private static String LogTag = "FS=====Tencent=====";
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.d(LogTag, "createInstance " + appId);
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQQ");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "shareToQzone");
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String what) {
        Log.d(LogTag, what + " " + params);
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(-6, "未安装QQ", what + " " + params.getString("targetUrl")));
            return;
        }
        // 交给QQ，结果由QQ返回
        Intent intent = new Intent("com.tencent.mobileqq.share").setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("appid", mAppId);
        activity.startActivity(intent);
    }
}
