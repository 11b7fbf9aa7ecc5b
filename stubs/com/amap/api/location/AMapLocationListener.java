// Stand-in for AMapLocationListener of AMap's location SDK (not usable here): receives the fixes of AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
