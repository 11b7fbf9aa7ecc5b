/*
 * Runs walking navigation between two points passed as intent extras. onCreate builds one start
 * and one end point and sets up the map view with its controls hidden. The route is requested only
 * once the navigator reports that init succeeded. Each guidance update then reveals the controls
 * from the third update on and rewrites the remaining time. Leaving, whether by back button, back
 * key or arrival, goes through a dialog before the screen closes.
 */
package com.renrevex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.renrevex.app.R;

import li.xiangyang.android.midialog.AlertDialog;
import li.xiangyang.android.midialog.ConfirmDialog;

public class NaviActivity extends BaseNaviActivity {
    private double startlat;
    private double startlng;
    private double endlat;
    private double endlng;
    private LatLonPoint mStartPoint;
    private LatLonPoint mEndPoint;
    private int updateCount=0;
    AMapNaviViewOptions option;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);
        Intent intent = getIntent();
        // A missing extra gives 0, so a bad intent routes to or from coordinate 0,0 and does not
        // fail.
        startlat = intent.getDoubleExtra("startlat", 0f);
        startlng = intent.getDoubleExtra("startlng", 0f);
        endlat = intent.getDoubleExtra("endlat", 0f);
        endlng = intent.getDoubleExtra("endlng", 0f);

        NaviLatLng mNaviStart = new NaviLatLng(startlat, startlng);
        NaviLatLng mNaviEnd = new NaviLatLng(endlat, endlng);
        // These lists are read in onInitNaviSuccess. They must be filled here, before the
        // navigator finishes starting.
        mStartList.add(mNaviStart);
        mEndList.add(mNaviEnd);
        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        mAMapNaviView.onCreate(savedInstanceState);
        option=new  AMapNaviViewOptions();
        option.setTrafficLayerEnabled(false);
        // The controls start hidden. onNaviInfoUpdate shows them from the third update.
        option.setLayoutVisible(false);
        option.setNaviViewTopic(R.color.bg);
        mAMapNaviView.setViewOptions(option);
        mAMapNaviView.setAMapNaviViewListener(this);

    }
    @Override
    public void onInitNaviSuccess() {
       // Uses only the first point of each list, which onCreate filled with one point each.
       mAMapNavi.calculateWalkRoute(mStartList.get(0),mEndList.get(0));
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        // The layout becomes visible from the third update onward, because updateCount is checked
        // before it is incremented. The options are then reapplied on every later update.
        if(updateCount>=2){
            option.setLayoutVisible(true);
            mAMapNaviView.setViewOptions(option);
        }

        updateCount++;
        // Estimated remaining minutes at 18 km/h
        int  minute= (int) ((naviInfo.getPathRetainDistance()/1000d/18d)*60);
        if(minute<=1){
            naviInfo.setPathRetainTime(60);
        }else {
            naviInfo.setPathRetainTime(minute*60);
        }

    }

    @Override
    public boolean onNaviBackClick() {
        confirmBack();
        // Returning true handles the tap here, so the screen stays open until the dialog is
        // confirmed.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmBack();
        }
        // Returns false for every key without calling super. Back only opens the confirm dialog.
        return false;
    }

    @Override
    public void onArriveDestination() {
        // Not cancelable, so the screen closes only when the dialog is done.
        AlertDialog dialog=new AlertDialog(this);
        dialog.setTitle(getString(R.string.alert));
        dialog.setMessage(getString(R.string.quit_navigation));
        dialog.setListener(new AlertDialog.IListener() {
            @Override
            public void onDone() {
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private ConfirmDialog dialog;
    /**
     * Confirming opens WhereGoActivity and closes this screen. Cancel leaves navigation running.
     */
    private void confirmBack() {
        dialog = new ConfirmDialog(this);
        dialog.setTitle(getString(R.string.notice));
        dialog.setMessage(getString(R.string.quit_navigation));
        dialog.setCancelable(false);
        dialog.setListener(new ConfirmDialog.IListener() {
            @Override
            public void onSure() {
                Intent intent = new Intent(NaviActivity.this, WhereGoActivity.class);

                startActivity(intent);

                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

}
