/*
 * Keeps one process-wide BluetoothA2dp proxy. init asks the default adapter for the A2DP profile
 * proxy, and the proxy arrives later through the listener callback. Callers therefore check
 * isA2dpProxyAvailable before getA2dpProxy. Every access to the stored proxy is synchronized on
 * the single instance.
 */
package de.tellero.viwi.mib3.library.internal.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * The A2dpProxyHolder allows to retrieve the {@link BluetoothA2dp} proxy object and is implemented as singleton.
 */
public class A2dpProxyHolder {

    private static final A2dpProxyHolder instance = new A2dpProxyHolder();

    private BluetoothA2dp a2dpProxy;

    public static A2dpProxyHolder getInstance() {
        return instance;
    }

    private A2dpProxyHolder() {
        // singleton
    }

    /**
     * Inits the a2dp proxy object.
     *
     * @param context the context to create the proxy object.
     */
    public synchronized void init(final Context context) {
        // Null when the device has no Bluetooth. In that case no proxy is requested and
        // isA2dpProxyAvailable stays false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w(BluetoothBroadcastReceiver.TAG, "No default adapter for Bluetooth found. Can not detect device to connect to using A2DP.");
            return;
        }
        // create a2dp proxy
        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(final int profile) {
                // nothing
            }

            @Override
            public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
                // The listener may report another profile, and only A2DP proxies are stored.
                if (BluetoothProfile.A2DP == profile) {
                    A2dpProxyHolder.this.setA2dpProxy((BluetoothA2dp) proxy);
                }
            }
        }, BluetoothProfile.A2DP);
    }

    private synchronized void setA2dpProxy(final BluetoothA2dp a2dpProxy) {
        // The first proxy wins. A later callback, for example after a second init call, does not
        // replace it, and a disconnect does not clear it.
        if (null == this.a2dpProxy) {
            this.a2dpProxy = a2dpProxy;
        }
    }

    public synchronized boolean isA2dpProxyAvailable() {
        return null != a2dpProxy;
    }

    public synchronized BluetoothA2dp getA2dpProxy() {
        return this.a2dpProxy;
    }

}
