/* Stand-in for the OkGo HTTP library (served only as an AAR): init and setOkHttpClient keep the application and the client (logging, timeouts) the library works with. */
package com.lzy.okgo;

import android.app.Application;
import android.util.Log;

import okhttp3.OkHttpClient;

public class OkGo {
    private static String LogTag = "FS=====OkGo=====";
    private static final OkGo INSTANCE = new OkGo();
    private Application context;
    private OkHttpClient okHttpClient;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        Log.d(LogTag, "init " + context.getPackageName());
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        okHttpClient = client;
        Log.d(LogTag, "setOkHttpClient " + okHttpClient.interceptors());
        return this;
    }
}
