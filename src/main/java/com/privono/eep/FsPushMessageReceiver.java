/*
 * On "com.privono.eep.pushmessage" broadcasts, waits two seconds, then forwards the "message"
 * extra to the React side as a "NotificationeEvent" under the key "pushMessageArgs".
 */
package com.privono.eep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * 消息推送的
 */
public class FsPushMessageReceiver extends BroadcastReceiver {

    /**
     * Kept so that the delayed runnable can reach the application; each broadcast overwrites it.
     */
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if(action.equals("com.privono.eep.pushmessage")){
            final String mMessage = intent.getStringExtra("message");
            // Handler bound to the looper of the thread calling onReceive, which for a broadcast
            // receiver is the main thread, so the runnable also runs there.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMsgHandler(mMessage);
                }
            }, 2000);
        }
    }

    private void sendMsgHandler(String msg) {
        WritableMap resultData = Arguments.createMap();
        resultData.putString("pushMessageArgs",msg);
        // MainActivity is looked up when the delayed send runs, not when the broadcast arrives.
        MainActivity mainActivity = ((MainApplication)context.getApplicationContext()).getMainActivity();
        mainActivity.sendEvent("NotificationeEvent", resultData);
        Log.v("haorui","FsPushMessageReceiver:"+msg);
    }
}
