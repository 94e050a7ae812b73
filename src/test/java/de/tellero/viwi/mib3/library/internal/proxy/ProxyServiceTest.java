/*
 * Robolectric tests of ProxyService, which relays library socket traffic as framed messages over a
 * Bluetooth serial socket. setUp waits for the shared ClientLibrary to be ready and records the
 * proxy's local started and stopped broadcasts. connectCarOverBluetooth delivers ACL_CONNECTED,
 * checks which service that starts, and runs that service by hand. The tests then read frames from
 * the shadow socket's output and answer through its input feeder, or let the proxy stop on a
 * silent link, or start it on the vex channel. tearDown turns Bluetooth use off and destroys the
 * service, because the library instance outlives each test.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.bluetooth.channel.BluetoothUtils;
import de.tellero.viwi.mib3.library.internal.network.UnsecureCommunicationSocket;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's Bluetooth adapter and socket shadows stand in for the car's SPP peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    private Application app;
    /**
     * Set by connectCarOverBluetooth or by the vex test; tearDown skips it while it is still null.
     */
    private ServiceController<ProxyService> service;
    /**
     * Actions of the proxy's broadcasts in arrival order, duplicates kept; awaitNotification only
     * checks whether an action is present.
     */
    private final List<String> notifications = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MyApp initializes the library on its own thread; the ports are set last.
        long deadline = System.currentTimeMillis() + 10000;
        while (!libraryReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        IntentFilter filter = new IntentFilter(ProxyService.NOTIFICATION_SPP_PROXY_STARTED);
        filter.addAction(ProxyService.NOTIFICATION_SPP_PROXY_STOPPED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent.getAction());
            }
        }, filter);
    }

    private boolean libraryReady() {
        try {
            // Ready means the library holds this test's Application and its unsecure remote port
            // is 80, the port the bridge test connects to; an IllegalStateException from these
            // calls counts as not ready.
            return ClientLibrary.getInstance().getApplicationContext() == app
                    && ClientLibrary.getInstance().getClientConfiguration().getUnsecureRemotePort() == 80;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @After
    public void tearDown() {
        // Reset first, since the bridge test turns it on and the library instance is shared
        // between tests.
        ClientLibrary.getInstance().getClientConfiguration().setUseBluetooth(false);
        if (service != null) {
            service.destroy();
        }
    }

    /** Android delivers ACL_CONNECTED; the receiver then starts ProxyService, run here as Android would. */
    private void connectCarOverBluetooth() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The car reports BluetoothUtils.UUID_MIB_FEATURE as its only UUID.
        shadowOf(car).setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothUtils.UUID_MIB_FEATURE)});

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        // Runs the broadcast on the main looper, so the receiver has asked for the service before
        // it is read back.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records started services; buildService then runs create and
        // onStartCommand (flags 0, start id 1) with that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
    }

    private void awaitNotification(String action, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // The main looper is idled each round so local broadcasts get delivered; the sleeps let
        // wall-clock timing in the proxy advance.
        while (!notifications.contains(action) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no " + action + " in " + notifications, notifications.contains(action));
    }

    private ShadowBluetoothSocket carSocket() {
        // Reads the private fields proxyServer, proxyCommunicationChannel and bluetoothSocket by
        // name, so renaming any of them breaks these tests at run time.
        ProxyServer proxyServer = ReflectionHelpers.getField(service.get(), "proxyServer");
        Object channel = ReflectionHelpers.getField(proxyServer, "proxyCommunicationChannel");
        BluetoothSocket socket = ReflectionHelpers.getField(channel, "bluetoothSocket");
        return shadowOf(socket);
    }

    /** Reads the next frame the proxy wrote to the car, skipping heartbeats: {port, type, payload...}. */
    private static int[] nextFrame(DataInputStream fromProxy) throws Exception {
        while (true) {
            // The port is two bytes, low byte first: bytes 0x50 0x00 give 80.
            int port = fromProxy.readUnsignedByte() | fromProxy.readUnsignedByte() << 8;
            int type = fromProxy.readUnsignedByte();
            // Type 3 frames consist of just the 3-byte header, so nothing more is read for them.
            if (type == 3) {
                continue;
            }
            // Type 0 carries a little-endian 2-byte length and then that many bytes; every other
            // type is read as 2 payload bytes. For example, 50 C3 00 09 00 followed by 9 bytes is
            // data for port 50000.
            int length = type == 0 ? (fromProxy.readUnsignedByte() | fromProxy.readUnsignedByte() << 8) : 2;
            // Layout: index 0 is the port, 1 is the type, and the payload starts at 2.
            int[] frame = new int[2 + length];
            frame[0] = port;
            frame[1] = type;
            for (int i = 0; i < length; i++) {
                frame[2 + i] = fromProxy.readUnsignedByte();
            }
            return frame;
        }
    }

    @Test
    public void bluetoothConnectionStartsProxyThatBridgesLibrarySockets() throws Exception {
        connectCarOverBluetooth();
        awaitNotification(ProxyService.NOTIFICATION_SPP_PROXY_STARTED, 10000);

        ShadowBluetoothSocket car = carSocket();
        // Bytes the proxy writes to the car come out of the sink; bytes written to the feeder are
        // what the proxy reads from the car.
        DataInputStream fromProxy = new DataInputStream(car.getOutputStreamSink());
        OutputStream fromCar = car.getInputStreamFeeder();
        // Port 0, type 3: the car's only heartbeat in this test, sent before any client traffic.
        fromCar.write(new byte[]{0, 0, 3});
        // Set before the socket below is created; tearDown sets it back to false.
        ClientLibrary.getInstance().getClientConfiguration().setUseBluetooth(true);
        try (Socket client = new UnsecureCommunicationSocket()) {
            client.connect(new InetSocketAddress("127.0.0.1", 80), 3000);
            // The local port is the id the proxy puts first in every frame for this connection.
            // The CONNECT frame expected next is type 1 with payload 80, 0, that is, port 80 low
            // byte first.
            int clientPort = client.getLocalPort();

            // CONNECT to a loopback target carries only the target port.
            assertArrayEquals(new int[]{clientPort, 1, 80, 0}, nextFrame(fromProxy));

            OutputStream toProxy = client.getOutputStream();
            toProxy.write("GET /auth".getBytes("US-ASCII"));
            toProxy.flush();
            // The 9 request bytes must arrive as one type 0 frame; a write split across frames
            // would fail the text comparison.
            int[] data = nextFrame(fromProxy);
            assertEquals(clientPort, data[0]);
            assertEquals(0, data[1]);
            assertEquals("GET /auth", text(data));

            byte[] reply = "HTTP/1.1 200".getBytes("US-ASCII");
            // Header from the car: client port low byte, then high byte, type 0, then length 12
            // and 0. For port 50000 that is 50 C3 00 0C 00. The high length byte is fixed at 0, so
            // the reply must stay under 256 bytes.
            fromCar.write(new byte[]{(byte) clientPort, (byte) (clientPort >> 8), 0, (byte) reply.length, 0});
            fromCar.write(reply);
            fromCar.flush();
            byte[] received = new byte[reply.length];
            new DataInputStream(client.getInputStream()).readFully(received);
            assertArrayEquals(reply, received);
        }
    }

    /**
     * Turns each payload int, from index 2 on, into one char, which reads correctly only for
     * single-byte text such as ASCII.
     */
    private static String text(int[] frame) {
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < frame.length; i++) {
            sb.append((char) frame[i]);
        }
        return sb.toString();
    }

    @Test
    public void silentCarIsDroppedAfterMissedHeartbeats() throws Exception {
        connectCarOverBluetooth();
        awaitNotification(ProxyService.NOTIFICATION_SPP_PROXY_STARTED, 10000);

        // Eight missed 700 ms checks stop the proxy.
        awaitNotification(ProxyService.NOTIFICATION_SPP_PROXY_STOPPED, 10000);
        // The service object still exists while its ProxyServer reports not started, so the stop
        // came from the proxy itself and not from destroying the service.
        assertTrue(service.get() != null && !ReflectionHelpers.<ProxyServer>getField(service.get(), "proxyServer").isStarted());
    }

    @Test
    public void vexChannelKeepsItsPackageWhitelist() {
        // Started directly with the vex channel type, without any Bluetooth connection or ACL
        // broadcast.
        Intent vex = new Intent(app, ProxyService.class)
                .putExtra(ProxyService.EXTRA_CHANNEL_TYPE, ProxyService.EXTRA_CHANNEL_TYPE_VEX);
        service = Robolectric.buildService(ProxyService.class, vex).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ProxyServer proxyServer = ReflectionHelpers.getField(service.get(), "proxyServer");
        // Even after the main looper idles, the vex proxy stays in STARTING and sends neither a
        // started nor a stopped broadcast.
        assertEquals(ProxyServer.State.STARTING, proxyServer.getState());
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // No receiver on the app may listen for VENDOR_CHANNEL_READY.
            assertTrue(!wrapper.getIntentFilter().hasAction("com.google.android.gms.car.VENDOR_CHANNEL_READY"));
        }
        assertTrue(notifications.isEmpty());
    }
}
