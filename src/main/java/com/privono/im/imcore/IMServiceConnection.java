/*
 * ServiceConnection for binding IMService. On connect, it unwraps the binder, keeps the service
 * and hands it the IMClient given at construction. On disconnect the reference is dropped, so
 * getService returns null before connection and after a disconnect.
 */
package com.privono.im.imcore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * 绑定 IMService 的连接：保存绑定到的服务，并把 IMClient 交给它。
 */
public class IMServiceConnection implements ServiceConnection {

    private static String LogTag = "FS=====IMServiceConnection=====";

    private IMClient imClient = null;
    private IMService imService = null;

    public IMServiceConnection(IMClient imClient) {
        this.imClient = imClient;
    }

    public IMService getService() {
        return imService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LogTag, "onServiceConnected");
        // The cast requires the binder to be IMService's own ServiceBinder, which holds only for a
        // bind within this process.
        imService = ((IMService.ServiceBinder) service).getService();
        imService.setIMClient(imClient);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(LogTag, "onServiceDisconnected");
        imService = null;
    }
}
