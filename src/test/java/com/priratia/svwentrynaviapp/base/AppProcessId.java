/*
 * Sets Robolectric's shadow process id to the real JVM's process id each time Robolectric prepares
 * a test's application state.
 */
package com.priratia.svwentrynaviapp.base;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowProcess;

/**
 * Gives the app's process its id each time Robolectric sets up that process, as Android gives each
 * app's process its own: here the JVM's, the process that runs the app, which stubs/bin/logcat
 * prints on the app's log lines. Found by Robolectric through META-INF/services, so tests and the
 * app's launch get it alike.
 */
public class AppProcessId implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // ProcessHandle gives the pid as a long, and the cast to int is the type
        // ShadowProcess.setPid takes.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
    }
}
