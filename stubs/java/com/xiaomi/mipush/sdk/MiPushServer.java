/* Plays the Xiaomi push server and on-device push service for tests and AppRun (no Xiaomi push server is reachable here): a message addressed to this device's registration id reaches the app's receiver as the service delivers it, a pass-through message by broadcast, a notification message as an Android notification (arrival broadcast) whose tap broadcasts the click. */
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class MiPushServer {
    private static String LogTag = "FS=====MiPushServer=====";

    /** 返回是否送达：只有本机注册过的 regId 才送得到 */
    public static boolean send(Context context, String regId, String content, boolean passThrough) {
        if (regId == null || !regId.equals(MiPushClient.registeredId)) {
            Log.d(LogTag, "regId未注册，消息未送达: " + regId);
            return false;
        }
        String pkg = context.getPackageName();
        if (passThrough) {
            context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(pkg)
                    .putExtra("mipush_type", "message").putExtra("content", content));
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("mipush", "mipush", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent click = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(pkg)
                .putExtra("mipush_type", "clicked").putExtra("content", content);
        PendingIntent tap = PendingIntent.getBroadcast(context, content.hashCode(), click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "mipush")
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentText(content)
                .setContentIntent(tap).setAutoCancel(true).build();
        nm.notify(content.hashCode(), notification);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).setPackage(pkg).putExtra("content", content));
        return true;
    }
}
