// Stand-in for AMapNaviLocation of AMap's old navigation SDK (not served): the position during guidance.
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private NaviLatLng coord;

    public AMapNaviLocation(NaviLatLng coord) {
        this.coord = coord;
    }

    public NaviLatLng getCoord() {
        return coord;
    }
}
