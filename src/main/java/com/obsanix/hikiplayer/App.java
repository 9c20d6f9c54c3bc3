/*
 * Passes the running Application to AppContainer.INSTANCE right after the framework's own onCreate
 * runs.
 */
package com.obsanix.hikiplayer;

import android.app.Application;

public final class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppContainer.INSTANCE.initialize(this);
    }
}
