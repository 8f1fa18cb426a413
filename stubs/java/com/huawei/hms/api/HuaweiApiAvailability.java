/* Stand-in for HMS's availability helper (HMS is not served from Maven Central, and HMS Core is missing off Huawei devices): a missing HMS Core is resolvable by installing it, which resolveError asks the app market for (its answer comes back to the activity's onActivityResult). */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public void resolveError(Activity activity, int errorCode, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + HuaweiApiClient.HMS_PACKAGE)), requestCode);
    }
}
