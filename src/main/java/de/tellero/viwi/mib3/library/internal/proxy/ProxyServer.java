/*
 * Bridges local TCP clients to a remote proxy over a ProxyCommunicationChannel. startServer
 * connects the channel, and once the channel calls back as connected, a selector and a loopback
 * server socket are created and a single main-loop thread accepts clients, reads their data and
 * writes queued data back. Each client is keyed by its remote port: its first bytes are parsed as
 * a connect header and forwarded as a connect message, and later bytes go out as data messages.
 * Data and close requests arriving from the channel are queued as commands that the main loop runs
 * between selects, while two timers send heartbeats after idle periods and stop the server when
 * incoming heartbeats stay away too long.
 */
package de.tellero.viwi.mib3.library.internal.proxy;

import android.util.SparseArray;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.proxy.channel.ProxyCommunicationChannel;
import de.tellero.viwi.mib3.library.internal.proxy.channel.ProxyCommunicationChannelListener;
import de.tellero.viwi.mib3.library.internal.proxy.channel.ProxyCommunicationChannelStateException;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

public class ProxyServer implements ProxyCommunicationChannelListener {

    private final ProxyServerListener proxyServerListener;

    /**
     * Assigned on each startServer call before the state check, then used by the loop thread and
     * the timers to send connect, data, close and heartbeat messages.
     */
    private ProxyCommunicationChannel proxyCommunicationChannel;

    // client port -> connect header reader, for connections whose setup is not finished yet
    private final SparseArray<ProxyConnectHeaderReader> clientSocketSetupChannels = new SparseArray<ProxyConnectHeaderReader>(25);

    // client port -> socket channel, for connections whose setup is finished
    private final SparseArray<SocketChannel> clientSocketChannels = new SparseArray<SocketChannel>(25);

    /**
     * Created anew on each channel connect; channel callbacks and the heartbeat timer hand work to
     * it through addCommand rather than touching the selector themselves.
     */
    private ProxyServerMainLoop serverMainLoop;

    /**
     * Opened on channel connect; the server socket and every accepted client are registered with
     * it, and the main loop closes it when that loop ends.
     */
    private Selector selector;

    private ServerSocketChannel serverSocketChannel;

    /**
     * One 65535-byte buffer reused for every client read; reads into it happen only in
     * handleReadDataFromViwiClient on the loop thread, and its contents are forwarded before the
     * next read clears it.
     */
    private ByteBuffer readBuffer;

    private State state = State.STOPPED;

    /**
     * The sending timer fires once per arming and the verification timer fires repeatedly; both
     * are replaced on every reset because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer heartbeatSendingTimer;
    private Timer heartbeatVerificationTimer;

    /**
     * Counts consecutive verification periods without incoming data or heartbeat; volatile because
     * the timer thread increments it while channel callbacks set it back to zero.
     */
    private volatile int heartbeatTimeoutCounter;

    private ProxyServerConfig proxyServerConfig;

    /**
     * Guards state and the start and stop sequences; it is re-entered by the same thread, as
     * changeState does when called from inside startServer and stopServer.
     */
    private final Object stateLock = new Object();

    public ProxyServer(final ProxyServerListener proxyServerListener) {
        if (proxyServerListener == null) {
            throw new IllegalArgumentException("ProxyServerListener must not be null");
        }

        this.proxyServerListener = proxyServerListener;
    }

