/*
 * Shows a walking route between two points passed in the launching intent, and the route's length
 * and a time estimate. onCreate reads the coordinates, prepares the map and asks the AMapNavi
 * instance to calculate a walking route. The result comes back through the listener callbacks:
 * onCalculateRouteSuccess fills the distance and time views and draws the path, and
 * onCalculateRouteFailure closes the screen. Most other callbacks have empty bodies. The back
 * button returns the same coordinates to the caller and destroys the navigator itself, so
 * onDestroy must not do it again.
 */
package com.renrevex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;
import com.amap.api.services.core.LatLonPoint;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.renrevex.app.R;
import com.renrevex.app.utils.SystemUtils;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NavigationActivity extends BaseActivity implements AMapNaviListener {

    private Logger log = Logger.getLogger(NavigationActivity.class);
    @BindView(R.id.tv_distance)
    TextView tvDistance;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    private MapView mapView;
    private AMap aMap;
    /**
     * Lets only the first reported route failure show a toast and call finish.
     */
    private boolean firstFailure = true;

    private double startlat, startlng, endlat, endlng;
    private LatLonPoint mStartPoint;
    private LatLonPoint mEndPoint;
    /**
     * Each list receives exactly one point in onCreate.
     */
    private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
    private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
    private RouteOverLay mRouteOverLay;
    private AMapNavi aMapNavi;
    /**
     * Cleared by the back button, which destroys the navigator itself, so onDestroy skips a second
     * destroy call.
     */
    private boolean needDestory = true;
    @BindView(R.id.distance_unit)
    TextView tv_unit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // A missing extra defaults to 0, so a route is still requested from (0, 0) rather than
        // rejected here.
        startlat = intent.getDoubleExtra("startlat", 0);
        startlng = intent.getDoubleExtra("startlng", 0);
        endlat = intent.getDoubleExtra("endlat", 0);
        endlng = intent.getDoubleExtra("endlng", 0);
        mStartPoint = new LatLonPoint(startlat, startlng);
        mEndPoint = new LatLonPoint(endlat, endlng);
        // These locals hide the LatLonPoint fields of the same names, and they are the points
        // actually passed to the route calculation and the point lists.
        NaviLatLng mStartPoint = new NaviLatLng(startlat, startlng);
        NaviLatLng mEndPoint = new NaviLatLng(endlat, endlng);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView has to receive onCreate before getMap is called, or the map it returns is
        // not ready to use.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(false);
        //地图模式可选类型：MAP_TYPE_NORMAL,MAP_TYPE_SATELLITE,MAP_TYPE_NIGHT
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMapNavi = AMapNavi.getInstance(this);
        // The listener is registered before the calculation starts, so that the success or failure
        // callback reaches this activity.
        aMapNavi.addAMapNaviListener(this);
        mStartPoints.add(mStartPoint);
        mEndPoints.add(mEndPoint);
        // The overlay is built once with no path; onCalculateRouteSuccess assigns the path when
        // the route is ready.
        mRouteOverLay = new RouteOverLay(aMap, null);
        // A false return means the request could not be started, and no callback follows, so the
        // screen closes here. On true the outcome arrives later through onCalculateRouteSuccess or
        // onCalculateRouteFailure.
        boolean cal = aMapNavi.calculateWalkRoute(mStartPoint, mEndPoint);
        if (!cal) {
            log.info("无可用路线");
            toast(getResources().getString(R.string.route_unavailable));
            finish();
            return;
        }
        tvTitle.setText(R.string.direction);
    }

    @OnClick(R.id.back)
    public void onClick() {
        needDestory = false;
        Intent intent = new Intent();
        // The coordinates go back under temp_ keys, so the caller can restore the same trip.
        intent.putExtra("temp_startlat", startlat);
        intent.putExtra("temp_startlng", startlng);
        intent.putExtra("temp_endlat", endlat);
        intent.putExtra("temp_endlng", endlng);
        setResult(Activity.RESULT_OK, intent);
        // The navigator is destroyed here and needDestory was cleared above, so onDestroy does not
        // destroy it a second time.
        aMapNavi.destroy();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each lifecycle event passed on by hand; onResume, onPause,
        // onSaveInstanceState and onDestroy all forward to it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Skipped after the back button, which has already destroyed the navigator.
        if (needDestory)
            aMapNavi.destroy();
    }

    /**
     * Only the two route-calculation callbacks act in this class; this one and the other listener
     * methods have empty bodies.
     */
    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {

        // Any later failure call finds the flag false and does nothing, so only one toast is shown
        // and finish is called once.
        if (firstFailure) {
            String msg = getResources().getString(R.string.routing_failed);
            log.info("路径规划失败" + "---" + "错误码:" + errorInfo);
            toast(msg);
            firstFailure = false;
            finish();
        }
    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    @Override
    public void onCalculateRouteSuccess() {
        AMapNaviPath naviPath = aMapNavi.getNaviPath();
        // With no path there is nothing to show, and the views keep their layout text.
        if (naviPath == null) {
            return;
        }
        // The friendly length is a number followed by a unit suffix. The metre branch removes one
        // trailing character, and the other branch removes two before parsing the number.
        String strAllLength = SystemUtils.getFriendlyLength(naviPath.getAllLength());
        // 判断单位是是否为米，如果单位为米，需要先转化为千米
        String str;
        double averagetime;
        double distanceKm;
        // Example: "850米" gives str "850", distanceKm 0.85 and averagetime 0.85 / 18 * 60 ≈ 2.83.
        // A string without the metre character is parsed directly as kilometres.
        if (strAllLength.contains("米")) {
            str = strAllLength.substring(0, strAllLength.length() - 1);
            // distanceKm is always in kilometres, so both branches use the same time formula, while
            // the label keeps the unit of the number shown.
            distanceKm = (Double.valueOf(str)) / 1000;
            tv_unit.setText("m");
            averagetime = distanceKm / 18 * 60;
        } else {
            str = strAllLength.substring(0, strAllLength.length() - 2);
            distanceKm = Double.valueOf(str);
            tv_unit.setText("km");
            averagetime = distanceKm / 18 * 60;
        }

        tvDistance.setText(str);
        // The cast truncates rather than rounds, so 2.83 becomes 2.
        int time = (int) averagetime;
        // Short routes truncate to 0, for example 200 m gives 0.67 and then 0. They are shown as 1
        // so the estimate never reads zero.
        if (time < 1) {
            tvTime.setText(getResources().getString(R.string.nearly, 1));
        } else {
            tvTime.setText(getResources().getString(R.string.nearly, time));
        }

        // 绘制路线
        mRouteOverLay.setAMapNaviPath(naviPath);
        // 清除上次计算的路线
        mRouteOverLay.removeFromMap();
        mRouteOverLay.addToMap();
        // 移动镜头到当前的路线
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(naviPath.getBoundsForPath(), 120);

        aMap.moveCamera(cameraUpdate);


    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onCalculateMultipleRoutesSuccess(int[] ints) {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }
}
