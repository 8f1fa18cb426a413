/*
 * Watches connectivity-change broadcasts and checks whether mobile data or Wi-Fi is connected.
 * When neither is connected, it shows a toast, clears its flag and disconnects the service's
 * socket client. When a network comes back while the flag is false and the app is in the
 * foreground, it stops the heartbeat, reconnects, sets the flag and restarts the heartbeat one
 * second later from a one-shot Timer. The isConnected flag is the state that limits reconnection
 * to a change from down to up. setIMService must run before any socket action happens, and it also
 * hands this receiver to the socket client.
 */
package com.privono.im.imcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityManagerReceiver extends BroadcastReceiver {

    private static String LogTag = "FS=====ConnectivityManagerReceiver=====";

    private IMService imService = null;
    /**
     * Starts true, so a broadcast that reports a working network does nothing until a lost-network
     * broadcast has set it false.
     */
    private Boolean isConnected = true;

    public Boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(Boolean isConnected) {
        this.isConnected = isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // A device without mobile data has no mobile NetworkInfo.
        if ((gprs == null || !gprs.isConnected()) && !wifi.isConnected()) {
            Log.i(LogTag, "广播：当前网络状态：不可用");
            // Toast needs a Looper on the thread that shows it, so it is shown on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(imService, "当前网络状态：不可用", Toast.LENGTH_SHORT).show();
                }
            });

            isConnected = false;
            if (imService != null){
                imService.getSocketClient().disconnection();
            }
        } else {


            if (gprs != null && gprs.isConnected()) {
                Log.i(LogTag, "当前网络状态：数据连接可用");
            } else {
                Log.i(LogTag, "当前网络状态：数据连接不可用");
            }


            if (wifi.isConnected()) {
                Log.i(LogTag, "当前网络状态：wifi可用");
            } else {
                Log.i(LogTag, "当前网络状态：wifi不可用");
            }

            // Reconnects once per outage. For example, a broadcast with nothing connected sets the
            // flag false; the next broadcast with Wi-Fi up reconnects and sets it true, and later
            // broadcasts skip this block. While the app is in the background nothing reconnects,
            // because app2Background has already disconnected the socket.
            if (imService != null && !isConnected && imService.getAppIsForeground()){
                // The old heartbeat is stopped here, and a new one is created only when the
                // one-shot task below calls createTimer.
                imService.destroyTimer();
                imService.getSocketClient().reconnection();
                isConnected = true;
                //创建新的Timer实例
                TimerTask timerTask = new TimerTask(){
                    @Override
                    public void run() {
                        imService.createTimer();
                    }
                };
                // Fires once after 1000 ms. createTimer then waits its own heartbeatSchedule of
                // 10000 ms before the first beat, so the first heartbeat comes about 11 s after
                // reconnection.
                Timer timer = new Timer();
                timer.schedule(timerTask, 1000);
            }

        }
    }

    public void setIMService(IMService imService) {
        Log.i(LogTag, "setIMService");
        this.imService = imService;
        // Needs a non-null socket client. IMService calls this from
        // createConnectivityManagerReceiver, which createSocket runs after it has built the
        // client.
        this.imService.getSocketClient().setConnectivityManagerReceiver(this);
    }
}
