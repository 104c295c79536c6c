package com.solsalia.callrecordercore;

import android.content.Context;
import android.content.res.Configuration;

import prefs.AppInitializer;

/**
 * appInitializer is created in onCreate, and onConfigurationChanged uses it, so configuration
 * handling relies on onCreate having run first.
 */
public class CallRecorderApplication extends l0.b_2
{
    AppInitializer appInitializer;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // Runs right after the base context is attached, before onCreate.
        l0.a_2.l(CallRecorderApplication.this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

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
