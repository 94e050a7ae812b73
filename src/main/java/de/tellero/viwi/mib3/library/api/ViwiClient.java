/*
 * Wraps one connection to a MIB3 device and everything that runs over it. connect sets up the
 * connection, a service registry, a privileges service and a websocket to the service registry,
 * and disconnect tears all of them down again. HTTP requests go through the connection's secured
 * executor. subscribe and unsubscribe send JSON messages over one websocket per remote host and
 * port, which is opened on first use. Incoming messages are sorted by type and passed to the
 * context's subscription handler. A read-write lock guards the shared state: connect and
 * disconnect take the write lock, and everything that uses the connection takes the read lock, so
 * no request or send sees a half-torn-down connection.
 */
package de.tellero.viwi.mib3.library.api;

import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import de.tellero.viwi.mib3.library.api.events.Subscription;
import de.tellero.viwi.mib3.library.api.events.SubscriptionSendResult;
import de.tellero.viwi.mib3.library.api.events.WebsocketDataEvent;
import de.tellero.viwi.mib3.library.api.events.WebsocketError;
import de.tellero.viwi.mib3.library.api.events.WebsocketSubscriptionResult;
import de.tellero.viwi.mib3.library.api.lookup.ServiceInfo;
import de.tellero.viwi.mib3.library.api.lookup.ServiceRegistry;
import de.tellero.viwi.mib3.library.api.privileges.PrivilegesService;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.core.connection.ConnectResult;
import de.tellero.viwi.mib3.library.core.connection.Connection;
import de.tellero.viwi.mib3.library.core.http.ExecuteRequestResult;
import de.tellero.viwi.mib3.library.core.http.RequestExecutionCallback;
import de.tellero.viwi.mib3.library.core.http.SecuredHttpExecutor;
import de.tellero.viwi.mib3.library.core.websocket.WebSocketIdentifier;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class to communicate with VIWI API.
 */
public class ViwiClient {
    /**
     * One lock pair for all connection state: readers such as requests, sends and getters may run
     * together, while connect and disconnect run alone and first wait for readers already in
     * progress.
     */
    private final ReentrantReadWriteLock lockObject = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lockObject.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lockObject.writeLock();

    private final ClientContext clientContext;
    private final Connection connection;
    /**
     * Created once and kept across reconnects, so a listener set on it stays registered; each of
     * its sends looks up the current registry socket.
     */
    private final ServiceRegistryPingPong serviceRegistryPingPong;

    // a web socket for a service (key is web socket identification of remote = hostname + port)
    private HashMap<WebSocketIdentifier, WebSocket> serviceWebsockets;

    // service registry and privileges service is created after successful connect request
    private ServiceRegistry serviceRegistry;
    private PrivilegesService privilegesService;

    // websocket connection for service registry access
    private WebSocket serviceRegistryWebSocket;


    /**
     * Builds the client without touching the network; connect must succeed before any request,
     * subscription or ping can work.
     */
    public ViwiClient(ClientContext ctx) {
        this.clientContext = ctx;
        this.connection = new Connection();
        this.serviceWebsockets = new HashMap<>();
        this.serviceRegistryPingPong = new ServiceRegistryPingPong();
    }

