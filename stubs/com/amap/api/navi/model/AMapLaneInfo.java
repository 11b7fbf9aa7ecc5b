// Stand-in for AMapLaneInfo of AMap's old navigation SDK (not served): only a callback parameter type here, carries nothing.
package com.amap.api.navi.model;

public class AMapLaneInfo {
}
