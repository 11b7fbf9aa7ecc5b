// Stand-in for AMapLocationClientOption of AMap's location SDK (not usable here): only the one-shot setting.
package com.amap.api.location;

public class AMapLocationClientOption {
    /**
     * Only the one-shot flag exists in this stub; the real option has many more settings.
     */
    private boolean onceLocation = false;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
