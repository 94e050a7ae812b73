/*
 * Proxy channel over a Bluetooth RFCOMM serial socket. connect() picks the target devices on the
 * caller's thread: either the device passed in, or MIB-capable devices found through the A2DP
 * proxy or the bonded list. It then hands them to a ConnectThread that opens the socket, stores
 * its streams and reports onConnected or onConnectError. write, read and closeCommunicationChannel
 * work on the socket and streams that the thread stored, so they only do real I/O after a
 * successful connect. The chunk size and the choice between secure and insecure SPP come from the
 * client configuration.
 */
package de.tellero.viwi.mib3.library.internal.bluetooth.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;

import de.tellero.viwi.mib3.library.api.ClientConfiguration;
import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.bluetooth.A2dpProxyHolder;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.proxy.channel.ProxyCommunicationChannel;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An implementation of a {@link ProxyCommunicationChannel} which uses Bluetooth Serial Port Profile.
 */
public class BluetoothCommunicationChannel extends ProxyCommunicationChannel {

    /**
     * Same value as BluetoothUtils.UUID_MIB_FEATURE, so the secure socket looks up the service
     * record that supportsMIBFeature matches.
     */
    private static final UUID SPP_SECURE_UUID = UUID.fromString("3728ED40-E416-11E4-80A0-0002A5D5C51B");
    /**
     * Used only when the configuration asks for insecure SPP.
     */
    private static final UUID SPP_UNSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private class ConnectThread extends Thread {

        private final List<BluetoothDevice> bluetoothDevices;

        public ConnectThread(final List<BluetoothDevice> bluetoothDevices) {
            super("BluetoothCommunicationChannel-Connect");
            // Works on its own copy of the list.
            this.bluetoothDevices = new ArrayList<>(bluetoothDevices);
        }

        @Override
        public void run() {
            if (!bluetoothDevices.isEmpty()) {
                // No null check is needed here, because the outer connect() checked the adapter
                // before starting this thread.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // With several devices, one pass is made over all of them; a single device gets
                // four tries. Example: one device that always fails waits 2000, 4000, 6000 and
                // 8000 ms, 20 s in total, before onConnectError, since the wait also follows the
                // last attempt.
                final int maxAttempts = bluetoothDevices.size() > 1 ? 1 : 4; // 4 attempts if exactly one device to connect to
                boolean connected = false;
                for (int i = 1; i <= maxAttempts; i++) {
                    connected = connect();
                    if (connected) {
                        break;
                    }
                    final int sleepTime = 2000 * i;
                    L.i("Connection attempt not successful. Wait %s ms and retry.", sleepTime);
                    // An interrupt only ends the current wait, and the loop goes on with the next
                    // attempt.
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!connected) {
                    L.e("No suitable bluetooth device available.");
                    onConnectError(new IllegalStateException("No suitable bluetooth device available."));
                }
            } else {
                onConnectError(new IllegalArgumentException("No supported bluetooth devices found."));
            }
        }

        /**
         * Tries the devices in list order and stops at the first socket that connects. The streams
         * are stored before onConnected, so the channel can already read and write when it is
         * notified.
         */
        private boolean connect() {
            boolean connected = false;
            for (final BluetoothDevice bluetoothDevice : bluetoothDevices) {
                L.i("Try to connect to bluetooth device %s", bluetoothDevice.getAddress());
                try {
                    if (useInsecureSpp()) {
                        bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UNSECURE_UUID);
                    } else {
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_SECURE_UUID);
                    }

                    bluetoothSocket.connect();
                    L.i("Connection established to bluetooth device %s", bluetoothDevice.getAddress());
                    outputStream = bluetoothSocket.getOutputStream();
                    inputStream = bluetoothSocket.getInputStream();
                    connected = true;
                    onConnected();
                    break;
                } catch (IOException ex) {
                    L.i(ex, "Could not connect to bluetooth device %s", bluetoothDevice.getAddress());
                    // Clears the failed socket and any streams through the shared fields, so the
                    // next device starts from null fields.
                    closeCommunicationChannel();
                }
            }
            return connected;
        }
    }

    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Instantiates a new bluetooth communication channel.
     *
     * @param bluetoothDevice the bluetooth device which we try to establish a channel later.
     */
    public BluetoothCommunicationChannel(final BluetoothDevice bluetoothDevice) {
        // May be null, in which case connect() searches for devices itself.
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    protected void connect() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, or with Bluetooth off, no thread starts and neither onConnected nor
        // onConnectError is called.
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
            final List<BluetoothDevice> bluetoothDevices;
            if (null != bluetoothDevice) {
                L.d("Got remote device '%s' during startup command. Do not try to find connected A2DP devices.", bluetoothDevice.getAddress());
                bluetoothDevices = new ArrayList<>();
                bluetoothDevices.add(bluetoothDevice);
            } else {
                bluetoothDevices = getSupportedBluetoothDevices(bluetoothAdapter);
            }
            // The blocking connect runs off the caller's thread. getSupportedBluetoothDevices
            // above can still sleep up to 1.5 s on the caller's thread.
            new ConnectThread(bluetoothDevices).start();
        } else {
            L.e("Could not start bluetooth communication channel. Bluetooth is not enabled or no bluetooth adapter exists.");
        }
    }

    @Override
    protected void write(final byte[] data) throws IOException {
        // Before a connection or after close, the data is dropped with only a log entry and no
        // exception.
        if (null != outputStream) {
            outputStream.write(data);
        } else {
            L.e("Could not write to bluetooth socket. Output stream is null.");
        }
    }

    @Override
    protected int read(final byte[] data) throws IOException {
        final int len;
        if (null != inputStream) {
            len = inputStream.read(data);
        } else {
            L.e("Could not read from bluetooth socket. Input stream is null.");
            // -1 is the InputStream end-of-stream value.
            len = -1;
        }
        return len;
    }

    @Override
    protected void closeCommunicationChannel() {
        // Closes the streams before the socket and then nulls all three fields, so a later write
        // or read takes the null branch.
        CommonUtils.closeSilently(inputStream);
        CommonUtils.closeSilently(outputStream);
        CommonUtils.closeSilently(bluetoothSocket);
        inputStream = null;
        outputStream = null;
        bluetoothSocket = null;
    }

    @Override
    protected int getMaxDataChunkSize() {
        final ClientConfiguration configuration = ClientLibrary.getInstance().getClientConfiguration();
        ClientConfiguration.BluetoothProxyConfiguration bluetoothProxyConfiguration = configuration.getBluetoothProxyConfiguration();
        int maxDataChunkSize;
        // Accepts a configured size only in the range 1 to 65535. Anything else, or a missing
        // Bluetooth configuration, falls back to 65535. Example: 0 or 70000 gives 65535, while
        // 4096 gives 4096.
        if (bluetoothProxyConfiguration != null && (maxDataChunkSize = bluetoothProxyConfiguration.getMaxDataChunkSize()) > 0 && maxDataChunkSize <= (1 << 16) - 1) {
            return maxDataChunkSize;
        }

        return (1 << 16) - 1;
    }

    @NonNull
    private List<BluetoothDevice> getSupportedBluetoothDevices(final BluetoothAdapter bluetoothAdapter) {
        final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
        boolean noA2dpDeviceAvailable = true;
        int noA2DpDeviceCounter = 0;
        // Polls up to three times, 500 ms apart, because A2dpProxyHolder receives its proxy
        // asynchronously. The loop ends as soon as the proxy exists, even if none of its connected
        // devices qualifies.
        while (noA2DpDeviceCounter < 3 && noA2dpDeviceAvailable) {
            if (A2dpProxyHolder.getInstance().isA2dpProxyAvailable()) {
                for (final BluetoothDevice device : A2dpProxyHolder.getInstance().getA2dpProxy().getConnectedDevices()) {
                    if (BluetoothUtils.supportsMIBFeature(device)) {
                        L.v("Connected A2DP device supporting MIB found: %s", device.getAddress());
                        bluetoothDevices.add(device);
                    }
                }
                L.d("Found %s connected A2DP devices supporting MIB.", bluetoothDevices.size());
                noA2dpDeviceAvailable = false;
            }

            if (noA2dpDeviceAvailable) {
                noA2DpDeviceCounter++;
                L.v("Waiting for 500ms to get A2DP proxy object");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
        }

        // Bonded devices are the fallback both when the proxy never appeared and when no connected
        // A2DP device supports MIB.
        if (bluetoothDevices.isEmpty()) {
            L.d("No connected A2DP devices supporting MIB found.");
            final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (final BluetoothDevice device : pairedDevices) {
                if (BluetoothUtils.supportsMIBFeature(device)) {
                    L.v("Paired device supporting MIB found: %s", device.getAddress());
                    bluetoothDevices.add(device);
                }
            }
        }
        return bluetoothDevices;
    }

    private boolean useInsecureSpp() {
        final ClientConfiguration configuration = ClientLibrary.getInstance().getClientConfiguration();
        ClientConfiguration.BluetoothProxyConfiguration bluetoothProxyConfiguration = configuration.getBluetoothProxyConfiguration();
        // A missing Bluetooth configuration means secure SPP.
        return (bluetoothProxyConfiguration != null) && bluetoothProxyConfiguration.isUseUnsecureSpp();
    }

}
