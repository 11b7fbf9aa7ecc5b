// Stand-in for AMapNaviPath of AMap's old navigation SDK (not served): a route as a polyline with its length (m) and time (s).
package com.amap.api.navi.model;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNaviPath {
    private List<NaviLatLng> coordList;
    private int allLength;
    private int allTime;

    /** 长度由各段直线距离相加; speed 为估算时间用的速度(米/秒) */
    public AMapNaviPath(List<NaviLatLng> coordList, double speed) {
        this.coordList = Collections.unmodifiableList(new ArrayList<>(coordList));
        double length = 0;
        for (int i = 0; i + 1 < coordList.size(); i++) {
            length += distance(coordList.get(i), coordList.get(i + 1));
        }
        allLength = (int) Math.round(length);
        // One constant speed is assumed for the whole route: 1500 m at 12.5 m/s gives an allTime
        // of 120.
        allTime = (int) Math.round(length / speed);
    }

    public static float distance(NaviLatLng a, NaviLatLng b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
    }

    public List<NaviLatLng> getCoordList() {
        return coordList;
    }

    public NaviLatLng getStartPoint() {
        return coordList.get(0);
    }

    public NaviLatLng getEndPoint() {
        return coordList.get(coordList.size() - 1);
    }

    public int getAllLength() {
        return allLength;
    }

    public int getAllTime() {
        return allTime;
    }

    public LatLngBounds getBoundsForPath() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (NaviLatLng p : coordList) {
            builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        return builder.build();
    }
}
