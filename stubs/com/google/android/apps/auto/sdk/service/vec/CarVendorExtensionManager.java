package com.google.android.apps.auto.sdk.service.vec;

import android.support.car.CarNotConnectedException;

/**
 * Stand-in for the Android Auto SDK's CarVendorExtensionManager, the vendor channel to a head unit
 * through Android Auto (a device that isn't here). Nothing is on the other end: data sent is
 * dropped and none arrives. After release() sending fails as with a lost car.
 */
public class CarVendorExtensionManager {

    private final String serviceName;
    private CarVendorExtensionListener listener;
    private boolean released;

    public CarVendorExtensionManager(String serviceName) {
        this.serviceName = serviceName;
    }

    public void sendData(byte[] data) throws CarNotConnectedException {
        if (released) {
            throw new CarNotConnectedException();
        }
    }

    public void registerListener(CarVendorExtensionListener listener) throws CarNotConnectedException {
        if (released) {
            throw new CarNotConnectedException();
        }
        this.listener = listener;
    }

    public void unregisterListener() {
        listener = null;
    }

    public void release() {
        released = true;
        listener = null;
    }

    public interface CarVendorExtensionListener {

        void onData(CarVendorExtensionManager manager, byte[] data);
    }
}
