/*
 * Handles push SDK callbacks. A successful register command stores the registration id in the
 * static mRegId. Pass-through messages are rebroadcast inside the app as
 * com.privono.eep.pushmessage. A tapped notification opens MainActivity with the message content
 * in the pushMessageArgs extra.
 */
package com.privono.eep;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * 小米推送：保存注册id，透传消息转成 com.privono.eep.pushmessage 广播，点开通知打开 MainActivity
 */
public class XiaoMiMessageReceiver extends PushMessageReceiver {

    private static String LogTag = "FS=====XiaoMiMessageReceiver=====";
    public static String mRegId;

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.d(LogTag, "onReceiveRegisterResult:" + message.getCommand() + " " + message.getResultCode());
        // Only a register command with result code 0 and at least one argument updates mRegId,
        // taking the first argument as the id. Any other result leaves the earlier value in place.
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand()) && message.getResultCode() == 0
                && !message.getCommandArguments().isEmpty()) {
            mRegId = message.getCommandArguments().get(0);
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.d(LogTag, "onReceivePassThroughMessage:" + message.getContent());
        Intent intent = new Intent("com.privono.eep.pushmessage");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message.getContent());
        // Only receivers in this app get the broadcast, because the package is set on the intent.
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(LogTag, "onNotificationMessageClicked:" + message.getContent());
        Intent intent = new Intent(context, MainActivity.class);
        // A receiver context has no task of its own, so NEW_TASK is required to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pushMessageArgs", message.getContent());
        context.startActivity(intent);
    }
}
