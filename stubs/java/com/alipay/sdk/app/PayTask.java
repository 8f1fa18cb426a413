/* Stand-in for Alipay's PayTask (the Alipay SDK is not served from Maven Central, and Alipay's servers are not reachable here): billing answers unpaid; an order string missing app_id, biz_content or sign fails with "4000", a well-formed one with "6002" (no connection to Alipay). Only tests may set the user's choice: paid ("9000") or cancelled ("6001"). */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String LogTag = "FS=====PayTask=====";
    /** 只由测试设置：用户在支付宝里付款("9000")或取消("6001")；null 为未付款 */
    public static String testUserResult = null;
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> order = new HashMap<String, String>();
        for (String pair : (orderInfo == null ? "" : orderInfo).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        if (!order.containsKey("app_id") || !order.containsKey("biz_content") || !order.containsKey("sign")) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单参数错误");
        } else if (testUserResult != null) {
            result.put("resultStatus", testUserResult);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6002");
            result.put("memo", "网络连接出错");
        }
        Log.d(LogTag, "payV2 " + activity.getClass().getSimpleName() + " " + order.get("app_id") + " -> " + result);
        return result;
    }
}