    /**
     * Provides communication with connected device with MIB3.
     *
     * @return a result of connection request
     */
    @WorkerThread
    public ConnectResult connect() {
        // The write lock keeps readers out until the registry, the privileges service and the
        // websocket all exist, so the getters never see half-built state.
        writeLock.lock();

        try {
            ConnectResult result =  connection.connect(clientContext);
            if (result.isSuccessful()) {
                // Read before the teardown below so the error result can still carry the device
                // identifier.
                MIBIdentifier id = connection.getMIBIdentifier();
                serviceRegistry = new ServiceRegistry(connection);
                privilegesService = new PrivilegesService(connection);
                createServiceRegistryWebSocket();

                // A connect counts as successful only if the registry websocket also opened;
                // otherwise the connection is undone below.
                if (serviceRegistryWebSocket != null) {
                    // we can unlock earlier here. The service registry and privileges service are already created.
                    writeLock.unlock();

                    // -- from here all states are set to connected.
                    clientContext.notifiyClientConnected(this);
                } else {
                    // Reaching here means createServiceRegistryWebSocket already reported the
                    // failure and the client-disconnected event; this only tears down the
                    // connection and its state and turns the result into an error.
                    connection.disconnect();
                    // Cleared so the getters return null again, as they do before any connect.
                    serviceRegistry = null;
                    privilegesService = null;
                    return ConnectResult.error(id, ConnectResult.ErrorCode.SERVICE_REGISTRY_WEBSOCKET_ERROR);
                }
            }
            // Either the connection's own failed result, unchanged, or a success after the
            // connected event was sent.
            return result;
        } finally {
            // The success path may already have released the lock early; this check avoids a
            // second unlock, which would throw IllegalMonitorStateException.
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Provides disconnect from MIB3.
     * Disconnects all opened websockets.
     */
    @WorkerThread
    public void disconnect() {
        // Waits until every reader, such as an HTTP request or a subscription send, has finished
        // before anything is torn down.
        writeLock.lock();

        try {
            connection.disconnect();

            // Each service websocket is closed, then the map is emptied, so the next subscription
            // opens a fresh socket and isWebSocketConnectedForService reports false.
            for (WebSocketIdentifier identifier : serviceWebsockets.keySet()) {
                WebSocket ws = serviceWebsockets.get(identifier);
                ws.disconnect();
            }

            serviceWebsockets.clear();

            // Null when connect failed or never ran.
            if (serviceRegistryWebSocket != null) {
                serviceRegistryWebSocket.disconnect();
            }

            serviceRegistryWebSocket = null;
            serviceRegistry = null;
            privilegesService = null;
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * Provides access to service registry.
     * @return null, if not connected
     */
    @Nullable
    public ServiceRegistry getServiceRegistry() {
        // Holding the read lock makes the value match the last finished connect or disconnect.
        readLock.lock();
        try {
            return this.serviceRegistry;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Provides access to privilege service.
     * @return null, if not connected
     */
    @Nullable
    public PrivilegesService getPrivilegesService() {
        readLock.lock();
        try {
            return this.privilegesService;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Executes a REST-like request on a service.
     * @param request to send
     * @param serviceInfo info of the service
     * @param callback the callback after executing the request
     */
    @WorkerThread
    public void executeRequest(HttpRequestBase request, ServiceInfo serviceInfo, RequestExecutionCallback callback) {
        // cleanup runs whether onResponse returns or throws; a failed result goes to onError with
        // its code and cause and is not cleaned up here.
        ExecuteRequestResult executeRequestResult = executeRequest(request, serviceInfo);
        if (executeRequestResult.isSuccessful()) {
            try {
                callback.onResponse(executeRequestResult.getResponse());
            } finally {
                executeRequestResult.cleanup();
            }
        } else {
            callback.onError(executeRequestResult.getErrorCode(), executeRequestResult.getCause());
        }
    }

    /**
     * Executes a REST-like request.
     * @param request to send
     * @param callback the callback after executing the request
     */
    @WorkerThread
    public void executeRequest(HttpRequestBase request, RequestExecutionCallback callback) {
        // Same flow as the overload above, but the executor chooses the target itself.
        ExecuteRequestResult executeRequestResult = executeRequest(request);
        if (executeRequestResult.isSuccessful()) {
            try {
                callback.onResponse(executeRequestResult.getResponse());
            } finally {
                executeRequestResult.cleanup();
            }
        } else {
            callback.onError(executeRequestResult.getErrorCode(), executeRequestResult.getCause());
        }
    }

    /**
     * Executes a REST-like request on a service.
     * @param request the request to execute
     * @param serviceInfo service info for request execution
     * @return an execution result
     */
    @WorkerThread
    public ExecuteRequestResult executeRequest(HttpRequestBase request, ServiceInfo serviceInfo) {
        // The host comes from the library-wide client configuration and only the port comes from
        // the service, so every service is reached on the same remote host.
        String remoteAdress = ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
        int port = serviceInfo.getPort();
        return doExecuteRequest(executor -> executor.executeRequest(request, remoteAdress, port));
    }

    /**
     * Execute request
     * @param request the request to execute
     * @return an execution result
     */
    @WorkerThread
    public ExecuteRequestResult executeRequest(HttpRequestBase request) {
        return doExecuteRequest(executor -> executor.executeRequest(request));
    }

    /**
     * Subscribe for signal.
     * @param subscription for the subscription definition
     * @return result
     */
    @WorkerThread
    public SubscriptionSendResult subscribe(Subscription subscription) {
        // Rejected before the lock is taken, so a null never reaches the send path.
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription must not be null");
        }
        // The read lock stops disconnect from closing sockets during the send, while several
        // subscriptions can still run at once.
        readLock.lock();
        try {
            L.d("Subscribe for event: %s", subscription.getEvent());
            return sendSubscriptionRequest(subscription, true);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Unsubscribe from signal.
     * @param subscription for definition to remove
     * @return result
     */
    @WorkerThread
    public SubscriptionSendResult unsubscribe(Subscription subscription) {
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription must not be null");
        }
        readLock.lock();
        try {
            L.d("Unsubscribe from event: %s", subscription.getEvent());
            return sendSubscriptionRequest(subscription, false);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Provides ping-pong for keep alive messages.
     * @return to send a ping
     */
    public ServiceRegistryPingPong getServiceRegistryPingPong() {
        // The same instance for the whole life of the client, including across reconnects.
        return serviceRegistryPingPong;
    }


    /**
     * Checks if a web socket is active.
     * @param serviceInfo the service info to test
     * @return true, if connection to service is established via web socket
     */
    public boolean isWebSocketConnectedForService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("Service info must not be null");
        }

        readLock.lock();
        try {
            // Looks the socket up only by remote host and port, so services that share a port
            // share the answer; entries are removed only by disconnect.
            return serviceWebsockets.containsKey(createWebSocketIdentifier(serviceInfo));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Shared path of the executeRequest overloads. It checks the connection and its executor, then
     * runs the call while still holding the read lock, so disconnect waits for the request to
     * finish. Both failed checks return NOT_CONNECTED with no cause.
     */
    private ExecuteRequestResult doExecuteRequest(SecuredHttpExecutorCall call) {
        readLock.lock();
        try {
            if (connection.isNotConnected()) {
                return ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.NOT_CONNECTED, null);
            }

            SecuredHttpExecutor securedHttpExecutor = connection.getSecuredHttpExecutor();
            if (securedHttpExecutor == null) {
                return ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.NOT_CONNECTED, null);
            }

            return call.execute(securedHttpExecutor);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Opens the websocket used for service registry pings; on any failure it leaves the field
     * null, which connect takes as the signal to undo the connection.
     */
    private void createServiceRegistryWebSocket() {
        try {
            serviceRegistryWebSocket = connection.createWebsocket();
            serviceRegistryWebSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    L.d("Connected web socket to service registry.");
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) {
                    L.d("Disconnected web socket to service registry. Closed by server: %s", closedByServer);
                }

                @Override
                public void onError(WebSocket websocket, WebSocketException cause) {
                    L.e(cause, "Received exception on service registry web socket connection.");
                    // An error on this socket is reported as a disconnected client, but the
                    // client's fields stay set until disconnect runs.
                    clientContext.notifiyClientDisconnected(ViwiClient.this);
                }

                @Override
                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
                    L.v("Received ping frame on service registry web socket connection.");
                }

                @Override
                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
                    L.v("Received pong frame on service registry web socket connection.");
                    // Pong payloads go to the listener set through setPingPongListener, so a
                    // caller can match them with the pings it sent.
                    serviceRegistryPingPong.getPingPongListener().pongReceived(frame.getPayload());
                }

            });
            // This library's connect blocks until the opening handshake ends and throws on
            // failure, which lands in the catch below.
            serviceRegistryWebSocket.connect();

        } catch (Exception e) {
            L.e(e);
            // A null socket tells connect to tear the connection down.
            serviceRegistryWebSocket = null;
            clientContext.notifyWebsocketConnectionError(e);
            clientContext.notifiyClientDisconnected(this);
        }
    }

    /**
     * The checks run in order: an invalid subscription first, then a lost connection, then a
     * socket that could not be opened, each with its own error code.
     */
    @NonNull
    private SubscriptionSendResult sendSubscriptionRequest(@NonNull Subscription subscription, boolean subscribe) {
        if (!subscription.isValid()) {
            return SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.SUBSCRIPTION_INVALID);
        }

        if (connection.isNotConnected()) {
            return SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.VIWI_CLIENT_NOT_CONNECTED);
        }

        WebSocket ws = createOrGetWebsocket(subscription);
        if (ws == null || !ws.isOpen()) {
            return SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.WEBSOCKET_NOT_OPEN);
        }

        try {
            String jsonMessage;
            if (subscribe) {
                jsonMessage = subscription.asJsonSubscribeRequest();
            } else {
                jsonMessage = subscription.asJsonUnsubscribeRequest();
            }
            L.v("Send subscription request: %s", jsonMessage);
            ws.sendText(jsonMessage);
        } catch (Exception e) {
            L.e(e, "Could not send %s message. Event: %s", (subscribe ? "subscribe" : "unsubscribe"), subscription.getEvent());
        }

        return SubscriptionSendResult.success();
    }

    /**
     * Reuses the open socket for the service's host and port, or else creates, connects and stores
     * a new one. It is synchronized because callers hold only the shared read lock, so two
     * subscriptions could otherwise open two sockets for one service. On failure nothing is
     * stored, and the returned socket is null, the old closed entry, or the unconnected new one;
     * the caller turns each of these into WEBSOCKET_NOT_OPEN.
     */
    private synchronized WebSocket createOrGetWebsocket(@NonNull Subscription subscription) {
        WebSocketIdentifier id = createWebSocketIdentifier(subscription.getServiceInfo());
        WebSocket ws = serviceWebsockets.get(id);
        if (ws == null || !ws.isOpen()) {
            try {
                ws = connection.createWebsocket(subscription.getServiceInfo());
                ws.addListener(new ViwiWebSocketListener());
                ws.connect();
                // Stored only after connect succeeds; this put replaces a closed socket already
                // held under the same identifier.
                serviceWebsockets.put(id, ws);
            } catch (Exception e) {
                L.e(e);
                clientContext.notifyWebsocketConnectionError(e);
            }
        }
        return ws;
    }

    /**
     * Listener for service sockets: it routes each text message to the subscription handler and
     * reports socket errors and disconnects to the context.
     */
    private class ViwiWebSocketListener extends WebSocketAdapter {
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            L.v("Received websocket message: %s", text);

            // The type field picks the target class. Invalid JSON, a missing type or a mapping
            // failure throws out of this callback, and the library then calls handleCallbackError.
            switch (new JSONObject(text).getString("type")) {
                case "subscribe":
                case "unsubscribe":
                    WebsocketSubscriptionResult wsResult = JsonUtils.objectMapper().readValue(text, WebsocketSubscriptionResult.class);
                    clientContext.getSubscriptionHandler().onSubscriptionResult(wsResult);
                    break;
                case "data":
                    WebsocketDataEvent data = JsonUtils.objectMapper().readValue(text, WebsocketDataEvent.class);
                    clientContext.getSubscriptionHandler().onData(data);
                    break;
                case "error":
                    WebsocketError error = JsonUtils.objectMapper().readValue(text, WebsocketError.class);
                    clientContext.getSubscriptionHandler().onError(error);
                    break;
                default:
                    // Unknown message types are only logged and reach no handler.
                    L.e("unknown websocket event: \n" + text);
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) {
            L.e(cause, cause.getMessage());
            clientContext.notifyWebsocketConnectionError(cause);
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) {
            L.e(cause, "Exception in Websocket callback.");
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            L.v("websocket connected: " + websocket.getURI().toString());
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                   boolean closedByServer) {
            L.e("disconnected by server: " + closedByServer);
            // The map entry stays in place; the next subscription for this host and port finds it
            // closed and opens a new socket.
            clientContext.notifyWebsocketDisconnect(closedByServer);
        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) {
            L.v("" + newState);
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
            L.v(cause, cause.getMessage());
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
            L.v("Received websocket ping on service related web socket.");
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
            L.v("Received websocket pong on service related web socket.");
        }

    }

    /**
     * Services on the same port map to one identifier and so share a socket. For example, ports
     * 8080 and 8081 give two sockets, while two services both on 8080 give one.
     */
    @NonNull
    private WebSocketIdentifier createWebSocketIdentifier(@NonNull ServiceInfo serviceInfo) {
        String remoteAdress = ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
        return new WebSocketIdentifier(remoteAdress, serviceInfo.getPort());
    }

    /**
     * Lets doExecuteRequest run either request overload against the executor while it holds the
     * lock.
     */
    private interface SecuredHttpExecutorCall {
        ExecuteRequestResult execute(SecuredHttpExecutor securedHttpExecutor);
    }

    /**
     * Sends keep-alive pings on the service registry socket and passes pongs to a listener. It
     * reads the client's current socket, so pings go out only between a successful connect and
     * disconnect.
     */
    public class ServiceRegistryPingPong {
        private ServiceRegistryPingPongListener pingPongListener;

        public ServiceRegistryPingPong() {
        }

        public void sendPing() {
            // Sends a ping with an empty payload.
            sendPing(new byte[] { });
        }

        public void sendPing(byte[] payload) {
            // The read lock stops disconnect from closing or clearing the socket during the send.
            readLock.lock();

            try {
                if (serviceRegistryWebSocket != null) {
                    // A null payload is sent as an empty one.
                    serviceRegistryWebSocket.sendPing(payload != null ? payload : new byte[0]);
                } else {
                    L.w("Could not send service registry Ping message. No connection to service registry.");
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Synchronized together with the getter, so the pong callback thread sees the latest
         * listener.
         */
        public synchronized void setPingPongListener(ServiceRegistryPingPongListener pingPongListener) {
            this.pingPongListener = pingPongListener;
        }

        private synchronized ServiceRegistryPingPongListener getPingPongListener() {
            return pingPongListener;
        }

    }

    /**
     * Receives the payload of each pong frame that arrives on the service registry socket.
     */
    public interface ServiceRegistryPingPongListener {
        void pongReceived(byte[] payload);
    }

}
