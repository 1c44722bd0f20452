/*
 * Application subclass that installs MultiDex as soon as the base context is attached, then stores
 * the application context and resources in static fields and initializes AdManager.
 * setAnalyticsEnabled passes the stored context on when disabling analytics, so it relies on
 * onCreate having run first.
 */
package com.priteren.panduaniduladha;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context context;

    private static Resources resources;

    public static Context getContext() {
        return context;
    }

    static void setAnalyticsEnabled(boolean enabled) {
        if (enabled) {
            AnalyticsHelper.enable();
        } else {
            AnalyticsHelper.disable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        context = getApplicationContext();
        AdManager.initialize();
    }
}
