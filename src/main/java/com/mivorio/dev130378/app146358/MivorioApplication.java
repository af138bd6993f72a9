package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication
{
    /**
     * Both statics stay null until onCreate runs, so getAppContext returns null before then.
     */
    private static Resources appResources;
    private static Context appContext;

    public static Context getAppContext()
    {
        return appContext;
    }

    //
    // Start of and overrides of Application class methods
    //

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex.install runs right after the base context is attached, before classes from
        // secondary dex files are needed.
        MultiDex.install(this);
    }

    /**
     * Initialization on application creation.
     * This method is called before any Activity, Service, or BroadcastReceiver is created.
     * System or user errors could cause the application to be killed at any point before then.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        appResources = getResources();
        appContext = getApplicationContext();
        // This runs after appContext is set, so getAppContext is usable from here on.
        AdManager.init();
    }
}
