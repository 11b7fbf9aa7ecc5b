/*
 * Application class that, on process start, sets up logging, leak detection and Bugly upgrade
 * checks, then requests the device location and caches its city. The static getters hand that
 * context and city to other code; each returns null until onCreate assigns it, and the city stays
 * null if the location lookup fails.
 */
package com.renrevex.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.selrerix.helper.HelperUtil;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.renrevex.app.biz.LocationBiz;
import com.renrevex.app.config.S;
import com.renrevex.app.utils.ChannelUtils;

import org.litepal.LitePalApplication;

public class APP extends LitePalApplication {
    private static Context mAppContext;
    private static String currentCity;

    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = getApplicationContext();

        HelperUtil.initialize(this, S.LOG_FILEPATH, true);

        LeakCanary.install(this);

        Beta.autoCheckUpgrade = true;
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // The upgrade check only runs for builds not from the Google Play channel, and any
        // exception it throws is swallowed so startup continues.
        if(!ChannelUtils.fromGooglePlayChannel(this)) {
            try {
                Beta.checkUpgrade(false, false);
            } catch (Exception ignore) {
            }
        }

        LocationBiz.getCurrentLocation(this, new LocationBiz.ILocation() {
            @Override
            public void success(LocationBiz.Location location) {
                currentCity = location.getCity();
            }

            @Override
            public void fail() {}
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static String getCurrentCity() {
        return currentCity;
    }
}
