/* Stand-in for the Xiaomi push SDK's receiver base class (the SDK is not served from Maven Central): decodes the push service's broadcasts (com.xiaomi.mipush.RECEIVE_MESSAGE / MESSAGE_ARRIVED) into the callbacks the app's receiver overrides. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    private static String LogTag = "FS=====PushMessageReceiver=====";
    static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    /**
     * Each callback is called directly inside onReceive, so it runs on the thread the broadcast is
     * delivered on (the main thread by default). The Xiaomi SDK instead runs these
     * PushMessageReceiver callbacks on a non-UI thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("mipush_type");
        if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if ("command".equals(type)) {
            ArrayList<String> args = intent.getStringArrayListExtra("command_arguments");
            MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getLongExtra("result_code", -1), args == null ? new ArrayList<String>() : args);
            onCommandResult(context, message);
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
        } else if ("message".equals(type)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if ("clicked".equals(type)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra("content")));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.d(LogTag, "onReceivePassThroughMessage " + message);
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(LogTag, "onNotificationMessageClicked " + message);
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.d(LogTag, "onNotificationMessageArrived " + message);
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.d(LogTag, "onCommandResult " + message);
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.d(LogTag, "onReceiveRegisterResult " + message);
    }
}