    /**
     * Returns with only a log line when either argument is null, and throws
     * ProxyServerStateException unless the server is STOPPED. STARTED is not reached here but in
     * onProxyCommunicationChannelConnected, once the channel calls back; a failed connect is
     * reported to the listener rather than thrown.
     */
    public void startServer(final ProxyServerConfig proxyServerConfig, final ProxyCommunicationChannel communicationChannel) throws ProxyServerStateException {

        if (communicationChannel == null) {
            L.e("Could not start proxy server. Please provide ProxyCommunicationChannel instance.");
            return;
        }

        if (proxyServerConfig == null) {
            L.e("Could not start proxy server. Please provide ProxyServerConfig instance.");
            return;
        }

        L.d("Start proxy server with channel type %s", communicationChannel.getClass().getSimpleName());

        this.proxyCommunicationChannel = communicationChannel;

        synchronized (stateLock) {
            if (!isStopped()) {
                L.w("Could not start proxy server. Wrong state %s.", state);
                throw new ProxyServerStateException(state, State.STOPPED);
            }

            this.proxyServerConfig = proxyServerConfig;

            changeState(State.STARTING);

            try {
                this.proxyCommunicationChannel.connect(ProxyServer.this);
            } catch (ProxyCommunicationChannelStateException e) {
                L.e(e, "Could not connect bluetooth connection.");
                proxyServerListener.onProxyServerError("Could not open bluetooth connection.", e);
            }
        }
    }

    /**
     * Cancels both heartbeat timers first, then returns early if a stop is under way or done, so
     * every error path can call it again. It asks the main loop to stop, closes the server socket,
     * forgets the established client channels and closes the communication channel; the client
     * sockets themselves are closed by the loop thread as it exits.
     */
    public void stopServer() {

        if (heartbeatSendingTimer != null) {
            heartbeatSendingTimer.cancel();
            heartbeatSendingTimer = null;
        }

        if (heartbeatVerificationTimer != null) {
            heartbeatVerificationTimer.cancel();
            heartbeatVerificationTimer = null;
        }

        synchronized (stateLock) {
            if (State.STOPPING == state || State.STOPPED == state) {
                return;
            }

            changeState(State.STOPPING);

            L.d("Stopping Proxy");

            // doStop only sets a flag and wakes the selector, leaving the closing to the loop
            // thread; the isMarkedAsStop check skips the call when the loop already flagged itself
            // after an IOException.
            if (serverMainLoop != null && !serverMainLoop.isMarkedAsStop()) {
                serverMainLoop.doStop();
            }

            // try to close all channels
            CommonUtils.closeSilently(serverSocketChannel);

            clientSocketChannels.clear();

            try {
                proxyCommunicationChannel.close();
            } catch (ProxyCommunicationChannelStateException e) {
                L.w(e, "Could not close bluetooth connection.");
            }

            changeState(State.STOPPED);
        }
    }

    public boolean isStarted() {
        synchronized (stateLock) {
            return State.STARTED == state;
        }
    }

