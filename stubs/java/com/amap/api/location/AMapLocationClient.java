/* Stand-in for the AMap location SDK (its positions come from AMap's servers with a key the project lacks): reads Android's last known fix (GPS, then network) and reports it with error code 0, or a non-zero code without a fix, on the main thread. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AMapLocationClient {
    private static String LogTag = "FS=====AMapLocationClient=====";
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable locate = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = readLastFix();
            Log.d(LogTag, "errorCode " + location.getErrorCode() + " " + location.getLongitude() + "_" + location.getLatitude());
            if (listener != null) {
                listener.onLocationChanged(location);
            }
            // 非单次定位时按间隔继续定位
            if (!option.isOnceLocation() && listener != null) {
                mainHandler.postDelayed(this, Math.max(1000, option.getInterval()));
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        mainHandler.removeCallbacks(locate);
        mainHandler.post(locate);
    }

    public void onDestroy() {
        mainHandler.removeCallbacks(locate);
        listener = null;
    }

    /**
     * Unlike the SDK, which runs its own positioning, this stub only reads Android's cached last
     * fix. A device with no cached fix therefore gets ERROR_CODE_FAILURE_LOCATION even with
     * location on, and GPS wins over network whatever mode is set.
     */
    private AMapLocation readLastFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return new AMapLocation(fix, 0);
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(null, ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        }
        return new AMapLocation(null, ERROR_CODE_FAILURE_LOCATION);
    }
}
