/* Stand-in for HMS push (HMS is not served from Maven Central, and Huawei's push servers are not reachable here): getToken on a connected client computes this app's token on this device (package, ANDROID_ID), delivers it to the app's receiver by the REGISTRATION broadcast as HMS does, and resolves the PendingResult; an unconnected client gets a failed result. */
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HuaweiPush {
    private static String LogTag = "FS=====HuaweiPush=====";
    public static final Api PUSH_API = new Api("HuaweiPush.API");
    /** 推送服务发给本机的 token */
    static String issuedToken;

    public static class HuaweiPushApi {
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            PendingResult<TokenResult> pending = new PendingResult<TokenResult>();
            if (!client.isConnected()) {
                pending.setResult(new TokenResult(907135001, "client not connected"));
                return pending;
            }
            Context context = client.getContext().getApplicationContext();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(
                        (context.getPackageName() + "|hms|" + androidId).getBytes(StandardCharsets.UTF_8));
                issuedToken = String.format("%064x", new BigInteger(1, d));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            Log.d(LogTag, "getToken -> " + issuedToken);
            context.sendBroadcast(new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName())
                    .putExtra("device_token", issuedToken));
            pending.setResult(new TokenResult(0, "success"));
            return pending;
        }
    }
}
