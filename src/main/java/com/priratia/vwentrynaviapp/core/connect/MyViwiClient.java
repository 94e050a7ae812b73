/*
 * Connects a client to a vehicle service host over one Connection and keeps the services and
 * sockets that depend on it. connect() builds the service registry, the privileges service and a
 * registry web socket under a write lock, and disconnect() tears them all down under the same
 * lock. HTTP requests, subscriptions and registry pings hold the read lock, so they can run side
 * by side but never overlap a connect or disconnect. Subscriptions open one web socket per host
 * and port on first use and keep it for later calls. Incoming socket messages are parsed by type
 * and passed to the context's subscription handler.
 */
package com.priratia.vwentrynaviapp.core.connect;

import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.ViwiClient;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MyViwiClient extends ViwiClient {


    /**
     * The write lock guards connect and disconnect, which replace the shared fields. The read lock
     * guards every other use of those fields, so concurrent requests don't block each other but
     * all wait while the client connects or disconnects.
     */
    private final ReentrantReadWriteLock lockObject = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = this.lockObject.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = this.lockObject.writeLock();

    /**
     * Receives every connect, disconnect and socket error notice, and supplies the subscription
     * handler that incoming socket messages go to.
     */
    private final ConnectViwiContext clientContext;
    /**
     * Created once in the constructor and reused for each connect and disconnect, so one client
     * can reconnect without being rebuilt.
     */
    private final Connection connection;

    /**
     * Null until connect() succeeds, and null again after disconnect() or a failed registry
     * socket.
     */
    private PrivilegesService privilegesService;
    private ServiceRegistry serviceRegistry;
    /**
     * Set by createServiceRegistryWebSocket and reset to null when that fails; connect() reads it
     * to decide whether the connect succeeded.
     */
    private WebSocket serviceRegistryWebSocket;
    /**
     * Maps a host and port to a service socket, filled on demand by createOrGetWebsocket and
     * emptied by disconnect(). It is a plain HashMap, so it is used only under one of the locks.
     */
    private HashMap<WebSocketIdentifier, WebSocket> serviceWebsockets;
    /**
     * Final and built once, so a ping-pong listener set before connecting is still in place after
     * a reconnect.
     */
    private final ServiceRegistryPingPong serviceRegistryPingPong;

    public MyViwiClient(ConnectViwiContext context){
        super(context);
        this.clientContext = context;
        this.connection= new Connection();
        this.serviceWebsockets = new HashMap<>();
        this.serviceRegistryPingPong= new ServiceRegistryPingPong();
    }



    @WorkerThread
    public ConnectResult connect() {
        // The write lock keeps requests, subscriptions and pings out until the registry,
        // privileges service and registry socket all exist.
        this.writeLock.lock();

        ConnectResult result;
        MIBIdentifier mibIdentifier;
        try {
            result = connection.connect(clientContext);
            if (!result.isSuccessful()) {
                // The finally block still runs on this early return, so the lock is released and
                // the services keep their previous values.
                return result;
            }

            mibIdentifier = this.connection.getMIBIdentifier();


            // Both services share the one connection, so they stop working as soon as it is
            // disconnected.
            this.serviceRegistry = new ServiceRegistry(connection);
            this.privilegesService = new PrivilegesService(connection);

            this.createServiceRegistryWebSocket();
        } finally {
            // The finally block unlocks only if this thread really holds the lock, so it can never
            // throw an IllegalMonitorStateException.
            if (this.writeLock.isHeldByCurrentThread()) {
                this.writeLock.unlock();

            }


        }

        // A null registry socket means createServiceRegistryWebSocket caught an exception and has
        // already sent the disconnect notice. This branch then undoes the connection and services,
        // so a half-built client is never reported as connected.
        if (this.serviceRegistryWebSocket != null) {
            this.clientContext.notifiyClientConnected(this);
            return result;
        } else {
            this.connection.disconnect();
            this.serviceRegistry = null;
            this.privilegesService = null;
            // The result carries the MIB identifier that the successful connection step returned,
            // with the registry socket error code.
            return ConnectResult.error(mibIdentifier, ConnectResult.ErrorCode.SERVICE_REGISTRY_WEBSOCKET_ERROR);
        }

    }

    @WorkerThread
    public void disconnect() {
        this.writeLock.lock();

        try {
            // The connection goes down first, then every socket that was opened through it.
            this.connection.disconnect();

            WebSocketIdentifier webSocketIdentifier;
            // The loop's update clause does the work: after each key is taken in the body, it
            // disconnects that key's socket. With two stored sockets, the body runs twice and
            // disconnect() is called twice, and an empty map runs neither.
            for (Iterator iterator = this.serviceWebsockets.keySet().iterator(); iterator.hasNext(); this.serviceWebsockets.get(webSocketIdentifier).disconnect()) {
                webSocketIdentifier = (WebSocketIdentifier) iterator.next();
            }

            // Clearing the map means the next subscribe after a reconnect opens fresh sockets
            // instead of reusing closed ones.
            this.serviceWebsockets.clear();
            if (this.serviceRegistryWebSocket != null) {
                this.serviceRegistryWebSocket.disconnect();
            }

            this.serviceRegistryWebSocket = null;
            this.serviceRegistry = null;
            this.privilegesService = null;
        } finally {
            if (this.writeLock.isHeldByCurrentThread()) {
                this.writeLock.unlock();
            }

        }

    }

    /**
     * Returns the registry as it was when the read lock was taken. It is null before connecting
     * and after disconnect or a failed connect, so callers must check for null.
     */
    @Nullable
    public ServiceRegistry getServiceRegistry() {
        this.readLock.lock();

        ServiceRegistry registry;
        try {
            registry = this.serviceRegistry;
        } finally {
            this.readLock.unlock();
        }

        return registry;
    }

    /**
     * Same snapshot rule as getServiceRegistry: null whenever no connection is up.
     */
    @Nullable
    public PrivilegesService getPrivilegesService() {
        this.readLock.lock();

        PrivilegesService service;
        try {
            service = this.privilegesService;
        } finally {
            this.readLock.unlock();
        }

        return service;
    }

    /**
     * On success the response is passed to the callback and then cleaned up, even if onResponse
     * throws, so the callback must not keep the response past its return. On failure only onError
     * runs and there is nothing to clean up.
     */
    @WorkerThread
    public void executeRequest(HttpRequestBase request, ServiceInfo serviceInfo, RequestExecutionCallback callback) {
        ExecuteRequestResult executeRequestResult = this.executeRequest(request, serviceInfo);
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
     * Same callback and cleanup order as the overload above, but the executor picks the target
     * itself instead of using a service port.
     */
    @WorkerThread
    public void executeRequest(HttpRequestBase request, RequestExecutionCallback callback) {
        ExecuteRequestResult executeRequestResult = this.executeRequest(request);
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
     * The host comes from the library-wide client configuration and the port from serviceInfo.
     * Both are read before the read lock is taken and captured by the anonymous call object, and
     * serviceInfo must not be null.
     */
    @WorkerThread
    public ExecuteRequestResult executeRequest(final HttpRequestBase request, ServiceInfo serviceInfo) {
        final String remoteAddress = ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
        final int port = serviceInfo.getPort();
        return this.doExecuteRequest(new MyViwiClient.SecuredHttpExecutorCall() {
            public ExecuteRequestResult execute(SecuredHttpExecutor securedHttpExecutor) {
                return securedHttpExecutor.executeRequest(request, remoteAddress, port);
            }
        });
    }

    /**
     * Only the executor call differs from the overload above; the lock and connection checks come
     * from doExecuteRequest.
     */
    @WorkerThread
    public ExecuteRequestResult executeRequest(final HttpRequestBase request) {
        return this.doExecuteRequest(new MyViwiClient.SecuredHttpExecutorCall() {
            public ExecuteRequestResult execute(SecuredHttpExecutor securedHttpExecutor) {
                return securedHttpExecutor.executeRequest(request);
            }
        });
    }

    /**
     * Holds only the read lock, so several subscribe calls can run at once. Socket creation is
     * serialized by the synchronized createOrGetWebsocket, and a null subscription is rejected
     * before any lock is taken.
     */
    @WorkerThread
    public SubscriptionSendResult subscribe(Subscription subscription) {
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription must not be null");
        } else {
            this.readLock.lock();

            SubscriptionSendResult result;
            try {
                L.d("Subscribe for event: %s", new Object[]{subscription.getEvent()});
                result = this.sendSubscriptionRequest(subscription, true);
            } finally {
                this.readLock.unlock();
            }

            return result;
        }
    }

    /**
     * Sends through the same socket lookup as subscribe, so unsubscribing from a service with no
     * stored socket will first open one.
     */
    @WorkerThread
    public SubscriptionSendResult unsubscribe(Subscription subscription) {
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription must not be null");
        } else {
            this.readLock.lock();

            SubscriptionSendResult result;
            try {
                L.d("Unsubscribe from event: %s", new Object[]{subscription.getEvent()});
                result = this.sendSubscriptionRequest(subscription, false);
            } finally {
                this.readLock.unlock();
            }

            return result;
        }
    }

    public ServiceRegistryPingPong getServiceRegistryPingPong() {
        return this.serviceRegistryPingPong;
    }

    /**
     * Returns true only if a socket for this service's host and port is in the map. The map holds
     * only sockets whose connect call succeeded, but this does not check whether the socket is
     * still open.
     */
    public boolean isWebSocketConnectedForService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("Service info must not be null");
        } else {
            this.readLock.lock();

            boolean connected;
            try {
                connected = this.serviceWebsockets.containsKey(this.createWebSocketIdentifier(serviceInfo));
            } finally {
                this.readLock.unlock();
            }

            return connected;
        }
    }

    /**
     * Callers only choose which executeRequest overload to call; the lock handling and the
     * connection and executor checks live here.
     */
    private ExecuteRequestResult doExecuteRequest(MyViwiClient.SecuredHttpExecutorCall httpExecutorCall) {
        this.readLock.lock();
        ExecuteRequestResult result;
        // The read lock stays held for the whole HTTP call, so disconnect, which needs the write
        // lock, waits for requests in flight. The lock is released by hand in each branch instead
        // of in one shared finally block; only the HTTP call uses its own finally block.
        if (this.connection.isNotConnected()) {
            this.readLock.unlock();
            result = ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.NOT_CONNECTED, null);
        } else {
            SecuredHttpExecutor securedHttpExecutor = this.connection.getSecuredHttpExecutor();
            if (securedHttpExecutor == null) {
                this.readLock.unlock();
                result = ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.NOT_CONNECTED, null);
            } else {
                try {
                    result = httpExecutorCall.execute(securedHttpExecutor);
                } finally {
                    this.readLock.unlock();
                }
            }
        }
        return result;
    }

    /**
     * Runs inside connect() under the write lock. Any exception from creating, connecting or
     * configuring the socket leaves the field null, which is how connect() learns of the failure.
     */
    private void createServiceRegistryWebSocket() {
        try {
            this.serviceRegistryWebSocket = this.connection.createWebsocket();
            this.serviceRegistryWebSocket.addListener(new WebSocketAdapter() {
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    L.d("Connected web socket to service registry.");
                }

                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    L.d("Disconnected web socket to service registry. Closed by server: %s", new Object[]{closedByServer});
                }

                // An error on the registry socket is treated as losing the whole client, so the
                // context is told the client disconnected.
                public void onError(WebSocket websocket, WebSocketException cause) {
                    L.e(cause, "Received exception on service registry web socket connection.");
                    MyViwiClient.this.clientContext.notifiyClientDisconnected(MyViwiClient.this);
                }

                public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
                    L.v("Received ping frame on service registry web socket connection.");
                }

                public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
                    L.v("Received pong frame on service registry web socket connection.");
                    // Pong payloads go to whatever listener was last set through
                    // getServiceRegistryPingPong(), so a caller can match them against the
                    // payloads it sent.
                    MyViwiClient.this.serviceRegistryPingPong.getPingPongListener().pongReceived(frame.getPayload());
                }
            });
            this.serviceRegistryWebSocket.connect();
            if (this.serviceRegistryWebSocket != null) {
                // This is a 15000 ms read timeout on the underlying socket, which exists only once
                // connected. The same value is used for the service sockets.
                this.serviceRegistryWebSocket.getSocket().setSoTimeout(15000);
            }
        } catch (Exception e) {
            L.e(e);
            // Connect and disconnect notices are both sent here, before connect() returns its own
            // error result.
            this.serviceRegistryWebSocket = null;
            this.clientContext.notifyWebsocketConnectionError(e);
            this.clientContext.notifiyClientDisconnected(this);
        }

    }

    /**
     * The checks run in order: subscription validity first, then the connection, then the socket.
     * An invalid subscription is reported as SUBSCRIPTION_INVALID even when no connection is up.
     */
    @NonNull
    private SubscriptionSendResult sendSubscriptionRequest(@NonNull Subscription subscription, boolean subscribe) {
        SubscriptionSendResult result;
        if (!subscription.isValid()) {
            result = SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.SUBSCRIPTION_INVALID);
        } else if (this.connection.isNotConnected()) {
            result = SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.VIWI_CLIENT_NOT_CONNECTED);
        } else {
            WebSocket webSocket = this.createOrGetWebsocket(subscription);
            // createOrGetWebsocket returns null if the socket could not be created, and returns an
            // unopened socket if connect failed. Both cases end up as WEBSOCKET_NOT_OPEN.
            if (webSocket != null && webSocket.isOpen()) {
                try {
                    String message;
                    if (subscribe) {
                        message = subscription.asJsonSubscribeRequest();
                    } else {
                        message = subscription.asJsonUnsubscribeRequest();
                    }

                    L.v("Send subscription request: %s", new Object[]{message});
                    webSocket.sendText(message);
                } catch (Exception e) {
                    L.e(e, "Could not send %s message. Event: %s", new Object[]{subscribe ? "subscribe" : "unsubscribe", subscription.getEvent()});
                }

                result = SubscriptionSendResult.success();
            } else {
                result = SubscriptionSendResult.error(SubscriptionSendResult.ErrorCode.WEBSOCKET_NOT_OPEN);
            }
        }

        return result;
    }

    /**
     * Synchronized on this client, so two subscribe calls for the same service cannot both create
     * and store a socket. The read lock alone would let them run together.
     */
    private synchronized WebSocket createOrGetWebsocket(@NonNull Subscription subscription) {
        WebSocketIdentifier socketIdentifier = this.createWebSocketIdentifier(subscription.getServiceInfo());
        WebSocket webSocket = this.serviceWebsockets.get(socketIdentifier);
        // On a cache miss the socket is created, connected and given the 15000 ms timeout before
        // it is stored. If any step throws, nothing is stored, and the next subscription for this
        // host and port tries again.
        if (webSocket == null) {
            try {
                webSocket = this.connection.createWebsocket(subscription.getServiceInfo());
                webSocket.addListener(new MyViwiClient.ViwiWebSocketListener());
                webSocket.connect();
                webSocket.getSocket().setSoTimeout(15000);
                this.serviceWebsockets.put(socketIdentifier, webSocket);
            } catch (Exception e) {
                L.e(e);
                this.clientContext.notifyWebsocketConnectionError(e);
            }
        }

        return webSocket;
    }

    /**
     * The key is only host and port. Two ServiceInfo objects with port 8080 on the same configured
     * host give equal identifiers and share one socket.
     */
    @NonNull
    private WebSocketIdentifier createWebSocketIdentifier(@NonNull ServiceInfo serviceInfo) {
        String remoteAddress = ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
        int port = serviceInfo.getPort();
        return new WebSocketIdentifier(remoteAddress, port);
    }

    /**
     * Lets callers ping the registry socket to check it is alive, and receive the pong payloads
     * back through a listener.
     */
    public class ServiceRegistryPingPong extends ViwiClient.ServiceRegistryPingPong {
        private MyViwiClient.ServiceRegistryPingPongListener pingPongListener;

        public ServiceRegistryPingPong() {
            super();
        }

        public void sendPing() {
            // Sends a ping with a zero-length payload.
            this.sendPing(new byte[0]);
        }

        public void sendPing(byte[] payload) {
            // The read lock keeps disconnect() from nulling or closing the registry socket while
            // this ping is sent.
            MyViwiClient.this.readLock.lock();

            try {
                if (MyViwiClient.this.serviceRegistryWebSocket != null) {
                    // A null payload is replaced by an empty array, so the socket is never given
                    // null.
                    MyViwiClient.this.serviceRegistryWebSocket.sendPing(payload == null ? new byte[0] : payload);
                } else {
                    L.w("Could not send service registry Ping message. No connection to service registry.");
                }
            } finally {
                MyViwiClient.this.readLock.unlock();
            }

        }

        /**
         * The setter and getter are both synchronized on this object, so a pong handled on the
         * socket's thread sees the latest listener.
         */
        public synchronized void setPingPongListener(MyViwiClient.ServiceRegistryPingPongListener pingPongListener) {
            this.pingPongListener = pingPongListener;
        }

        private synchronized MyViwiClient.ServiceRegistryPingPongListener getPingPongListener() {
            return this.pingPongListener;
        }
    }

    /**
     * Listener for each per-service socket. It passes incoming messages to the context's
     * subscription handler and socket errors and disconnects to the context, but does not remove
     * the socket from the map.
     */
    private class ViwiWebSocketListener extends WebSocketAdapter {
        private ViwiWebSocketListener() {
        }

        /**
         * A JSON parse error or a missing "type" field throws out of this method. The WebSocket
         * library passes exceptions from listener callbacks to handleCallbackError, which only
         * logs them.
         */
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            L.v("Received websocket message: %s", new Object[]{text});
            JSONObject wsEvent = new JSONObject(text);
            String wsEventType=wsEvent.getString("type");
            switch (wsEventType){
                // Subscribe and unsubscribe replies are mapped to the same result type and go to
                // one handler method.
                case "subscribe":
                case "unsubscribe":
                    WebsocketSubscriptionResult websocketSubscriptionResult = JsonUtils.objectMapper().readValue(text, WebsocketSubscriptionResult.class);
                    MyViwiClient.this.clientContext.getSubscriptionHandler().onSubscriptionResult(websocketSubscriptionResult);
                    break;
                case "data":
                    WebsocketDataEvent websocketDataEvent = JsonUtils.objectMapper().readValue(text, WebsocketDataEvent.class);
                    MyViwiClient.this.clientContext.getSubscriptionHandler().onData(websocketDataEvent);
                    break;
                case "error":
                    WebsocketError e = JsonUtils.objectMapper().readValue(text, WebsocketError.class);
                    MyViwiClient.this.clientContext.getSubscriptionHandler().onError(e);
                    break;
                default:
                    L.e("unknown websocket event: \n" + text);
                    break;
            }
        }

        /**
         * Unlike the registry socket, an error here is reported only as a socket connection error,
         * not as a client disconnect.
         */
        public void onError(WebSocket websocket, WebSocketException cause) {
            L.e(cause, cause.getMessage());
            MyViwiClient.this.clientContext.notifyWebsocketConnectionError(cause);
        }

        /**
         * Catches exceptions thrown by the other callbacks here, including parse failures in
         * onTextMessage, so that one bad message does not end the socket's processing.
         */
        public void handleCallbackError(WebSocket websocket, Throwable e) {
            L.e(e, "Exception in Websocket callback.");
        }

        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            L.v("websocket connected: " + websocket.getSocket().toString());
        }

        /**
         * Passes on only whether the server closed the socket; the close frames are not used.
         */
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            L.e("disconnected by server: " + closedByServer);
            MyViwiClient.this.clientContext.notifyWebsocketDisconnect(closedByServer);
        }

        public void onStateChanged(WebSocket websocket, WebSocketState state) {
            L.v("" + state);
        }

        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
            L.v(cause, cause.getMessage());
        }

        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
            L.v("Received websocket ping on service related web socket.");
        }

        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
            L.v("Received websocket pong on service related web socket.");
        }
    }

    /**
     * Holds the one call that differs between the executeRequest overloads, so doExecuteRequest
     * can run it with the lock held and a checked executor.
     */
    private interface SecuredHttpExecutorCall {
        ExecuteRequestResult execute(SecuredHttpExecutor securedHttpExecutor);
    }

    /**
     * Set through ServiceRegistryPingPong.setPingPongListener; it receives the payload of each
     * pong frame on the registry socket.
     */
    public interface ServiceRegistryPingPongListener {
        void pongReceived(byte[] payload);
    }
}
