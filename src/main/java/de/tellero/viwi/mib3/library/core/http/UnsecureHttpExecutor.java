/*
 * Sends one plain HTTP request over a fresh socket to the configured host and unsecure port, using
 * the low-level request executor with the processor from HttpProcessorFactory. Each executeRequest
 * first rebuilds the processor, context and connection, then connects. It then runs
 * pre-processing, the exchange and post-processing in that order. The response is read through the
 * bound socket, so close should follow only once the body has been consumed, and it shuts only the
 * socket from the latest call.
 */
package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.impl.DefaultBHttpClientConnection;
import cz.msebera.android.httpclient.protocol.HttpCoreContext;
import cz.msebera.android.httpclient.protocol.HttpProcessor;
import cz.msebera.android.httpclient.protocol.HttpRequestExecutor;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.network.UnsecureCommunicationSocket;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UnsecureHttpExecutor {

    private HttpProcessor httpProcessor;
    private HttpCoreContext httpCoreContext;

    private DefaultBHttpClientConnection httpClientConnection;
    private Socket unsecureSocket;

    @WorkerThread
    public HttpResponse executeRequest(final HttpRequest request) throws HttpException, IOException {
        createHttpClient();
        connectHttpClient();

        return doExecuteRequest(request);
    }



    private void createHttpClient() {
        httpProcessor = HttpProcessorFactory.createHttpProcessor();
        httpCoreContext = HttpCoreContext.create();
        final HttpHost target = new HttpHost(getHost(), getPort());
        httpCoreContext.setTargetHost(target);
        // Buffer size in bytes for reading and writing the HTTP messages on this connection.
        httpClientConnection = new DefaultBHttpClientConnection(8192);
    }

    public void close() {
        L.d("Close regular unsecure connection");
        CommonUtils.closeSilently(unsecureSocket);
    }

    private void connectHttpClient() throws IOException {
        unsecureSocket = new UnsecureCommunicationSocket();

        // The connect attempt gives up after 3000 ms. The connection then reads and writes through
        // this socket.
        unsecureSocket.connect(new InetSocketAddress(getHost(), getPort()), 3000);
        httpClientConnection.bind(unsecureSocket);
    }


    private HttpResponse doExecuteRequest(final HttpRequest request) throws HttpException, IOException {
        L.d("Execute regular unsecure request for url '%s'", request.getRequestLine().getUri());
        final HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
        // Request interceptors run before the request is written, adding headers such as Host from
        // the target set in the context.
        requestExecutor.preProcess(request, httpProcessor, httpCoreContext);
        final HttpResponse response = requestExecutor.execute(request, httpClientConnection, httpCoreContext);
        // Response interceptors run here, including content decoding when compression is enabled,
        // so the returned entity is already decoded.
        requestExecutor.postProcess(response, httpProcessor, httpCoreContext);

        return response;
    }

    public String getHost() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
    }

    public int getPort() {
        // Uses the unsecure port from the configuration, not the remote port used by
        // SecuredHttpExecutor.
        return ClientLibrary.getInstance().getClientConfiguration().getUnsecureRemotePort();
    }
}
