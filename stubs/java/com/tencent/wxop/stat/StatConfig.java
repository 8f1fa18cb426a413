/* Stand-in for the MTA analytics SDK's settings (the SDK is not served from Maven Central): keeps and logs the send strategy. */
package com.tencent.wxop.stat;

import android.util.Log;

public class StatConfig {
    private static String LogTag = "FS=====StatConfig=====";
    private static StatReportStrategy strategy;

    public static void setStatSendStrategy(StatReportStrategy s) {
        strategy = s;
        Log.d(LogTag, "setStatSendStrategy " + strategy);
    }
}
