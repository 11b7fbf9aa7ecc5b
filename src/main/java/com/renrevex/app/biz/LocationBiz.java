/*
 * Gives one location fix to callers through callbacks, reusing a cached fix for 30 minutes.
 * getCurrentLocation serves the cached fix right away; otherwise it queues the callback and starts
 * a single-shot AMap client, unless one is already running. onLocationChanged and a 5-second timer
 * share the callback queue and the locating flag: the first of them to run drains the queue with
 * success or fail.
 */
package com.renrevex.app.biz;

import android.content.Context;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.log4j.Logger;

public class LocationBiz implements AMapLocationListener {
    private static Logger log = Logger.getLogger(LocationBiz.class);
    private static LocationBiz instance;
    private Location lastLocation;
    /**
     * Starts at 0, so the first request never hits the cache.
     */
    private long lastLocationTimestamp;
    private static final int LASTLOCATION_CACHE_EXPIRES_SECONDS = 1800;//定位信息缓存1800秒,30分钟
    /**
     * Holds callbacks waiting for the location request now running; each is polled, and so
     * answered, once.
     */
    private Queue<ILocation> locationCallbacks = new ArrayDeque<>();
    /**
     * Set while a client request is active, so later callers join the queue instead of starting
     * another client.
     */
    private boolean locating = false;

    private LocationBiz() {
    }

    static {
        instance = new LocationBiz();
    }

    /**
     * Bound to the looper of the thread that loads the class, so the timeout runs on that thread.
     */
    private Handler handler = new Handler();

    public static void getCurrentLocation(Context context, ILocation callback) {
        // The window is 1800 * 1000 = 1,800,000 ms; a fix taken at 10:00 is served until just
        // before 10:30.
        if (System.currentTimeMillis() - instance.lastLocationTimestamp < LASTLOCATION_CACHE_EXPIRES_SECONDS * 1000L) {
            callback.success(instance.lastLocation);
        } else {
            instance.locationCallbacks.offer(callback);
            instance.startLocation(context);
        }
    }

    private void startLocation(Context context) {
        // A second caller during a running request just waits in the queue for the shared result.
        if (locating) {
            return;
        }

        locating = true;

        final AMapLocationClient client = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Single-shot mode makes the client deliver one fix and stop.
        option.setOnceLocation(true);
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();

        // After 5000 ms the client is stopped and the flag reset whether or not a fix came, and
        // any callbacks still queued get fail.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                client.stopLocation();
                locating = false;
                synchronized (locationCallbacks) {
                    while (!locationCallbacks.isEmpty()) {
                        locationCallbacks.poll().fail();
                    }
                }
            }
        }, 5000);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            lastLocation = new Location(aMapLocation.getCity(), aMapLocation.getCityCode(),
                    aMapLocation.getLatitude(), aMapLocation.getLongitude());
            lastLocationTimestamp = System.currentTimeMillis();
            // The flag is reset only on success; after an error it stays set until the timer
            // fires, so requests in that time just queue and fail.
            locating = false;

            synchronized (locationCallbacks) {
                while (!locationCallbacks.isEmpty()) {
                    locationCallbacks.poll().success(lastLocation);
                }
            }
        } else {
            synchronized (locationCallbacks) {
                while (!locationCallbacks.isEmpty()) {
                    locationCallbacks.poll().fail();
                }
            }
            log.error("定位失败了:" + aMapLocation.getErrorCode() + ":" + aMapLocation.getErrorInfo());
        }
    }

    public interface ILocation {
        void success(Location location);

        void fail();
    }

    /**
     * Immutable in use: each successful fix builds a new instance, so callers holding an older one
     * keep their values.
     */
    public class Location {
        private String city;
        private String cityCode;
        private double latitude;
        private double longitude;

        public Location(String city, String cityCode, double latitude, double longitude) {
            this.city = city;
            this.cityCode = cityCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCityCode() {
            return cityCode;
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
