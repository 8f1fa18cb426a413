/* Stand-in for the Xiaomi push SDK's client (not served from Maven Central, and Xiaomi's push servers are not reachable here): registerPush computes this app's registration id on this device (package, app id, app key, ANDROID_ID) and delivers the register result to the app's manifest receiver by broadcast, as the push service does. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class MiPushClient {
    private static String LogTag = "FS=====MiPushClient=====";
    public static final String COMMAND_REGISTER = "register";
    /** 推送服务登记的本机注册id */
    static String registeredId;

    public static void registerPush(Context context, String appId, String appKey) {
        ArrayList<String> args = new ArrayList<String>();
        long resultCode = 0;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            resultCode = 70000001;
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            registeredId = hash(context.getPackageName() + "|" + appId + "|" + appKey + "|" + androidId);
            args.add(registeredId);
        }
        Log.d(LogTag, "registerPush " + appId + " -> " + resultCode + " " + args);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra("mipush_type", "command").putExtra("command", COMMAND_REGISTER)
                .putExtra("result_code", resultCode).putStringArrayListExtra("command_arguments", args);
        context.sendBroadcast(intent);
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