    public boolean isStopped() {
        synchronized (stateLock) {
            return State.STOPPED == state;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Swaps the state under stateLock and then reports the previous and the current state to the
     * listener.
     */
    private void changeState(State newState) {
        State oldState;
        synchronized (stateLock) {
            oldState = state;
            this.state = newState;
        }

        proxyServerListener.onProxyServerStateChanged(oldState, state);
    }

    /**
     * Allocates the read buffer, opens the selector, binds the loopback server socket, starts the
     * loop thread and arms both heartbeat timers. STARTED is set only after all of these succeed;
     * an IOException instead stops the server and reports the error.
     */
    @Override
    public void onProxyCommunicationChannelConnected() {
        boolean create = false;

        synchronized (stateLock) {
            try {
                readBuffer = ByteBuffer.allocate(65535);

                // The selector has to exist before createServerSocketChannel, which registers the
                // server channel with it.
                selector = Selector.open();

                L.d("Create proxy server socket channel well known port 8498.");
                serverSocketChannel = createServerSocketChannel(8498);

                L.d("Start proxy server main loop thread.");
                serverMainLoop = new ProxyServerMainLoop();
                serverMainLoop.start();

                if (heartbeatSendingTimer != null) {
                    L.w("Old heartbeat sending timer exists");
                    heartbeatSendingTimer.cancel();
                }

                // Fresh timers must exist here because both reset methods return with a warning
                // when their timer is null.
                heartbeatSendingTimer = new Timer();
                heartbeatVerificationTimer = new Timer();

                resetHeartbeatSending();
                resetHeartbeatVerification();

                create = true;

            } catch (IOException e) {
                L.e(e, "Could not create proxy server sockets, stop proxy server.");
                stopServer();
                proxyServerListener.onProxyServerError("Could not create proxy server sockets, stop proxy server.", e);
            }
        }

        if (create) {
            changeState(State.STARTED);
        }
    }

    /**
     * Arms a one-shot heartbeat after heartbeatDelay, cancelling any pending one. It is called
     * again after each sent heartbeat and after each forward of client data, so a heartbeat only
     * goes out once the link has been idle for the delay; with the default 500 ms, client traffic
     * every 300 ms keeps pushing the heartbeat back.
     */
    private void resetHeartbeatSending() {
        if (proxyServerConfig.isHeartbeatSendingEnabled()) {
            if (heartbeatSendingTimer == null) {
                L.w("Could not reset heartbeat sending. Timer object is null");
                return;
            }

            heartbeatSendingTimer.cancel();

            heartbeatSendingTimer = new Timer();
            heartbeatSendingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    serverMainLoop.addCommand(ProxyServerCommand.sendHeartbeatCommand());
                }
            }, proxyServerConfig.getHeartbeatDelay());
        }
    }

    /**
     * Restarts a periodic check and zeroes the timeout counter; it runs whenever the channel
     * delivers data or a heartbeat. Each period without such a call counts one timeout, and
     * reaching the maximum stops the server: with the defaults of 700 ms and 8, the eighth silent
     * period ends about 5600 ms after the last received message, when stopServer runs and a
     * ProxyServerTimeoutException goes to the listener.
     */
    private void resetHeartbeatVerification() {
        if (proxyServerConfig.isHeartbeatVerificationEnabled()) {
            if (heartbeatVerificationTimer == null) {
                L.w("Could not reset heartbeat verification. Timer object is null");
                return;
            }

            heartbeatTimeoutCounter = 0;

            heartbeatVerificationTimer.cancel();

            heartbeatVerificationTimer = new Timer();
            heartbeatVerificationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final String msg = "No heartbeat message received from server within " + proxyServerConfig.getHeartbeatTimeout() + " milliseconds.";
                    L.w(msg);

                    heartbeatTimeoutCounter++;

                    if (heartbeatTimeoutCounter >= proxyServerConfig.getHeartbeatMaxTimeoutCounter()) {
                        L.e("Max heartbeat timeouts of %s reached. Closing proxy server.", proxyServerConfig.getHeartbeatMaxTimeoutCounter());
                        stopServer();
                        proxyServerListener.onProxyServerError(msg + " Closing proxy server.", new ProxyServerTimeoutException(msg));
                    }
                }
            }, proxyServerConfig.getHeartbeatTimeout(), proxyServerConfig.getHeartbeatTimeout());
        }
    }

    @Override
    public void onProxyCommunicationChannelDisconnected() {
        L.i("SPP connection closed, stop proxy server.");
        stopServer();
    }

    @Override
    public void onProxyCommunicationChannelError(String errorMsg, Exception e) {
        L.e(e, "SPP Error: %s", errorMsg);
        stopServer();
        proxyServerListener.onProxyServerError(errorMsg, e);
    }

    /**
     * Runs on the channel's thread, so the write is queued for the main loop instead of touching
     * the selector here; any received data also counts as a sign of life for heartbeat
     * verification.
     */
    @Override
    public void onProxyDataReceived(int target, byte[] data) {
        serverMainLoop.addCommand(ProxyServerCommand.writeDataCommand(target, data));
        resetHeartbeatVerification();
    }

    /**
     * Queued like data so the client is closed on the loop thread that owns the selector.
     */
    @Override
    public void onProxyConnectionClose(int target) {
        serverMainLoop.addCommand(ProxyServerCommand.closeConnectionCommand(target));
    }

    @Override
    public void onProxyHeartbeat() {
        resetHeartbeatVerification();
    }

    /**
     * Accepts a client, makes it non-blocking, registers it for reads with an empty write queue
     * attached to its key, and files it under its remote port as a connection still in setup.
     */
    private void handleNewViwiClientConnection(SelectionKey key) {

        final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        SocketChannel socketChannel = null;

        try {
            socketChannel = serverSocketChannel.accept();
            socketChannel.configureBlocking(false);
            final SelectionKey connectionSelectKey = socketChannel.register(selector, SelectionKey.OP_READ);
            connectionSelectKey.attach(new ArrayDeque<ByteBuffer>()); // queue of data to be written to the client
        } catch (IOException e) {
            L.e(e, "Could not accept new client connection.");
        }

        if (socketChannel != null) {
            try {
                final int socketPort = socketChannel.socket().getPort();

                L.d("Connection from client with port %s", socketPort);

                // Nothing reaches the remote proxy yet; it only hears of this client once the
                // connect header has been read completely.
                clientSocketSetupChannels.put(socketPort, new ProxyConnectHeaderReader(socketChannel)); // the connect header has to be read before the connection is forwarded

            } catch (Exception e) { // catch all
                L.e(e, "Could not send connect proxy message, stop proxy server.");
                stopServer();
                proxyServerListener.onProxyServerError("Could not send connect proxy message, stop proxy server.", e);
            }
        }
    }

    /**
     * Reads what is available into the shared buffer and routes it by the client's remote port: a
     * client in setup feeds its header reader, and an established client has its bytes sent as a
     * data message. A read of -1 or an IOException closes the client and tells the remote proxy,
     * while a channel send failure stops the whole server.
     */
    private void handleReadDataFromViwiClient(SelectionKey key) {

        final SocketChannel clientSocketChannel = (SocketChannel) key.channel();

        final int port = clientSocketChannel.socket().getPort();

        try {

            readBuffer.clear();
            final int readBytes = clientSocketChannel.read(readBuffer);

            if (readBytes != -1) {

                // check if this client socket channel is initialized ...
                final ProxyConnectHeaderReader connectHeaderReader = clientSocketSetupChannels.get(port);

                if (connectHeaderReader != null) { // no, this is first client connection with initial proxy connect, finish the connection setup

                    // Flip so the reader sees exactly bytes 0 up to readBytes.
                    readBuffer.flip();

                    connectHeaderReader.handleRead(readBuffer);

                    if (connectHeaderReader.isConnectHeaderCompletelyRead()) {

                        final ProxyConnectHeader connectHeader = connectHeaderReader.getConnectHeader();

                        // The connect message must precede any data for this port, so it is sent
                        // before the leftover bytes below.
                        proxyCommunicationChannel.sendConnectMessage(port, connectHeader); // forward the proxy connect to the remote proxy

                        finishClientConnectionSetup(connectHeaderReader);

                        // maybe the initial connect proxy package and further valid data was all in one read ...
                        final int destPos = readBuffer.position();
                        // The header reader has moved position past the bytes it consumed; for
                        // example, a 30-byte read whose header takes 12 bytes leaves position 12
                        // and limit 30, so bytes 12 to 30 go out as an 18-byte data message.
                        if (destPos < readBuffer.limit()) {
                            final byte[] destByte = readBuffer.array();
                            proxyCommunicationChannel.sendDataMessage(port, ArrayUtils.subarray(destByte, destPos, readBytes), readBytes - destPos);
                        }
                    }
                } else {

                    // No flip is needed because the buffer was cleared before the read, so the
                    // bytes lie at 0 to readBytes.
                    proxyCommunicationChannel.sendDataMessage(port, readBuffer.array(), readBytes); // forward data to the remote proxy, starting at position zero in the byte array

                    // Outgoing client traffic keeps the link busy, so the next heartbeat is
                    // postponed.
                    resetHeartbeatSending();
                }

            } else {
                L.w("Read from socket returned [-1]. stop socket channel for client with port %s", port);
                closeClientSocketChannel(clientSocketChannel, true);
                key.cancel();
            }

        } catch (IOException e) {
            L.e(e, "Error reading data from client with port %s - stop socket channel to this client.", port);
            closeClientSocketChannel(clientSocketChannel, true);
            // cancel, so that further selector loop runs will not select this key as readable
            key.cancel();
        } catch (ProxyCommunicationChannelStateException e) {
            L.e(e, "Could not send data over bluetooth connection, stop proxy server.");
            stopServer();
            proxyServerListener.onProxyServerError("Could not send data over bluetooth connection, stop proxy server.", e);
        }

    }

    /**
     * Moves the client from the setup map to the established map under the same port, after which
     * its reads are forwarded as data and performForwardDataCommand can find it.
     */
    private void finishClientConnectionSetup(ProxyConnectHeaderReader connectHeaderReader) {
        final SocketChannel clientSocketChannel = connectHeaderReader.getSocketChannel();

        final int port = clientSocketChannel.socket().getPort();

        clientSocketSetupChannels.remove(port);

        clientSocketChannels.put(port, clientSocketChannel);
    }

    /**
     * Writes at most one queued buffer per call, as far as the socket accepts, so a slow client
     * cannot hold up the loop. Drained buffers are dropped before and after the write, and once
     * the queue is empty the key returns to read interest only.
     */
    private void handleWriteDataToViwiClient(SelectionKey key) {

        final SocketChannel clientSocketChannel = (SocketChannel) key.channel();

        final int port = clientSocketChannel.socket().getPort();

        final ArrayDeque<ByteBuffer> clientWriteQueue = (ArrayDeque<ByteBuffer>) key.attachment();

        if (!clientWriteQueue.isEmpty()) {

            // to not block the server main loop, only write ONE byte buffer on this socket channel

            ByteBuffer destBuffer = clientWriteQueue.getFirst();

            // first get rid of all 'no remaining' byte buffer ...
            while (destBuffer != null && !destBuffer.hasRemaining()) {
                clientWriteQueue.removeFirst();
                if (!clientWriteQueue.isEmpty()) {
                    destBuffer = clientWriteQueue.getFirst();
                } else {
                    destBuffer = null;
                }
            }

            if (destBuffer != null) {

                try {
                    clientSocketChannel.write(destBuffer);
                } catch (IOException e) {
                    L.e(e, "Error writing data to client with port %s - stop socket channel to this client.", port);
                    closeClientSocketChannel(clientSocketChannel, true);
                    // cancel, so that further selector loop runs will not select this key as writable
                    key.cancel();
                }

                // remove byte buffer from queue when it has no remaining bytes
                if (!destBuffer.hasRemaining()) {
                    clientWriteQueue.removeFirst();
                }
            }
        }

        // when write queue is empty, remove write op flag from interest set
        if (clientWriteQueue.isEmpty()) {
            // This also re-enables reads, since performForwardDataCommand sets write interest
            // alone.
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Wraps the bytes without copying and appends them to the client's write queue, then switches
     * the key to write interest; the write itself happens in handleWriteDataToViwiClient on a
     * later select. Data for a port without an established client is logged and dropped.
     */
    private void performForwardDataCommand(int targetPort, byte[] data) {

        final SocketChannel destClientSocketChannel = clientSocketChannels.get(targetPort);

        if (destClientSocketChannel != null) {

            final SelectionKey selectionKey = destClientSocketChannel.keyFor(selector);

            final ArrayDeque<ByteBuffer> clientWriteQueue = (ArrayDeque<ByteBuffer>) selectionKey.attachment();

            clientWriteQueue.add(ByteBuffer.wrap(data));

            // set write interest flag
            selectionKey.interestOps(SelectionKey.OP_WRITE);

        } else {
            L.e("Could not forward data to client with port %s - no client socket channel", targetPort);
        }
    }

    /**
     * Handles a close requested by the remote side: the key is cancelled and the client closed
     * with forwardClose false, so no close message is echoed back.
     */
    private void performCloseClientSocketCommand(int targetPort) {

        L.d("Socket close triggered from remote for client socket: " + targetPort);

        final SocketChannel clientSocketChannel = clientSocketChannels.get(targetPort);

        if (clientSocketChannel != null) {

            final SelectionKey selectionKey = clientSocketChannel.keyFor(selector);

            if (selectionKey != null && selectionKey.isValid()) {
                selectionKey.cancel();
                selector.wakeup();
            }

            closeClientSocketChannel(clientSocketChannel, false);

        } else {
            L.w("Could not close connection to client with port %s - no client socket channel", targetPort);
        }
    }

    /**
     * Runs on the loop thread; a successful send re-arms the one-shot sending timer, which is what
     * keeps heartbeats repeating, while either send failure reports the error and stops the
     * server.
     */
    private void performHeartbeatCommand() {
        try {
            proxyCommunicationChannel.sendHeartbeatMessage();
            resetHeartbeatSending();
        } catch (ProxyCommunicationChannelStateException e) {
            L.e(e, "Could not send heartbeat due illegal connection state.");
            proxyServerListener.onProxyServerError("Heartbeat failed.", e);
            stopServer();
        } catch (IOException e) {
            L.e(e, "Could not send heartbeat caused by bt socket write error.");
            proxyServerListener.onProxyServerError("Heartbeat failed.", e);
            stopServer();
        }
    }

    /**
     * Closes one client and drops it from the established map; forwardClose is true when the close
     * starts locally, on end of stream or an I/O error, so the remote proxy learns of it.
     */
    private void closeClientSocketChannel(SocketChannel clientSocketChannel, boolean forwardClose) {

        final int port = clientSocketChannel.socket().getPort();

        L.d("Close socket channel to client with port %s", port);

        try {
            clientSocketChannel.close(); // closing the channel also cancels its selection key
        } catch (IOException e) {
            L.w(e, "Could not close socket channel to client with port %s", port);
        }

        if (forwardClose) {
            L.d("Send close message to remote proxy server.");
            try {
                proxyCommunicationChannel.sendCloseMessage(port);
            } catch (Exception e) {
                L.e(e, "Could not send close message over spp connection. Stop proxy server.");
                proxyServerListener.onProxyServerError("Could not send close message over spp connection. Stop proxy server.", e);
                stopServer();
            }
        }

        clientSocketChannels.remove(port);
    }

    /**
     * Binds a non-blocking server socket to the loopback address only, so only local clients can
     * connect, and registers it for accept events; selector must already be open.
     */
    private ServerSocketChannel createServerSocketChannel(int port) throws IOException {

        final ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

        return serverSocketChannel;
    }

    /**
     * The thread that owns the selector: each pass waits in select, runs queued commands, then
     * serves ready keys, until doStop or an IOException ends it.
     */
    private class ProxyServerMainLoop extends Thread {

        private volatile boolean markAsStopped;

        /**
         * Filled from other threads through addCommand and drained by the loop, both under this
         * deque's monitor.
         */
        private final Deque<ProxyServerCommand> serverCommands = new ArrayDeque<ProxyServerCommand>();

        private ProxyServerMainLoop() {
            super("SPPProxyServer-MainLoop");
        }

        /**
         * Wakes the selector so a loop blocked in select runs the command promptly instead of
         * waiting for network activity.
         */
        void addCommand(ProxyServerCommand command) {
            synchronized (serverCommands) {
                serverCommands.add(command);

                if (selector != null) {
                    selector.wakeup();
                }
            }
        }

        boolean isMarkedAsStop() {
            return markAsStopped;
        }

        /**
         * Clears the stop flag before the thread begins so its loop can run.
         */
        @Override
        public synchronized void start() {
            markAsStopped = false;
            super.start();
        }

        void doStop() {
            markAsStopped = true;
            if (selector != null) {
                selector.wakeup();
            }
        }

        @Override
        public void run() {
            while (!markAsStopped) {
                try {
                    int keyCount = 0;
                    try {
                        // Blocks until a key is ready or wakeup is called by addCommand, doStop or
                        // a close command.
                        keyCount = selector.select();
                    } catch(CancelledKeyException e) {
                        // ignored, the selected keys are checked for validity below
                    }

                    // Checked right after select so a doStop wakeup ends the loop before any
                    // command or key is handled.
                    if (markAsStopped) {
                        L.d("We are marked to stop. Closing channels.");
                        Set<SelectionKey> keys = selector.keys();
                        for (SelectionKey sk1 : keys) {
                            sk1.channel().close();
                        }
                        break; // finish main loop, to stop working ...
                    }

                    // Commands run before the selected keys in each pass, in the order they were
                    // added, and the whole deque is cleared afterwards; addCommand callers wait on
                    // the lock meanwhile.
                    synchronized (serverCommands) {
                        if (serverCommands.size() > 0) {

                            for (ProxyServerCommand command : serverCommands) {
                                switch (command.getCommandType()) {
                                    case CLOSE_CONNECTION:
                                        performCloseClientSocketCommand(command.getClientSocketPort());
                                        break;

                                    case FORWARD_DATA:
                                        performForwardDataCommand(command.getClientSocketPort(), command.getData());
                                        break;

                                    case SEND_HEARTBEAT:
                                        performHeartbeatCommand();
                                        break;
                                }
                            }

                            serverCommands.clear();
                        }
                    }

                    if (keyCount > 0) {
                        for (final Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                            final SelectionKey selKey = it.next();
                            // Removed by hand because the selector never clears its selected set
                            // and would report the key again.
                            it.remove();

                            // A key may have been cancelled by an earlier command or handler in
                            // this same pass.
                            if (!selKey.isValid()) { // skip cancelled keys
                                continue;
                            }

                            // One readiness kind is served per key per pass; client keys are only
                            // ever set to read or to write alone, never both.
                            if (selKey.isAcceptable()) {
                                handleNewViwiClientConnection(selKey);
                            } else if (selKey.isReadable()) {
                                handleReadDataFromViwiClient(selKey);
                            } else if (selKey.isWritable()) {
                                handleWriteDataToViwiClient(selKey);
                            }
                        }
                    }
                } catch (IOException e) {
                    L.e(e, "Error in proxy server main loop. Stop main loop and proxy server.");

                    // Set first so the loop ends after this pass, since stopServer skips doStop
                    // once the flag is set.
                    markAsStopped = true;

                    stopServer();
                    proxyServerListener.onProxyServerError("Error in proxy server main loop. Stop main loop and proxy server.", e);
                }
            }
            // Runs however the loop ended, closing every channel still registered, including the
            // server socket.
            for (SelectionKey sk1 : selector.keys()) {
                CommonUtils.closeSilently(sk1.channel());
            }
            // Closing the selector deregisters the closed channels, which only then release their
            // sockets, so a restarted proxy can bind port 8498 again.
            CommonUtils.closeSilently(selector);
        }
    }

    /**
     * Enumeration for the states of the SPP Proxy Server.
     */
    public enum State {
        /**
         * Server is totally stopped, all resources were closed. To start the proxy {@link ProxyServer#startServer(ProxyServerConfig, ProxyCommunicationChannel)} needs to called.
         */
        STOPPED,

        /**
         * The proxy is currently starting.
         */
        STARTING,

        /**
         * The proxy is started, the server socket is bound and the main loop thread is running.
         */
        STARTED,

        /**
         * The proxy is currently stopping.
         */
        STOPPING,
    }

}
