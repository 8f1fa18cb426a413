/* Stand-in for the MTA analytics SDK (not served from Maven Central, and its stats server is not reachable here): startStatService refuses an empty app key; every report is logged with its data and kept in the received list, the stats service's side of the calls. */
package com.tencent.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class StatService {
    private static String LogTag = "FS=====StatService=====";
    /** 统计服务收到的上报，每条为 "方法 数据" */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        if (TextUtils.isEmpty(appKey)) {
            throw new MtaSDkException("MTA app key为空，统计服务未启动 (sdk " + sdkVersion + ")");
        }
        report("startStatService", appKey + " " + sdkVersion);
    }

    public static void trackBeginPage(Context context, String page) {
        report("trackBeginPage", page);
    }

    public static void trackEndPage(Context context, String page) {
        report("trackEndPage", page);
    }

    public static void reportCustomProperty(Context context, JSONObject properties) {
        report("reportCustomProperty", String.valueOf(properties));
    }

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        report("trackCustomEvent", eventId + " " + Arrays.toString(args));
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        report("trackCustomKVEvent", eventId + " " + new TreeMap<Object, Object>(properties));
    }

    public static void trackCustomBeginKVEvent(Context context, String eventId, Properties properties) {
        report("trackCustomBeginKVEvent", eventId + " " + new TreeMap<Object, Object>(properties));
    }

    public static void trackCustomEndKVEvent(Context context, String eventId, Properties properties) {
        report("trackCustomEndKVEvent", eventId + " " + new TreeMap<Object, Object>(properties));
    }

    private static void report(String method, String data) {
        Log.d(LogTag, method + " " + data);
        received.add(method + " " + data);
    }
}
