/* Stand-in for the AMap location SDK (its positions come from AMap's servers with a key the project lacks): a fix with AMap's error code, 0 when found. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;

    public AMapLocation(Location location, int errorCode) {
        super(location == null ? "lbs" : location.getProvider());
        if (location != null) {
            set(location);
        }
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
