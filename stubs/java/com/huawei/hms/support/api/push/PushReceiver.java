/* Stand-in for HMS push's receiver base class (HMS is not served from Maven Central): decodes HMS's broadcasts (com.huawei.android.push.intent.REGISTRATION / RECEIVE) into onToken and onPushMsg, which the app's receiver overrides. */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class PushReceiver extends BroadcastReceiver {
    private static String LogTag = "FS=====PushReceiver=====";
    static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            onToken(context, intent.getStringExtra("device_token"), extras);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra("msg_data"), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
        Log.d(LogTag, "onToken " + token);
    }

    public void onPushMsg(Context context, byte[] msg, Bundle bundle) {
        Log.d(LogTag, "onPushMsg " + (msg == null ? 0 : msg.length) + " bytes");
    }
}
