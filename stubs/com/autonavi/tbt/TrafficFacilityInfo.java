// Stand-in for TrafficFacilityInfo of AMap's old navigation SDK (not served): only a callback parameter type here, carries nothing.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
