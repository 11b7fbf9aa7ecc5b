// Stand-in for AMapNavi of AMap's old navigation SDK (not served): walking routes of straight legs, emulated or GPS-followed guidance.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static final double WALK_SPEED = 1.2; // 步行速度, 米/秒
    private static final int MAX_WALK_LENGTH = 100000; // 步行路线最长 100 公里
    private static final int ERROR_TOO_LONG = 19; // 路线太长, 无法步行
    private static final int ARRIVE_DISTANCE = 20; // GPS 导航时离终点 20 米内即到达
    private static final long TICK = 1000; // 导航信息更新间隔, 毫秒

    private static AMapNavi instance;
    /** 正在显示的导航视图, 它们在监听者之后收到更新 */
    static final List<AMapNaviView> views = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private AMapNaviPath naviPath;
    private int naviType; // 0: 未在导航
    private int emulatorSpeed = 60; // 模拟导航速度, 公里/小时
    private double travelled; // 模拟导航已走的距离, 米

    private final Runnable emulatorTick = new Runnable() {
        @Override
        public void run() {
            travelled = Math.min(naviPath.getAllLength(), travelled + emulatorSpeed / 3.6 * TICK / 1000);
            update(pointAlong(travelled), naviPath.getAllLength() - travelled);
            if (travelled >= naviPath.getAllLength()) {
                arrive();
            } else {
                handler.postDelayed(this, TICK);
            }
        }
    };

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (naviType != NaviType.GPS) {
                return;
            }
            // Unlike the real SDK, this stub never matches the fix to the route or recalculates
            // when the walker strays; it only projects the fix onto the legs and ends the trip
            // within 20 m of the end point.
            NaviLatLng at = new NaviLatLng(location.getLatitude(), location.getLongitude());
            update(at, naviPath.getAllLength() - distanceAlong(at));
            if (AMapNaviPath.distance(at, naviPath.getEndPoint()) <= ARRIVE_DISTANCE) {
                arrive();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            dispatchGps(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            dispatchGps(false);
        }
    };

    private AMapNavi(Context context) {
        this.context = context;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** 新加的监听者随后收到 onInitNaviSuccess */
    public void addAMapNaviListener(final AMapNaviListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onInitNaviSuccess();
                }
            }
        });
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /**
     * 步行路线: 先南北、再东西两段直线. 坐标无效时返回 false; 否则随后回调
     * onCalculateRouteSuccess 或 onCalculateRouteFailure.
     */
    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        if (!valid(from) || !valid(to)) {
            return false;
        }
        // Unlike the real AMapNavi, no routing service is asked and roads are ignored, so the
        // path's length and time are only geometric estimates over these straight legs.
        List<NaviLatLng> coords = new ArrayList<>();
        coords.add(from);
        NaviLatLng corner = new NaviLatLng(to.getLatitude(), from.getLongitude());
        if (AMapNaviPath.distance(from, corner) >= 1 && AMapNaviPath.distance(corner, to) >= 1) {
            coords.add(corner);
        }
        coords.add(to);
        final AMapNaviPath path = new AMapNaviPath(coords, WALK_SPEED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (path.getAllLength() > MAX_WALK_LENGTH) {
                    for (AMapNaviListener l : copy()) {
                        l.onCalculateRouteFailure(ERROR_TOO_LONG);
                    }
                    return;
                }
                naviPath = path;
                for (AMapNaviListener l : copy()) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    /** 公里/小时 */
    public void setEmulatorNaviSpeed(int speed) {
        if (speed > 0) {
            emulatorSpeed = speed;
        }
    }

    /** type 为 NaviType.GPS 或 NaviType.EMULATOR; 还没有算好的路线时返回 false */
    public boolean startNavi(int type) {
        if (naviPath == null || (type != NaviType.GPS && type != NaviType.EMULATOR)) {
            return false;
        }
        stopNavi();
        naviType = type;
        travelled = 0;
        for (AMapNaviView v : new ArrayList<>(views)) {
            v.showPath(naviPath);
        }
        for (AMapNaviListener l : copy()) {
            l.onStartNavi(type);
        }
        // Only two navigation texts are ever sent, this one and the arrival text, always with type
        // 1; the real SDK also gives turn-by-turn guidance.
        dispatchText("开始导航");
        if (type == NaviType.EMULATOR) {
            update(naviPath.getStartPoint(), naviPath.getAllLength());
            handler.postDelayed(emulatorTick, TICK);
        } else {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean on = false;
            try {
                on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, TICK, 0, gpsListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                on = false;
            }
            dispatchGps(on);
        }
        return true;
    }

    public void stopNavi() {
        naviType = 0;
        handler.removeCallbacks(emulatorTick);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(gpsListener);
        }
    }

    /** 停止导航, 丢弃监听者和路线; 之后 getInstance 得到新的实例 */
    public void destroy() {
        stopNavi();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        naviPath = null;
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void update(NaviLatLng at, double remaining) {
        AMapNaviLocation location = new AMapNaviLocation(at);
        // NaviInfo here carries only remaining distance and time; the real SDK also fills the
        // current road, the next turn and its icon.
        NaviInfo info = new NaviInfo();
        info.setPathRetainDistance((int) Math.round(remaining));
        info.setPathRetainTime((int) Math.round(remaining / WALK_SPEED));
        for (AMapNaviListener l : copy()) {
            l.onLocationChange(location);
        }
        for (AMapNaviListener l : copy()) {
            l.onNaviInfoUpdate(info);
        }
        for (AMapNaviView v : new ArrayList<>(views)) {
            v.update(location, info);
        }
    }

    private void arrive() {
        int type = naviType;
        stopNavi();
        dispatchText("到达目的地");
        for (AMapNaviListener l : copy()) {
            l.onArriveDestination();
        }
        if (type == NaviType.EMULATOR) {
            for (AMapNaviListener l : copy()) {
                l.onEndEmulatorNavi();
            }
        }
    }

    private void dispatchText(String text) {
        for (AMapNaviListener l : copy()) {
            l.onGetNavigationText(1, text);
        }
        for (AMapNaviView v : new ArrayList<>(views)) {
            v.showText(text);
        }
    }

    private void dispatchGps(boolean enabled) {
        for (AMapNaviListener l : copy()) {
            l.onGpsOpenStatus(enabled);
        }
    }

    private List<AMapNaviListener> copy() {
        return new ArrayList<>(listeners);
    }

    private static boolean valid(NaviLatLng p) {
        return p != null && Math.abs(p.getLatitude()) <= 90 && Math.abs(p.getLongitude()) <= 180;
    }

    /** 沿路线走 d 米处的点 */
    private NaviLatLng pointAlong(double d) {
        List<NaviLatLng> c = naviPath.getCoordList();
        for (int i = 0; i + 1 < c.size(); i++) {
            NaviLatLng a = c.get(i);
            NaviLatLng b = c.get(i + 1);
            double seg = AMapNaviPath.distance(a, b);
            if (d <= seg && seg > 0) {
                double t = d / seg;
                return new NaviLatLng(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                        a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
            }
            d -= seg;
        }
        return naviPath.getEndPoint();
    }

    /** 点 p 投影到路线上最近处时, 从起点沿路线量出的距离(米) */
    private double distanceAlong(NaviLatLng p) {
        List<NaviLatLng> c = naviPath.getCoordList();
        double best = Double.MAX_VALUE;
        double along = 0;
        double result = 0;
        for (int i = 0; i + 1 < c.size(); i++) {
            NaviLatLng a = c.get(i);
            NaviLatLng b = c.get(i + 1);
            double seg = AMapNaviPath.distance(a, b);
            // 局部平面近似, 经度按纬度缩放
            double k = Math.cos(Math.toRadians(a.getLatitude()));
            double bx = (b.getLongitude() - a.getLongitude()) * k;
            double by = b.getLatitude() - a.getLatitude();
            double px = (p.getLongitude() - a.getLongitude()) * k;
            double py = p.getLatitude() - a.getLatitude();
            double len2 = bx * bx + by * by;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
            NaviLatLng q = new NaviLatLng(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                    a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
            double d = AMapNaviPath.distance(p, q);
            if (d < best) {
                best = d;
                result = along + t * seg;
            }
            along += seg;
        }
        return result;
    }
}

