// Stand-in for AMapNaviViewListener of AMap's old navigation SDK (not served): the exit button of AMapNaviView.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    /** 点了退出; 返回 true 表示调用方自己处理, 否则随后回调 onNaviCancel */
    boolean onNaviBackClick();

    void onNaviCancel();
}
