// Stand-in for AimLessModeStat of AMap's old navigation SDK (not served): only a callback parameter type here, carries nothing.
package com.amap.api.navi.model;

public class AimLessModeStat {
}
