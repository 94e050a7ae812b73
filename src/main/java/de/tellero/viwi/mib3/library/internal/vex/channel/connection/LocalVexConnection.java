/*
 * Connects to the car's vendor extension service through the car support library and relays data
 * both ways. connect either registers a receiver for the vendor-channel-ready broadcast, whose
 * arrival opens the car connection, or opens it at once. The connection callback then loads the
 * extension manager for the fixed service name and registers this object for data. Incoming data
 * goes to the listener's onVexData and outgoing bytes go through sendData. disconnect undoes the
 * receiver, the manager and the car connection in that order.
 */
package de.tellero.viwi.mib3.library.internal.vex.channel.connection;

import android.content.Context;
import android.content.IntentFilter;
import android.support.car.Car;
import android.support.car.CarConnectionCallback;
import android.support.car.CarNotConnectedException;

import com.google.android.apps.auto.sdk.service.CarVendorExtensionManagerLoader;
import com.google.android.apps.auto.sdk.service.vec.CarVendorExtensionManager;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.vex.VexBroadcastReceiver;
import de.tellero.viwi.mib3.library.internal.vex.channel.VexConnection;
import de.tellero.viwi.mib3.library.internal.vex.channel.VexConnectionListener;

import java.io.IOException;

import lombok.SneakyThrows;

public class LocalVexConnection extends VexConnection implements CarVendorExtensionManager.CarVendorExtensionListener, VexBroadcastReceiver.VexReceiverListener {

    private static final String SERVICE_NAME = "cz.skoda-auto.viwi.android";

    private static final String VENDOR_CHANNEL_READY = "com.google.android.gms.car.VENDOR_CHANNEL_READY";

    /**
     * Most recent car created; each createCarConnection replaces it, so disconnect reaches only
     * the latest one.
     */
    private Car car;
    private final VexBroadcastReceiver vexBroadcastReceiver;
    /**
     * Set only in the connection callback and nulled by clearVendrodExtensionManager; write fails
     * while it is null.
     */
    private CarVendorExtensionManager carVendorExtensionManager;
    private boolean autoStartEnable;


    public LocalVexConnection(Context context, VexConnectionListener vexConnectionListener) {
        super(context, vexConnectionListener);
        L.i("LocalVexConnection Created");
        vexBroadcastReceiver = new VexBroadcastReceiver();
        vexBroadcastReceiver.setVexReceiverListener(this);
    }


    @Override
    public void connect(boolean autoStartEnable) {
        // Remembered so disconnect unregisters the receiver only when connect registered it.
        this.autoStartEnable = autoStartEnable;
        if(autoStartEnable){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VENDOR_CHANNEL_READY);
            context.registerReceiver(vexBroadcastReceiver, intentFilter);
        }else{
            createCarConnection().connect();
        }
    }

    @Override
    public void disconnect() {
        if(autoStartEnable){
            context.unregisterReceiver(vexBroadcastReceiver);
        }
        clearVendrodExtensionManager();
        disconnectFromCar();
    }

    @Override
    @SneakyThrows
    public void write(byte[] bytes) {
        try {
            if (carVendorExtensionManager == null) {
                L.e("Car Vendor Manager is not initialized");
                throw new IOException("Car Vendor Manager is not initialized");
            }
            carVendorExtensionManager.sendData(bytes);
        } catch (CarNotConnectedException e) {
            L.e("Car is not connected");
            throw new IOException("Car is not connected");
        }
    }


    @Override
    public void onVexBroadcastRecieved() {
        L.v("Vex Broadcast Recieved");
        createCarConnection().connect();
    }


    @Override
    public void onData(CarVendorExtensionManager carVendorExtensionManager, byte[] bytes) {
        // Passes each packet unchanged to the listener, which for VexCommunicationChannel queues
        // it for read.
        vexConnectionListener.onVexData(bytes);
    }

    private CarConnectionCallback connectionCallback = new CarConnectionCallback() {
        @Override
        public void onConnected(Car car) {
            try {
                CarVendorExtensionManagerLoader carVendorManagerLoader =
                        (CarVendorExtensionManagerLoader) car.getCarManager("vec_loader");
                carVendorExtensionManager =
                        carVendorManagerLoader.getManager(SERVICE_NAME);
                carVendorExtensionManager.registerListener(LocalVexConnection.this);
            } catch (CarNotConnectedException|IllegalStateException e) {
                clearVendrodExtensionManager();
            }
            if (carVendorExtensionManager != null) {
                vexConnectionListener.onVexConnected();
                L.i("Connected to vex service");
            }
        }

        @Override
        public void onDisconnected(Car car) {
            clearVendrodExtensionManager();
            L.i("Disconnected from vex service");
            // The listener is null after clear, so a teardown started by the channel itself is not
            // reported back to it.
            if(vexConnectionListener != null) {
                vexConnectionListener.onVexDisconnected(new Exception("Car disconnected"));
            }
        }
    };

    private Car createCarConnection(){
        // Each call builds a new Car bound to the same callback; the caller still has to call
        // connect on it.
        car = Car.createCar(context, connectionCallback);
        return car;
    }

    private void disconnectFromCar(){
        if(car != null) {
            car.disconnect();
        }
    }


    private void clearVendrodExtensionManager(){
        if (carVendorExtensionManager != null) {
            // Unregistering before release stops further onData calls to this object; nulling the
            // field makes repeated calls do nothing.
            carVendorExtensionManager.unregisterListener();
            carVendorExtensionManager.release();
            carVendorExtensionManager =  null;
        }
        L.d("VendorExtensionManager cleared");
    }

}
