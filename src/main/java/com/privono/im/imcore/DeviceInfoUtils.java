/*
 * Returns a device identifier for the IM layer, preferring the telephony device id and falling
 * back to ANDROID_ID.
 */
package com.privono.im.imcore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 设备信息。
 */
public class DeviceInfoUtils {

    private static String LogTag = "FS=====DeviceInfoUtils=====";

    /**
     * 设备号：系统允许时取 IMEI（需 READ_PHONE_STATE，Android 10 起不再开放给普通应用），
     * 否则取本机的 ANDROID_ID。
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            // The device id is read only below API 29, and from API 23 only with READ_PHONE_STATE
            // granted. For example, API 26 without the grant goes straight to ANDROID_ID.
            if (Build.VERSION.SDK_INT < 29 && (Build.VERSION.SDK_INT < 23
                    || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            Log.d(LogTag, e.toString());
        }
        // A null or empty id, or an exception thrown above, also falls back to ANDROID_ID.
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Log.d(LogTag, "getIMEI: " + imei);
        return imei;
    }
}
