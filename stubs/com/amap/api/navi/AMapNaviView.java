// Stand-in for AMapNaviView of AMap's old navigation SDK (not served): the real AMap MapView with the route, the position and a guidance panel.
package com.amap.api.navi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.view.RouteOverLay;

/**
 * Unlike the SDK's view, which draws turn icons, lane and junction panels itself, this one shows
 * only a MapView, a two-line text panel and an exit button; routes and positions reach it only
 * through showPath, update and showText, which AMapNavi calls for the views registered in
 * onCreate.
 */
public class AMapNaviView extends FrameLayout {
    private static final int PANEL_COLOR = 0xE0303A48;

    private MapView mapView;
    private LinearLayout panel;
    private TextView txtRemain;
    private TextView txtGuide;
    private TextView btnExit;
    private AMapNaviViewOptions options = new AMapNaviViewOptions();
    private AMapNaviViewListener listener;
    private RouteOverLay routeOverLay;
    private Marker positionMarker;
    private boolean created;

    public AMapNaviView(Context context) {
        super(context);
        init();
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        int pad = dp(16);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        txtRemain = new TextView(context);
        txtRemain.setTextColor(Color.WHITE);
        txtRemain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        txtGuide = new TextView(context);
        txtGuide.setTextColor(Color.WHITE);
        txtGuide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        panel.addView(txtRemain);
        panel.addView(txtGuide);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        btnExit = new TextView(context);
        btnExit.setText("退出");
        btnExit.setTextColor(Color.WHITE);
        btnExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btnExit.setPadding(pad, pad / 2, pad, pad / 2);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        lp.setMargins(pad, pad, pad, pad);
        addView(btnExit, lp);
        btnExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !listener.onNaviBackClick()) {
                    listener.onNaviCancel();
                }
            }
        });
        applyOptions();
    }

    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        created = true;
        if (!AMapNavi.views.contains(this)) {
            AMapNavi.views.add(this);
        }
        applyOptions();
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        AMapNavi.views.remove(this);
        mapView.onDestroy();
        created = false;
    }

    public AMap getMap() {
        return mapView.getMap();
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        this.options = options;
        applyOptions();
    }

    public AMapNaviViewOptions getViewOptions() {
        return options;
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    private void applyOptions() {
        int visibility = options.isLayoutVisible() ? VISIBLE : GONE;
        panel.setVisibility(visibility);
        btnExit.setVisibility(visibility);
        int color = PANEL_COLOR;
        if (options.getNaviViewTopic() != 0) {
            try {
                color = getResources().getColor(options.getNaviViewTopic());
            } catch (Resources.NotFoundException e) {
                color = PANEL_COLOR;
            }
        }
        panel.setBackgroundColor(color);
        btnExit.setBackgroundColor(color);
        if (created) {
            getMap().setTrafficEnabled(options.isTrafficLayerEnabled());
        }
    }

    /** 开始导航时由 AMapNavi 调用: 画出路线 */
    void showPath(AMapNaviPath path) {
        // A path handed in before onCreate is dropped and is not drawn later, even once the view
        // is created.
        if (!created) {
            return;
        }
        if (routeOverLay == null) {
            routeOverLay = new RouteOverLay(getMap(), path);
        } else {
            routeOverLay.setAMapNaviPath(path);
        }
        routeOverLay.addToMap();
        routeOverLay.zoomToSpan();
        if (positionMarker != null) {
            positionMarker.remove();
            positionMarker = null;
        }
    }

    /** 每次导航信息更新, 在监听者之后由 AMapNavi 调用 */
    void update(AMapNaviLocation location, NaviInfo info) {
        txtRemain.setText("剩余 " + formatDistance(info.getPathRetainDistance()) + "  " + formatTime(info.getPathRetainTime()));
        if (!created) {
            return;
        }
        LatLng at = new LatLng(location.getCoord().getLatitude(), location.getCoord().getLongitude());
        if (positionMarker == null) {
            positionMarker = getMap().addMarker(new MarkerOptions().position(at)
                    .icon(positionIcon()).anchor(0.5f, 0.5f));
        } else {
            positionMarker.setPosition(at);
        }
        getMap().moveCamera(CameraUpdateFactory.changeLatLng(at));
    }

    /** 当前位置图标: 白边蓝色圆点 */
    private BitmapDescriptor positionIcon() {
        int size = dp(20);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xFF3D8CF0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(3), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    void showText(String text) {
        txtGuide.setText(text);
    }

    private static String formatDistance(int metres) {
        if (metres < 1000) {
            return metres + "米";
        }
        return String.format(java.util.Locale.ROOT, "%.1f公里", metres / 1000d);
    }

    private static String formatTime(int seconds) {
        int minutes = Math.max(1, (seconds + 59) / 60);
        if (minutes < 60) {
            return "约" + minutes + "分钟";
        }
        return "约" + minutes / 60 + "小时" + minutes % 60 + "分钟";
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
