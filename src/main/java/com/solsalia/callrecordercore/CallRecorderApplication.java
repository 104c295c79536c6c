/*
 * Application entry point that enables multidex and hands app-wide setup to AppInitializer.
 * onCreate creates the initializer, and each later configuration change is applied again through
 * it.
 */
package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.calls.support.AppInitializer;

public class CallRecorderApplication extends MultiDexApplication
{
    AppInitializer appInitializer;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // MultiDex.install has to run in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(CallRecorderApplication.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Depends on onCreate having already created appInitializer.
        appInitializer.applyConfiguration(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        appInitializer = new AppInitializer();
        appInitializer.initialize(this);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }
}
