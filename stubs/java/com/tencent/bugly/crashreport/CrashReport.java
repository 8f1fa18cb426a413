/* Stand-in for the Bugly crash report SDK (not served from Maven Central, and its report server is not reachable here): initCrashReport logs its settings. */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static String LogTag = "FS=====CrashReport=====";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d(LogTag, "initCrashReport " + context.getPackageName() + " appId " + appId + " debug " + isDebug);
    }
}
