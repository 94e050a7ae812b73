package android.support.car;

/**
 * Stand-in for the car support library's CarNotConnectedException: a call needed a connected car.
 */
public class CarNotConnectedException extends Exception {

    public CarNotConnectedException() {
        super("Car not connected");
    }
}
