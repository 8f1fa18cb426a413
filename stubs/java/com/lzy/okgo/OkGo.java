/* Stand-in for the OkGo HTTP library (served only as an AAR): init keeps the application the library works for. */
package com.lzy.okgo;

import android.app.Application;
import android.util.Log;

public class OkGo {
    private static String LogTag = "FS=====OkGo=====";
    private static final OkGo INSTANCE = new OkGo();
    private Application context;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        context = app;
        Log.d(LogTag, "init " + context.getPackageName());
        return this;
    }
}
