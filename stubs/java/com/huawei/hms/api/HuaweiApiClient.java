/* Stand-in for HMS's API client (HMS is not served from Maven Central, and HMS Core exists only on Huawei devices): connect succeeds on a HUAWEI/HONOR brand device and reports onConnected, elsewhere onConnectionFailed with SERVICE_MISSING; both on the main looper, as HMS answers. */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * connect posts one result to the main looper. The connecting flag drops repeated connect calls,
 * and a disconnect that runs before the post cancels it, so no callback fires. A later callback or
 * listener set on the Builder replaces the earlier one.
 */
public class HuaweiApiClient {
    private static String LogTag = "FS=====HuaweiApiClient=====";
    static final String HMS_PACKAGE = "com.huawei.hwid";
    private final Context context;
    private final List<Api> apis;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connecting;
    private boolean connected;

    private HuaweiApiClient(Builder b) {
        context = b.context;
        apis = b.apis;
        callbacks = b.callbacks;
        failedListener = b.failedListener;
    }

    public Context getContext() {
        return context;
    }

    public void connect(Activity activity) {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        Log.d(LogTag, "connect " + apis + " brand " + Build.BRAND);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                // Only the device brand decides the result here, whereas HMS checks whether HMS
                // Core is installed and usable.
                if ("HUAWEI".equals(Build.BRAND) || "HONOR".equals(Build.BRAND)) {
                    connected = true;
                    if (callbacks != null) {
                        callbacks.onConnected();
                    }
                } else if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks = c;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListener = l;
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
