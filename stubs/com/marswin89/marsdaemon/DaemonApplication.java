package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for MarsDaemon's DaemonApplication, the base class of the app's Application. It calls
 * the subclass's hooks as the library does, but starts no daemon processes: the configurations
 * are only read.
 */
public abstract class DaemonApplication extends Application {

    @Override
    protected final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachBaseContextByDaemon(base);
        getDaemonConfigurations();
    }

    /**
     * Called from attachBaseContext, in place of overriding it.
     */
    public void attachBaseContextByDaemon(Context base) {
    }

    protected abstract DaemonConfigurations getDaemonConfigurations();
}
