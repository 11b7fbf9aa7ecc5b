// Stand-in for AMapNaviViewOptions of AMap's old navigation SDK (not served): the settings AMapNaviView applies.
package com.amap.api.navi;

public class AMapNaviViewOptions {
    private boolean trafficLayerEnabled = true;
    private boolean layoutVisible = true;
    private int naviViewTopic;

    public void setTrafficLayerEnabled(boolean trafficLayerEnabled) {
        this.trafficLayerEnabled = trafficLayerEnabled;
    }

    public boolean isTrafficLayerEnabled() {
        return trafficLayerEnabled;
    }

    /** 导航界面(信息栏和退出按钮)是否显示 */
    public void setLayoutVisible(boolean layoutVisible) {
        this.layoutVisible = layoutVisible;
    }

    public boolean isLayoutVisible() {
        return layoutVisible;
    }

    /** 信息栏配色: 这里取颜色资源 id, 0 为默认 */
    public void setNaviViewTopic(int naviViewTopic) {
        this.naviViewTopic = naviViewTopic;
    }

    public int getNaviViewTopic() {
        return naviViewTopic;
    }
}
