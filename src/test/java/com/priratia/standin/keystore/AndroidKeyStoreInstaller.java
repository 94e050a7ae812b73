/*
 * Robolectric plugin hook that installs the keystore provider during application-state setup; it
 * keeps no state and leaves the provider's behaviour to AndroidKeyStoreProvider.install.
 */
package com.priratia.standin.keystore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Installs the AndroidKeyStore provider stand-in, with no keys, each time Robolectric sets up the
 * app's process, before the Application is created: the platform installs its provider in every
 * process before the app's code runs. Found by Robolectric through META-INF/services, so tests and
 * the app's launch get it alike.
 */
public class AndroidKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
    }
}
