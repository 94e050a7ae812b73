/*
 * Bridges a proxy channel to a vendor extension link. connect creates a LocalVexConnection when
 * the local package check passes, outgoing bytes go straight to it, and incoming packets arrive
 * through the listener callbacks and are queued for a blocking read. The connection reports back
 * through onVexConnected, onVexDisconnected and onVexData, which update the shared state and wake
 * any waiting reader. read and write fail with IOException until onVexConnected has set the state
 * to connected. The start type taken from the launching intent decides whether the connection
 * waits for a readiness broadcast or connects at once.
 */
package de.tellero.viwi.mib3.library.internal.vex.channel;

import android.content.Context;
import android.content.Intent;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.proxy.channel.ProxyCommunicationChannel;
import de.tellero.viwi.mib3.library.internal.vex.VexPackageUtils;
import de.tellero.viwi.mib3.library.internal.vex.channel.connection.LocalVexConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VexCommunicationChannel extends ProxyCommunicationChannel implements VexConnectionListener {

    /**
     * Packets delivered by onVexData and consumed oldest first by read; every access happens under
     * this object's monitor.
     */
    private final List<byte[]> dataQueue = new ArrayList<>();

    /**
     * read rejects caller buffers shorter than this, and getMaxDataChunkSize reports it as the
     * chunk limit.
     */
    private static final int MAX_BLOCK_SIZE = 2048;
    private static final int READ_TIMEOUT = 10000;

    public static final String EXTRA_VEX_START_TYPE = "de.tellero.viwi.mib3.library.internal.proxy.vex.start";
    public static final int EXTRA_VEX_START_TYPE_AUTO = 0;
    public static final int EXTRA_VEX_START_TYPE_FORCE = 1;
    /**
     * Stays AUTO when no intent is given or the extra is absent.
     */
    private int startType = EXTRA_VEX_START_TYPE_AUTO;

    private enum VexState {
        VEX_CONNECTED, VEX_DISCONNECTED
    };

    /**
     * Starts disconnected; only onVexConnected sets it to connected, and onVexDisconnected sets it
     * back.
     */
    private VexState vexState = VexState.VEX_DISCONNECTED;

    private final Context context;

    private VexConnection vexConnection;

    public VexCommunicationChannel(Context context, Intent intent) {
        this.context = context;
        initStartType(intent);

    }

    @Override
    protected void connect() {
        // Only a valid local package leads to a new connection being created here.
        if(VexPackageUtils.isLocalPackageValid(context)) {
            L.d("Creating local vex connection");
            vexConnection = new LocalVexConnection(context, this);
        }else{
            L.i("Remote service is not implemented");
        }
        //Connect only if a VexConnection exists
        if(vexConnection != null){
            // AUTO makes the connection wait for a readiness broadcast; any other start type
            // value, not only FORCE, connects immediately.
            if(startType == EXTRA_VEX_START_TYPE_AUTO){
                vexConnection.connect(true);
            }else{
                vexConnection.connect(false);
            }
        }
    }

    @Override
    protected void write(byte[] bytes) throws IOException {
        // Writes made before onVexConnected or after a disconnect fail here instead of reaching
        // the connection.
        if(vexState == VexState.VEX_DISCONNECTED){
            throw new IOException("Vex channel is closed");
        }
        if(vexConnection == null){
            throw new IOException("VexConnection is not initialized");
        }
        L.d("Data from proxy to vex size: %d", bytes.length);
        vexConnection.write(bytes);
    }

    @Override
    protected int read(byte[] bytes) throws IOException {
        if(vexState == VexState.VEX_DISCONNECTED){
            throw new IOException("Vex channel is closed");
        }

        byte[] readData;
        try {
            // The queue is checked and read under the monitor that onVexData adds and notifies
            // under, so a packet that arrives before the wait is not missed.
            synchronized (this) {
                // A single wait covers both wake-ups: onVexData after adding a packet and
                // onVexDisconnected after changing the state.
                if (dataQueue.isEmpty()) {
                    wait();
                }

                // Still empty after waking means no packet arrived, and the current state chooses
                // which error message is reported.
                if (dataQueue.isEmpty()) {
                    if (vexState == VexState.VEX_CONNECTED) {
                        throw new IOException("Timeout reached");
                    } else {
                        throw new IOException("Vex disconnected");
                    }
                }
                // Takes the oldest packet so arrival order is kept.
                readData = dataQueue.get(0);
                dataQueue.remove(0);
            }
        } catch (InterruptedException e) {
            throw new IOException("Reading from que interrupted");
        }
        // Callers must pass at least 2048 bytes; a shorter buffer fails here after the packet has
        // already been removed from the queue.
        if (bytes.length < MAX_BLOCK_SIZE) {
            throw new IOException(String.format("Incoming buffer size is smaller %d then internal buffer %d", bytes.length, MAX_BLOCK_SIZE));
        }
        L.d("Data from vex for proxy size: %d", readData.length);
        int copyLenght = 0;
        if (readData != null) {
            // Example: a 300-byte packet read into a 2048-byte buffer copies 300 bytes and returns
            // 300.
            if (bytes.length >= readData.length) {
                System.arraycopy(readData, 0, bytes, 0, readData.length);
            }
            copyLenght = readData.length;
        }
        return copyLenght;
    }

    @Override
    protected int getMaxDataChunkSize() {
        return MAX_BLOCK_SIZE;
    }

    @Override
    protected void closeCommunicationChannel() {
        // Clearing the listener first means a car disconnect callback raised by this teardown
        // finds no listener and does not reach this channel; dropping the reference makes the next
        // connect build a fresh connection.
        if(vexConnection != null){
            vexConnection.clear();
            vexConnection.disconnect();
            vexConnection = null;
        }
    }

    @Override
    public void onVexData(byte[] vexData) {
        L.d("Data from vex recieved size: %d", vexData.length);
        synchronized (this) {
            dataQueue.add(vexData);
            notify();
            L.d("Data from vex recieved que notifyed");
        }
    }

    @Override
    public void onVexConnected() {
        vexState = VexState.VEX_CONNECTED;
        onConnected();
    }

    @Override
    public void onVexDisconnected(Exception e) {
        // A disconnect while never connected is reported as a connection error; after a connected
        // session only the state changes.
        if(vexState == VexState.VEX_DISCONNECTED){
            onConnectError(e);
        }
        vexState = VexState.VEX_DISCONNECTED;
        // Wakes a reader blocked in read so it sees the empty queue and fails with the
        // disconnected message.
        synchronized (this) {
            notify();
        }
    }

    private void initStartType(Intent intent){
        // A null intent leaves the AUTO default in place.
        if(intent != null){
            startType = intent.getIntExtra(EXTRA_VEX_START_TYPE, EXTRA_VEX_START_TYPE_AUTO);
            if(startType == EXTRA_VEX_START_TYPE_AUTO){
                L.i("Vex connection type: Auto");
            }else{
                L.i("Vex connection type: Force");
            }
        }
    }
}
