package android.support.car;

/**
 * Stand-in for the car support library's CarConnectionCallback.
 */
public abstract class CarConnectionCallback {

    public abstract void onConnected(Car car);

    public abstract void onDisconnected(Car car);
}
