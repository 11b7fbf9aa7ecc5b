// Stand-in for PoiSearch of AMap's search SDK (needs AMap's servers, not reachable here): keyword search over pois.json within a city.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Unlike the SDK class, which queries AMap's servers, results come from the bundled pois.json,
 * cached in the static pois array after the first successful read, and only one page of at most 20
 * matches is ever returned.
 */
public class PoiSearch {
    private static final int PAGE_SIZE = 20;
    private static JSONArray pois;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** 在主线程的下一轮消息中回调结果 */
    public void searchPOIAsyn() {
        final Query q = query;
        final OnPoiSearchListener l = listener;
        // The SDK searches off the main thread; here both the search and the first read of
        // pois.json run on the main thread inside this posted Runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                try {
                    l.onPoiSearched(new PoiResult(q, search(q)), AMapException.CODE_AMAP_SUCCESS);
                } catch (AMapException e) {
                    l.onPoiSearched(null, e.getErrorCode());
                }
            }
        });
    }

    /** 关键字按空白分词, 每个词都须出现在名称或地址中; 名称命中的排在前面 */
    private static ArrayList<PoiItem> search(Query q) throws AMapException {
        if (q == null || q.getQueryString() == null || q.getQueryString().trim().isEmpty()) {
            throw new AMapException("无效的参数", AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
        }
        String[] words = q.getQueryString().trim().toLowerCase(Locale.ROOT).split("\\s+");
        ArrayList<PoiItem> byName = new ArrayList<>();
        ArrayList<PoiItem> byAddress = new ArrayList<>();
        JSONArray all = load();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (!inCity(p, q.getCity())) {
                continue;
            }
            String name = p.optString("name");
            String address = p.optString("address");
            boolean inName = true;
            boolean matched = true;
            for (String w : words) {
                boolean n = name.toLowerCase(Locale.ROOT).contains(w);
                inName &= n;
                matched &= n || address.toLowerCase(Locale.ROOT).contains(w);
            }
            if (matched) {
                PoiItem item = new PoiItem(p.optString("id"), new LatLonPoint(p.optDouble("lat"), p.optDouble("lng")), name, address);
                (inName ? byName : byAddress).add(item);
            }
        }
        byName.addAll(byAddress);
        while (byName.size() > PAGE_SIZE) {
            byName.remove(byName.size() - 1);
        }
        return byName;
    }

    /** 城市可以是城市名(带不带"市"均可)或城市编码; 为空时不限城市 */
    private static boolean inCity(JSONObject poi, String city) {
        if (city == null || city.trim().isEmpty()) {
            return true;
        }
        city = city.trim();
        String name = poi.optString("city");
        return city.equals(poi.optString("citycode")) || name.equals(city) || name.equals(city + "市");
    }

    private static synchronized JSONArray load() throws AMapException {
        if (pois == null) {
            try {
                InputStream in = PoiSearch.class.getResourceAsStream("/com/amap/api/services/pois.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                pois = new JSONArray(new String(out.toByteArray(), "UTF-8"));
            } catch (Exception e) {
                throw new AMapException("pois.json not readable: " + e, AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR);
            }
        }
        return pois;
    }

    public static class Query {
        private String queryString;
        private String city;

        /** query 关键字, ctgr POI 类型(这里的数据不分类型, 不用), city 城市名或城市编码 */
        public Query(String query, String ctgr, String city) {
            this.queryString = query;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
