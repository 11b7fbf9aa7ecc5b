/*
 * Gives guidance screens their shared navigation plumbing. onCreate obtains the AMapNavi instance
 * and registers this activity as its listener, and any successful route calculation starts
 * emulated guidance at once. The view's lifecycle calls are forwarded only when a view has been
 * set, and onDestroy stops and destroys the navigation instance. mAMapNaviView and the two point
 * lists are protected and are never filled in this class.
 */
package com.renrevex.app.activity;

import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the guidance screen: holds the navigation instance and its view, listens to both, and
 * starts the (emulated) guidance as soon as the route is calculated. The callbacks a subclass
 * does not need stay empty.
 */
public class BaseNaviActivity extends BaseActivity implements AMapNaviListener, AMapNaviViewListener {
    /**
     * Assigned in onCreate and used until onDestroy destroys it, so every callback between those
     * two can rely on it.
     */
    protected AMapNavi mAMapNavi;
    /**
     * Never assigned in this class; each lifecycle forward checks it for null, so a screen without
     * a navigation view still works.
     */
    protected AMapNaviView mAMapNaviView;
    /**
     * Start and end points kept as lists; this class only creates them empty.
     */
    protected final List<NaviLatLng> mStartList = new ArrayList<>();
    protected final List<NaviLatLng> mEndList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
        // Registering here means every route and guidance callback below reaches this activity
        // from creation on.
        mAMapNavi.addAMapNaviListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAMapNaviView != null) mAMapNaviView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAMapNaviView != null) mAMapNaviView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAMapNaviView != null) mAMapNaviView.onDestroy();
        // Ends any guidance still running when the screen goes, then releases the navigation
        // instance obtained in onCreate.
        mAMapNavi.stopNavi();
        mAMapNavi.destroy();
    }

    @Override
    public void onCalculateRouteSuccess() {
        // Every successful calculation starts emulated guidance rather than guidance that follows
        // the device's real position.
        mAMapNavi.startNavi(NaviType.EMULATOR);
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviCancel() {
        // Cancelling from the navigation view closes the screen, which in turn runs onDestroy and
        // releases the navigation.
        finish();
    }

    /**
     * The remaining listener callbacks have empty bodies; a subclass overrides only the ones it
     * reacts to.
     */
    @Override public void onInitNaviFailure() {}
    @Override public void onInitNaviSuccess() {}
    @Override public void onStartNavi(int type) {}
    @Override public void onTrafficStatusUpdate() {}
    @Override public void onLocationChange(AMapNaviLocation location) {}
    @Override public void onGetNavigationText(int type, String text) {}
    @Override public void onEndEmulatorNavi() {}
    @Override public void onArriveDestination() {}
    @Override public void onCalculateRouteFailure(int errorInfo) {}
    @Override public void onReCalculateRouteForYaw() {}
    @Override public void onReCalculateRouteForTrafficJam() {}
    @Override public void onArrivedWayPoint(int wayID) {}
    @Override public void onGpsOpenStatus(boolean enabled) {}
    @Override public void onNaviInfoUpdate(NaviInfo naviInfo) {}
    @Override public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {}
    @Override public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {}
    @Override public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {}
    @Override public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {}
    @Override public void showCross(AMapNaviCross cross) {}
    @Override public void hideCross() {}
    @Override public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {}
    @Override public void hideLaneInfo() {}
    @Override public void onCalculateMultipleRoutesSuccess(int[] routeIds) {}
    @Override public void notifyParallelRoad(int parallelRoadType) {}
    @Override public void updateAimlessModeStatistics(AimLessModeStat stat) {}
    @Override public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {}
}
