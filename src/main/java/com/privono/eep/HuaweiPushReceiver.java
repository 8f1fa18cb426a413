/*
 * Receives push SDK callbacks. The latest token is kept in the static mToken for other code to
 * read. Each pushed payload is decoded as UTF-8 and rebroadcast as com.privono.eep.pushmessage,
 * with the text in the message extra.
 */
package com.privono.eep;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;

/**
 * 华为推送：保存 token，推送消息转成 com.privono.eep.pushmessage 广播
 */
public class HuaweiPushReceiver extends PushReceiver {

    private static String LogTag = "FS=====HuaweiPushReceiver=====";
    public static String mToken;

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.d(LogTag, "onToken:" + token);
        mToken = token;
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, Bundle bundle) {
        String content = new String(msg, StandardCharsets.UTF_8);
        Log.d(LogTag, "onPushMsg:" + content);
        Intent intent = new Intent("com.privono.eep.pushmessage");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", content);
        context.sendBroadcast(intent);
    }
}
