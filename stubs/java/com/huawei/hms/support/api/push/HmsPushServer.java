/* Plays Huawei's push server for tests and AppRun (no Huawei push server is reachable here): a message addressed to the token issued on this device reaches the app's receiver by the RECEIVE broadcast, as HMS delivers it. */
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class HmsPushServer {
    private static String LogTag = "FS=====HmsPushServer=====";

    /** 返回是否送达：只有发给本机的 token 才送得到 */
    public static boolean send(Context context, String token, String message) {
        if (token == null || !token.equals(HuaweiPush.issuedToken)) {
            Log.d(LogTag, "token未注册，消息未送达: " + token);
            return false;
        }
        context.sendBroadcast(new Intent(PushReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra("msg_data", message.getBytes(StandardCharsets.UTF_8)));
        return true;
    }
}
