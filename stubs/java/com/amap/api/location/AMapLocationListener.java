/* Stand-in for the AMap location SDK (its positions come from AMap's servers with a key the project lacks): receives each location result. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
