// Stand-in for NaviType of AMap's old navigation SDK (not served): the kinds of guidance startNavi takes.
package com.amap.api.navi.enums;

public class NaviType {
    /** 跟随设备 GPS 的导航 */
    public static final int GPS = 1;
    /** 模拟导航 */
    public static final int EMULATOR = 2;
}
