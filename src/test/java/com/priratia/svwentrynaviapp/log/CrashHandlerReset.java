/*
 * A Robolectric lifecycle plugin that runs before each test's application is set up. If the
 * default handler is CrashHandler, it removes that handler.
 */
package com.priratia.svwentrynaviapp.log;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each run of the app in a test may install CrashHandler, which ends the process on an uncaught
 * exception; in the shared test JVM it stays installed after that run. Before the next app is set
 * up, the JVM's own handling comes back, so no later test can be ended by it.
 */
public class CrashHandlerReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Matching on the class name finds a CrashHandler whichever class loader loaded it;
        // comparing Class objects across loaders would not. Any other handler is left in place.
        if (handler != null && handler.getClass().getName().equals(CrashHandler.class.getName())) {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
