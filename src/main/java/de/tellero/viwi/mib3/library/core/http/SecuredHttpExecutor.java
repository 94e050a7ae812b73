package de.tellero.viwi.mib3.library.core.http;

import a.a.a.a.b.a.a_2;
import a.a.a.a.b.c.b_2;
import a.a.a.a.b.c.i;
import a.a.a.a.b.f.c;
import a.a.a.a.d.d;
import a.a.a.a.d.f;
import a.a.a.a.e.h;
import a.a.a.a.i.b.e;
import a.a.a.a.i.b.j;
import a.a.a.a.i.c.p;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpCorrelationRequestInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpCorrelationResponseInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpRequestBodyLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpRequestHeaderLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpResponseBodyLogInterceptor;
import de.tellero.viwi.mib3.library.core.http.diagnostic.HttpResponseHeaderLogInterceptor;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.network.RegularCommunicationSocketFactory;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Sends requests over https. The scheme, host and port of every request are rewritten before
 * sending.
 */
public class SecuredHttpExecutor {


    /**
     * Used both in the default socket config and for requests that bring no config of their own.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 18000;

    private e httpClient;

    private final MIBIdentifier mibIdentifier;

    public SecuredHttpExecutor(MIBIdentifier mibIdentifier) {
        this.mibIdentifier = mibIdentifier;
        // The client and its connection pool are built once here and reused for every request.
        // Nothing rebuilds them, so the executor cannot be used after close().
        createHttpClient();
    }

    @WorkerThread
    public ExecuteRequestResult executeRequest(final i request) {
        final String hostname = request.j().getHost();
        int port = request.j().getPort();

        // A missing or non-positive port falls back to the configured remote port.
        if(port <= 0){
            port = getPort();
        }

        final String hostnameToUse;
        // A host of "default", null or empty means the configured remote host is used.
        if("default".equals(hostname) || hostname == null || hostname.isEmpty()){
            hostnameToUse = getHost();
        } else {
            hostnameToUse = hostname;
        }

        return executeRequest(request, hostnameToUse, port);
    }

    @WorkerThread
    public ExecuteRequestResult executeRequest(final i request, final String hostname, final int port) {
        ExecuteRequestResult requestResult;

        try {
            // Every exception, runtime ones included, becomes a failed result instead of escaping.
            // URI errors map to INVALID_URI, and everything else maps to GENERAL.
            requestResult = ExecuteRequestResult.successfulExecution(doExecuteRequest(request, hostname, port));
        } catch (final URISyntaxException uriException) {
            requestResult = ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.INVALID_URI, uriException);
        } catch(final Exception exception) {
            requestResult = ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.GENERAL, exception);
        }

        return requestResult;
    }

    @WorkerThread
    public void close() {
        L.d("Close regular connection");
        CommonUtils.closeSilently(httpClient);
    }

    /**
     * Same host and port defaulting as executeRequest, but exceptions reach the caller unwrapped.
     */
    public b_2 executeRequestInternal(final i request) throws IOException, URISyntaxException {
        final String hostname = request.j().getHost();
        int port = request.j().getPort();

        if(port <= 0){
            port = getPort();
        }

        final String hostnameToUse;
        if("default".equals(hostname) || hostname == null || hostname.isEmpty()){
            hostnameToUse = getHost();
        } else {
            hostnameToUse = hostname;
        }

        return doExecuteRequest(request, hostnameToUse, port);
    }

    private b_2 doExecuteRequest(final i request, final String hostname, final int port) throws IOException, URISyntaxException {
        L.d("Execute regular request for url '%s' using ip '%s' and port '%s'",
                request.g().getUri(), hostname, Integer.valueOf(port));

        // Replaces the URI on the caller's request object with one using https and the resolved
        // host and port.
        request.a(new c(request.j())
                .a("https")
                .c(hostname)
                .a(port).a());

        final a_2 requestConfig = request.d_();
        // A request without its own config gets the default socket timeout, while an existing
        // config keeps its values. Both cases set b(true).
        request.a(requestConfig == null
                ? a_2.r()
                        .d(DEFAULT_SOCKET_TIMEOUT)
                        .b(true)
                        .a()
                : a_2.a(requestConfig)
                        .b(true).a());

        return httpClient.a(request);
    }

    private void createHttpClient() {
        final j httpClientBuilder =
                j.a()
                    .a(new HttpResponseHeaderLogInterceptor())
                    .a(new HttpCorrelationRequestInterceptor())
                    .b(new HttpCorrelationResponseInterceptor())
                    .a(new HttpRequestHeaderLogInterceptor())
                    .a(new HttpRequestBodyLogInterceptor())
                    .b(new HttpResponseBodyLogInterceptor())
                    .d()
                    .e()
                    .b()
                    .a(createConnectionManager())
                    .a(InputStreamFactories.inputStreamFactoriesAsMap());

        // c() is called only when content compression is disabled.
        if(!ClientLibrary.getInstance().getClientConfiguration().isContentCompressionEnabled()){
                httpClientBuilder.c();
        }

        httpClient = httpClientBuilder.f();
    }

    private h createConnectionManager() {
        // "https" sockets come from RegularCommunicationSocketFactory, bound to this executor's
        // mibIdentifier.
        final d socketFactoryRegistry = a.a.a.a.d.e.a()
                .a("http", a.a.a.a.e.b.c.a)
                .a("https", new RegularCommunicationSocketFactory(mibIdentifier))
                .b();

        final p connectionManager = new p(socketFactoryRegistry);

        connectionManager.a(createDefaultConnectionConfig());
        connectionManager.a(createDefaultSocketConfig());

        // connection pool limits
        connectionManager.b(10);

        connectionManager.a(50);

        connectionManager.c(-1);

        return connectionManager;
    }

    private a.a.a.a.d.a_2 createDefaultConnectionConfig(){
        return a.a.a.a.d.a_2.h()
                .a();
    }

    private f createDefaultSocketConfig(){
        return f.g()
                .a(DEFAULT_SOCKET_TIMEOUT)
                .a();
    }

    public String getHost() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
    }

    public int getPort() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemotePort();
    }
}
