// Part of the stand-in for AMap's location SDK (not usable here): the city table (cities.json on the classpath), nearest centre wins.
package com.amap.api.location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

class CityTable {
    private static JSONArray cities;

    /** 填入离该点最近的城市 */
    static void fill(AMapLocation location) {
        // The city is taken from the closest table centre rather than from AMap's reverse
        // geocoding, so near a boundary it can name the neighbouring city.
        JSONArray all = load();
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.optJSONObject(i);
            double d = distance(location.getLatitude(), location.getLongitude(), c.optDouble("lat"), c.optDouble("lng"));
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        if (nearest != null) {
            location.setCity(nearest.optString("city"));
            location.setCityCode(nearest.optString("citycode"));
            location.setProvince(nearest.optString("province"));
        }
    }

    private static synchronized JSONArray load() {
        if (cities == null) {
            try {
                InputStream in = CityTable.class.getResourceAsStream("cities.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                cities = new JSONArray(new String(out.toByteArray(), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("cities.json not readable", e);
            }
        }
        return cities;
    }

    /** 球面距离(米) */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
