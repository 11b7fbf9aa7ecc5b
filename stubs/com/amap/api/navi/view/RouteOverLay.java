// Stand-in for RouteOverLay of AMap's old navigation SDK (not served): draws an AMapNaviPath on the real AMap as a Polyline with start and end markers.
package com.amap.api.navi.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's overlay draws the route with textures and turn arrows; here it is one flat blue
 * polyline of fixed width, plus drawn start and end dots.
 */
public class RouteOverLay {
    private static final int ROUTE_COLOR = 0xFF3D8CF0;
    private static final float ROUTE_WIDTH = 18f;

    private final AMap aMap;
    private AMapNaviPath naviPath;
    private Polyline polyline;
    private Marker startMarker;
    private Marker endMarker;

    public RouteOverLay(AMap aMap, AMapNaviPath naviPath) {
        this.aMap = aMap;
        this.naviPath = naviPath;
    }

    public void setAMapNaviPath(AMapNaviPath naviPath) {
        this.naviPath = naviPath;
    }

    /** 画出路线; 先去掉这个覆盖物以前画的 */
    public void addToMap() {
        removeFromMap();
        if (naviPath == null) {
            return;
        }
        List<LatLng> points = new ArrayList<>();
        for (NaviLatLng p : naviPath.getCoordList()) {
            points.add(toLatLng(p));
        }
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(ROUTE_WIDTH).color(ROUTE_COLOR));
        startMarker = aMap.addMarker(new MarkerOptions().position(toLatLng(naviPath.getStartPoint()))
                .icon(dot(0xFF2EB82E)).anchor(0.5f, 0.5f));
        endMarker = aMap.addMarker(new MarkerOptions().position(toLatLng(naviPath.getEndPoint()))
                .icon(dot(0xFFE53935)).anchor(0.5f, 0.5f));
    }

    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    /** 把镜头移到能看到整条路线 */
    public void zoomToSpan() {
        if (naviPath != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(naviPath.getBoundsForPath(), 100));
        }
    }

    /** 起终点图标: 白边圆点 (地图库自带的默认图标要从它的 assets 读, 这里读不到) */
    private static BitmapDescriptor dot(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(20, 20, 20, paint);
        paint.setColor(color);
        canvas.drawCircle(20, 20, 15, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private static LatLng toLatLng(NaviLatLng p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }
}
