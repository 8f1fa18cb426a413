/* Stand-in for the Qiniu storage SDK's AutoZone (the served SDK reaches only Qiniu's cloud at hosts fixed inside it): the zone names the storage host of this machine, set by the system property qiniu.upHost (default the backend stand-in). */
package com.qiniu.android.common;

public class AutoZone {
    public static final AutoZone autoZone = new AutoZone();

    // 表单上传地址（主机根路径）
    public String upHost() {
        return System.getProperty("qiniu.upHost", "http://127.0.0.1:9093");
    }
}
