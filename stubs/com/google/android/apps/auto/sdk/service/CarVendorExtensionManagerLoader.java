package com.google.android.apps.auto.sdk.service;

import com.google.android.apps.auto.sdk.service.vec.CarVendorExtensionManager;

/**
 * Stand-in for the Android Auto SDK's CarVendorExtensionManagerLoader, handed out by the Car
 * stand-in as "vec_loader".
 */
public class CarVendorExtensionManagerLoader {

    public CarVendorExtensionManager getManager(String serviceName) {
        return new CarVendorExtensionManager(serviceName);
    }
}
