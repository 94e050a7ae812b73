package android.support.car;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.apps.auto.sdk.service.CarVendorExtensionManagerLoader;

/**
 * Stand-in for the car support library's Car (the link to a car through Android Auto, a device
 * that isn't here). connect() reports the car connected on the main looper; the only manager it
 * offers is the vendor extension loader, "vec_loader".
 */
public class Car {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CarConnectionCallback callback;
    private boolean connected;

    private Car(CarConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * The context is ignored here, while the car support library uses it to reach the car service.
     */
    public static Car createCar(Context context, CarConnectionCallback callback) {
        return new Car(callback);
    }

    public void connect() {
        if (connected) {
            throw new IllegalStateException("already connected");
        }
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.onConnected(Car.this);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public Object getCarManager(String serviceName) throws CarNotConnectedException {
        if (!connected) {
            throw new CarNotConnectedException();
        }
        if ("vec_loader".equals(serviceName)) {
            return new CarVendorExtensionManagerLoader();
        }
        return null;
    }
}
