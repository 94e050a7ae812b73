/*
 * Sends requests over HTTPS through one pooled HTTP client, which the constructor builds and close
 * releases. Any host or port missing from the request URI is filled in from the client
 * configuration. The URI is then rewritten to https with that host and port, and the request
 * config gains a timeout and a stale-connection check. executeRequest turns exceptions into a
 * failed ExecuteRequestResult. executeRequestInternal returns the raw response and lets exceptions
 * propagate. Connections on the https scheme are opened by RegularCommunicationSocketFactory,
 * bound to the given MIBIdentifier.
 */
package de.tellero.viwi.mib3.library.core.http;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.config.ConnectionConfig;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.config.SocketConfig;
import cz.msebera.android.httpclient.conn.HttpClientConnectionManager;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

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

public class SecuredHttpExecutor {


    /**
     * Read timeout in milliseconds (18 s), used by the default socket config and by requests
     * without their own config.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 18000;

    /**
     * Assigned only by createHttpClient from the constructor and released by close.
     */
    private CloseableHttpClient httpClient;

    private final MIBIdentifier mibIdentifier;

    public SecuredHttpExecutor(MIBIdentifier mibIdentifier) {
        this.mibIdentifier = mibIdentifier;
        createHttpClient();
    }

    @WorkerThread
    public ExecuteRequestResult executeRequest(final HttpRequestBase request) {
        final String hostname = request.getURI().getHost();
        int port = request.getURI().getPort();

        // A URI without an explicit port reports -1, so the configured remote port takes its
        // place.
        if(port <= 0){
            port = getPort();
        }

        final String hostnameToUse;
        if("default".equals(hostname) || hostname == null || hostname.isEmpty()){
            hostnameToUse = getHost();
        } else {
            hostnameToUse = hostname;
        }

        return executeRequest(request, hostnameToUse, port);
    }

    @WorkerThread
    public ExecuteRequestResult executeRequest(final HttpRequestBase request, final String hostname, final int port) {
        ExecuteRequestResult requestResult;

        try {
            // Failures become a result instead of an exception, so a caller on a worker thread
            // gets an error code rather than a throw.
            requestResult = ExecuteRequestResult.successfulExecution(doExecuteRequest(request, hostname, port));
        } catch (final URISyntaxException uriException) {
            requestResult = ExecuteRequestResult.failedExecution(RequestExecutionCallback.ErrorCode.INVALID_URI, uriException);
        } catch(final Exception exception) {
            // Everything other than a URI syntax error, including IOException from the client and
            // runtime exceptions, maps to GENERAL.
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
     * Applies the same host and port fallback as executeRequest, but leaves exceptions and closing
     * the response to the caller.
     */
    public CloseableHttpResponse executeRequestInternal(final HttpRequestBase request) throws IOException, URISyntaxException {
        final String hostname = request.getURI().getHost();
        int port = request.getURI().getPort();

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

    private CloseableHttpResponse doExecuteRequest(final HttpRequestBase request, final String hostname, final int port) throws IOException, URISyntaxException {
        L.d("Execute regular request for url '%s' using ip '%s' and port '%s'",
                request.getRequestLine().getUri(), hostname, Integer.valueOf(port));

        // Scheme, host and port are replaced whatever the request carried, so even an http URI is
        // sent over https. URIBuilder.build throws URISyntaxException on a bad result, which
        // executeRequest maps to INVALID_URI.
        request.setURI(new URIBuilder(request.getURI())
                .setScheme("https")
                .setHost(hostname)
                .setPort(port).build());

        final RequestConfig requestConfig = request.getConfig();
        // A request without its own config gets the default socket timeout, while an existing
        // config keeps its values. Both cases enable the stale connection check.
        request.setConfig(requestConfig == null
                ? RequestConfig.custom()
                        .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT)
                        .setStaleConnectionCheckEnabled(true)
                        .build()
                : RequestConfig.copy(requestConfig)
                        .setStaleConnectionCheckEnabled(true).build());

        // All requests share this client and its connection pool.
        return httpClient.execute(request);
    }

    private void createHttpClient() {
        // With retries and redirect handling disabled, a failed or redirected exchange reaches the
        // caller unchanged. The correlation interceptors and diagnostic logging run on every
        // request sent by this client.
        final HttpClientBuilder httpClientBuilder =
                HttpClientBuilder.create()
                    .addInterceptorFirst(new HttpResponseHeaderLogInterceptor())
                    .addInterceptorFirst(new HttpCorrelationRequestInterceptor())
                    .addInterceptorLast(new HttpCorrelationResponseInterceptor())
                    .addInterceptorFirst(new HttpRequestHeaderLogInterceptor())
                    .addInterceptorFirst(new HttpRequestBodyLogInterceptor())
                    .addInterceptorLast(new HttpResponseBodyLogInterceptor())
                    .disableAutomaticRetries()
                    .disableRedirectHandling()
                    .disableConnectionState()
                    .setConnectionManager(createConnectionManager())
                    .setContentDecoderRegistry(InputStreamFactories.inputStreamFactoriesAsMap());

        // disableContentCompression() is called only when content compression is disabled.
        if(!ClientLibrary.getInstance().getClientConfiguration().isContentCompressionEnabled()){
                // Without this call, the builder adds Accept-Encoding and decodes gzip and deflate
                // bodies through the map set above.
                httpClientBuilder.disableContentCompression();
        }

        httpClient = httpClientBuilder.build();
    }

    private HttpClientConnectionManager createConnectionManager() {
        // Plain http and https get separate socket factories. doExecuteRequest forces https, so
        // requests from this class connect through RegularCommunicationSocketFactory.
        final Registry socketFactoryRegistry = RegistryBuilder.create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new RegularCommunicationSocketFactory(mibIdentifier))
                .build();

        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        connectionManager.setDefaultConnectionConfig(createDefaultConnectionConfig());
        connectionManager.setDefaultSocketConfig(createDefaultSocketConfig());

        // connection pool limits
        connectionManager.setDefaultMaxPerRoute(10);

        // A single host and port can hold at most 10 of the 50 pooled connections at once.
        connectionManager.setMaxTotal(50);

        // A negative value turns off revalidation of idle pooled connections. Staleness is instead
        // checked per request through the flag set in doExecuteRequest.
        connectionManager.setValidateAfterInactivity(-1);

        return connectionManager;
    }

    private ConnectionConfig createDefaultConnectionConfig(){
        return ConnectionConfig.custom()
                .build();
    }

    private SocketConfig createDefaultSocketConfig(){
        // The same 18 s read timeout applies to every socket the pool opens.
        return SocketConfig.custom()
                .setSoTimeout(DEFAULT_SOCKET_TIMEOUT)
                .build();
    }

    /**
     * Read from the client configuration on each call, so a changed remote host applies to the
     * next request.
     */
    public String getHost() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
    }

    public int getPort() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemotePort();
    }
}
