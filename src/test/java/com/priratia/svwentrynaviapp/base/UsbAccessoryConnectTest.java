/*
 * Tests that an attached USB accessory, delivered as USB_ACCESSORY_ATTACHED to
 * UsbAccessaryActivity, gets ViwiService started and ConnectManager connected, and that a detach
 * broadcast takes the connection down again. Each test puts an accessory into the shadowed
 * UsbManager, grants permission or not, and then runs the activity and the service it started by
 * hand through startFromAttachIntent. The ConnectManager singleton is cleared before each test,
 * because its static field outlives a test.
 */
package com.priratia.svwentrynaviapp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's USB manager shadow stands in for the car's accessory.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryConnectTest {

    private Application app;
    private UsbManager usbManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Clearing the static field keeps each test from starting with the ConnectManager instance
        // that an earlier test left behind.
        ReflectionHelpers.setStaticField(ConnectManager.class, "connectManager", null);
    }

    private UsbAccessory attach(String manufacturer, String model) {
        // Only the manufacturer and model vary between tests. Permission is not granted here, so
        // the third test can attach the car's identifiers without it.
        UsbAccessory accessory = new UsbAccessory(manufacturer, model, "head unit", "1", "", "0001");
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        return accessory;
    }

    /** Runs what Android runs on USB_ACCESSORY_ATTACHED: the activity, then the service it starts. */
    private ServiceController<ViwiService> startFromAttachIntent(UsbAccessory accessory) {
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        // create() alone is enough, because the activity is expected to start the service during
        // creation.
        Robolectric.buildActivity(UsbAccessaryActivity.class, attached).create();
        // This pops the intent the activity started. If it started none, started is null and the
        // next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ViwiService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is built from the very
        // intent the activity sent.
        ServiceController<ViwiService> service = Robolectric.buildService(ViwiService.class, started).create();
        // Registers this service's binder, so a bindService call for the ViwiService component
        // resolves to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ViwiService.class), service.get().onBind(started));
        service.startCommand(0, 1);
        // Lets work that the start posted to the main looper run before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void attachedAccessoryConnectsAndDetachDisconnects() {
        UsbAccessory accessory = attach("Android", "Android Open Automotive Protocol");
        shadowOf(usbManager).grantPermission(accessory);

        startFromAttachIntent(accessory);

        assertTrue(ConnectManager.getInstantiation().isConnected());
        assertNotNull(ConnectManager.getInstantiation().getBinder(app));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        // Broadcasts are delivered on the main looper, so it is idled before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ConnectManager.getInstantiation().isConnected());
        assertNull(ConnectManager.getInstantiation().getBinder(app));
    }

    @Test
    public void startedAgainTheServiceKeepsOneReceiverAndDropsItWhenDestroyed() {
        UsbAccessory accessory = attach("Android", "Android Open Automotive Protocol");
        shadowOf(usbManager).grantPermission(accessory);
        ServiceController<ViwiService> service = startFromAttachIntent(accessory);
        // A second start with startId 2 must not register a second detach receiver, so the count
        // stays at 1.
        service.startCommand(0, 2);
        Intent detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(detached).size());
        // Destroying the service must unregister its receiver, leaving none.
        service.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(detached).size());
    }

    @Test
    public void accessoryThatIsNotTheCarOrLacksPermissionIsNotOpened() {
        // A granted accessory whose manufacturer and model are not the car's must not open a
        // connection.
        UsbAccessory other = attach("Acme", "Keyboard");
        shadowOf(usbManager).grantPermission(other);
        startFromAttachIntent(other);
        assertFalse(ConnectManager.getInstantiation().isConnected());

        // This replaces the attached accessory with the car's identifiers, but grantPermission is
        // not called, so the connection must still stay down.
        UsbAccessory car = attach("Android", "Android Open Automotive Protocol");
        startFromAttachIntent(car);
        assertFalse(ConnectManager.getInstantiation().isConnected());
    }
}
