package de.tellero.viwi.mib3.library.core.http;

import a.a.a.a.i.b_2;
import a.a.a.a.m_2;
import a.a.a.a.n.e;
import a.a.a.a.n.f;
import a.a.a.a.n.h;
import a.a.a.a.n_2;
import a.a.a.a.q;
import a.a.a.a.s;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.network.UnsecureCommunicationSocket;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one request per call over a plain socket to the configured host and unsecure port.
 */
public class UnsecureHttpExecutor {

    private f httpProcessor;
    private e httpCoreContext;

    private b_2 httpClientConnection;
    private Socket unsecureSocket;

    @WorkerThread
    public s executeRequest(final q request) throws m_2, IOException {
        // Each call builds a new processor, context and connection and opens a new socket,
        // replacing the previous fields. close() therefore closes only the most recent socket.
        createHttpClient();
        connectHttpClient();

        return doExecuteRequest(request);
    }



    private void createHttpClient() {
        httpProcessor = HttpProcessorFactory.createHttpProcessor();
        httpCoreContext = e.n();
        final n_2 target = new n_2(getHost(), getPort());
        httpCoreContext.a(target);
        httpClientConnection = new b_2(8192);
    }

    public void close() {
        L.d("Close regular unsecure connection");
        CommonUtils.closeSilently(unsecureSocket);
    }

    private void connectHttpClient() throws IOException {
        unsecureSocket = new UnsecureCommunicationSocket();

        // The connect attempt waits at most 3000 ms.
        unsecureSocket.connect(new InetSocketAddress(getHost(), getPort()), 3000);
        httpClientConnection.a(unsecureSocket);
    }


    private s doExecuteRequest(final q request) throws m_2, IOException {
        L.d("Execute regular unsecure request for url '%s'", request.g().getUri());
        final h requestExecutor = new h();
        // The processor is applied to the request before execution and to the response after it,
        // both times with the same context holding the target host.
        requestExecutor.a(request, httpProcessor, httpCoreContext);
        final s response = requestExecutor.a(request, httpClientConnection, httpCoreContext);
        requestExecutor.a(response, httpProcessor, httpCoreContext);

        // The response is returned without being closed.
        return response;
    }

    public String getHost() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
    }

    public int getPort() {
        return ClientLibrary.getInstance().getClientConfiguration().getUnsecureRemotePort();
    }
}
