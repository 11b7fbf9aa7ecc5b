// Stand-in for LitePal's LitePalApplication (the LitePal library is not served): an Application
// that keeps its context so DataSupport can open the database.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * The application context that DataSupport opens its database with.
     */
    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication is not created yet");
        }
        return sContext;
    }
}
