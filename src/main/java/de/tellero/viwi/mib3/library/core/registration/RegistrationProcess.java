/*
 * Registers this client with the configured remote host. registerNewClient creates a key pair and
 * a self-signed certificate, opens a RegistrationSocket with them, posts the certificate to
 * /auth/clients and then downloads the ECU_CA.cer certificate. The socket picks one of two flows.
 * The non-VKMS flow hands the user a RegistrationConfirmation and waits for it together with the
 * registration response; the VKMS flow only reports the vin and waits for the response. The POST
 * runs on the caller's executor while the calling thread waits. Every request goes through
 * executeHttpRequest, using the connection, processor and context fields set up at the start of
 * the run.
 */
package de.tellero.viwi.mib3.library.core.registration;

import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode.ABORTED_BY_USER;
import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode.CONNECTION;
import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode.GENERAL;
import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode.MISSING_CA_CERTIFICATE;
import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode.TIMEOUT;
import static de.tellero.viwi.mib3.library.core.registration.RegistrationResult.createGeneralErrorResult;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.api.ClientContext;
import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.core.http.HttpProcessorFactory;
import de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.network.RegistrationSocket;
import de.tellero.viwi.mib3.library.internal.utils.CertificateUtils;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.DefaultBHttpClientConnection;
import cz.msebera.android.httpclient.message.BasicHttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.message.BasicHttpRequest;
import cz.msebera.android.httpclient.protocol.HttpCoreContext;
import cz.msebera.android.httpclient.protocol.HttpProcessor;
import cz.msebera.android.httpclient.protocol.HttpRequestExecutor;
import cz.msebera.android.httpclient.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cert.X509CertificateHolder;

public class RegistrationProcess {

    /**
     * Per-run HTTP state, created in createHttpClient and openTlsConnect. executeHttpRequest uses
     * it for every request of the run, including the POST made from the executor thread.
     */
    private HttpProcessor httpProcessor;
    private DefaultBHttpClientConnection httpClientConnection;
    private HttpCoreContext httpCoreContext;
    /**
     * Set in openTlsConnect; the socket also chooses the flow and supplies either the pairing
     * number or the vin.
     */
    private RegistrationSocket registrationSocket;

    /**
     * Generated for each run; its public half goes into the self-signed certificate and the whole
     * pair is returned in a successful result.
     */
    private KeyPair keyPair;
    /**
     * Signed with keyPair's private key; it is both handed to the registration socket and posted
     * in the registration request.
     */
    private X509CertificateHolder selfSignedCertificate;

    /**
     * Blocks the calling thread until registration ends, and the executor must be able to run the
     * POST while this thread waits on it. Socket errors map to CONNECTION and other exceptions to
     * GENERAL. The connection is closed in the finally block before the result goes to the
     * callback.
     */
    @WorkerThread
    public RegistrationResult registerNewClient(ClientContext clientContext, ExecutorService executorService) {
        RegistrationProcessCallback callback = clientContext.getRegistrationProcessCallback();

        RegistrationResult result = null;
        L.d("Start registration process for app '%s'", callback.getAppName());
        try {
            // Must come before openTlsConnect, which binds the socket to the connection created
            // here.
            createHttpClient();

            keyPair = CertificateUtils.generateKeyPair();
            selfSignedCertificate = CertificateUtils.selfSignCertificate(
                    CertificateUtils.createCertificationRequest(callback.getAppName(), keyPair), keyPair.getPrivate());

            openTlsConnect(selfSignedCertificate, keyPair.getPrivate());

            // The socket, not the caller, decides the flow; only the non-VKMS flow asks the user
            // to confirm.
            if (registrationSocket.isNonVkmsRegistration()) {
                result = performNonVkmsRegistration(callback, executorService);
            } else {
                result = performVkmsRegistration(callback, executorService);
            }
        } catch (SocketException e) {
            // Caught before the general handler so that these failures report CONNECTION instead
            // of GENERAL.
            L.e(e, "Could not perform registration process. Connection error");
            result = new RegistrationResult.Builder(false).setErrorCode(CONNECTION).build();
        } catch (Exception e) {
            L.e(e, "Could not perform registration process.");
            result = createGeneralErrorResult();
        } finally {
            CommonUtils.closeSilently(httpClientConnection);
            // Ensures the callback and the caller never receive a null result.
            if (null == result) {
                result = createGeneralErrorResult();
            }
            // Runs in finally, so failures are reported to the client as well as returned.
            callback.registrationProcessDone(result);
        }

        return result;
    }

    /**
     * Gives the user a confirmation carrying the pairing number, runs the POST in parallel and
     * waits on the confirmation's latch of two counts. Confirming takes one count and a successful
     * response the other; a cancel or a failed response each take both, ending the wait at once.
     * For example, confirm plus a 201 response releases the wait and the CA certificate is
     * fetched. A cancel returns ABORTED_BY_USER without waiting for the server.
     */
    private RegistrationResult performNonVkmsRegistration(RegistrationProcessCallback callback, ExecutorService executorService) throws InterruptedException, ExecutionException {
        L.d("Perform registration using Non-VKMS");

        RegistrationConfirmation confirmation = new RegistrationConfirmation(registrationSocket.getPairingNumber());

        // Called before the POST is submitted, so the user sees the pairing number while the
        // request is still pending.
        callback.registrationProcessStarted(confirmation);

        RegistrationResult result;

        L.v("Registration process started. Create new key pair and certificate signing request");

        // run registration request in another thread
        RegistrationRequest registrationRequest = new RegistrationRequest(selfSignedCertificate);
        // The confirmation is passed in so that the task's finally block counts the latch down on
        // every outcome.
        Callable<RegistrationResponse> registrationRequestExecution = createRegistrationRequestExecution(registrationRequest, confirmation);
        Future<RegistrationResponse> registrationResponseFuture = executorService.submit(registrationRequestExecution);

        // Waits at most 150 seconds. An interrupt is only logged and leaves the flags as they are,
        // so the checks below act on whatever has been recorded so far.
        confirmation.awaitConfirmation();

        // Cancel is checked first, so it wins even over a response that has already arrived.
        if (confirmation.hasUserCanceledRegistration()) {
            result = new RegistrationResult.Builder(false).setErrorCode(ABORTED_BY_USER).build();
            // Interrupts the executor thread if the POST is still running; any response is
            // discarded.
            registrationResponseFuture.cancel(true);
            return result;
        } else {
            if (confirmation.isConfirmationTimeout()) {
                result = new RegistrationResult.Builder(false).setErrorCode(TIMEOUT).build();
                registrationResponseFuture.cancel(true);
                return result;
            } else {
                RegistrationResponse registrationResponse = null;
                // False when the latch opened without a response, for instance after an
                // interrupted wait; the flow then continues into the certificate fetch with a null
                // response.
                if (confirmation.isRegistrationResponseReceived()) {
                    // The flag is set in the task's finally block just before it returns, so get()
                    // only waits for the task to finish.
                    registrationResponse = registrationResponseFuture.get();
                    // had error
                    if (!registrationResponse.isSuccess()) {
                        result = new RegistrationResult.Builder(false).setErrorCode(registrationResponse.getErrorCode()).build();
                        return result;
                    }

                }

                // Any failure in the two certificate requests yields null, which turns the run
                // into MISSING_CA_CERTIFICATE.
                X509CertificateHolder mibCertificate = fetchCertificate();

                if (null != mibCertificate) {
                    result = new RegistrationResult.Builder(true)
                            .setClientKeyPair(keyPair)
                            .setMibCertificateChain(mibCertificate)
                            .setRegistrationResponse(registrationResponse)
                            .build();
                } else {
                    L.e("Could not fetch required CA certificate.");
                    result = new RegistrationResult.Builder(false)
                            .setErrorCode(MISSING_CA_CERTIFICATE)
                            .build();
                }
            }
        }

        return result;
    }

    /**
     * Reports the socket's vin to the callback, then blocks on the POST with no confirmation step.
     * A failed response returns its error code; otherwise the CA certificate is fetched as in the
     * non-VKMS flow.
     */
    private RegistrationResult performVkmsRegistration(RegistrationProcessCallback callback, ExecutorService executorService) throws InterruptedException, ExecutionException {
        L.d("Perform registration using VKMS");
        callback.registrationProcessStarted(registrationSocket.getVin());

        RegistrationResult result;

        L.v("Registration process started. Create new key pair and certificate signing request");
        // run registration request in another thread
        RegistrationRequest registrationRequest = new RegistrationRequest(selfSignedCertificate);
        // No confirmation object, so the task's finally block leaves the latch alone.
        Callable<RegistrationResponse> registrationRequestExecution = createRegistrationRequestExecution(registrationRequest, null);
        Future<RegistrationResponse> registrationResponseFuture = executorService.submit(registrationRequestExecution);
        // Future.get() has no time limit here; the wait is bounded by the socket's 180 second read
        // timeout.
        RegistrationResponse registrationResponse = registrationResponseFuture.get();
        // had error
        if (!registrationResponse.isSuccess()) {
            return new RegistrationResult.Builder(false).setErrorCode(registrationResponse.getErrorCode()).build();
        }

        X509CertificateHolder mibCertificate = fetchCertificate();

        if (null != mibCertificate) {
            result = new RegistrationResult.Builder(true)
                    .setClientKeyPair(keyPair)
                    .setMibCertificateChain(mibCertificate)
                    .setRegistrationResponse(registrationResponse)
                    .build();
        } else {
            L.e("Could not fetch required CA certificate.");
            result = new RegistrationResult.Builder(false)
                    .setErrorCode(MISSING_CA_CERTIFICATE)
                    .build();
        }
        return result;
    }

    /**
     * Sets up the processor, the context and a connection that is not yet bound. Host and port
     * come from the client configuration, which openTlsConnect reads again.
     */
    private void createHttpClient() {
        httpProcessor = HttpProcessorFactory.createHttpProcessor();
        httpCoreContext = HttpCoreContext.create();
        HttpHost target = new HttpHost(getHost(), getPort());
        httpCoreContext.setTargetHost(target);
        // 8192 is the connection's buffer size in bytes.
        httpClientConnection = new DefaultBHttpClientConnection(8192);
    }

    /**
     * Connects with a 3 second timeout, then sets a 180 second read timeout, longer than the 150
     * second confirmation wait. Binding the socket afterwards makes every request of the run
     * travel over it.
     */
    private void openTlsConnect(X509CertificateHolder clientCertificate, PrivateKey privateKey) throws IOException {
        registrationSocket = new RegistrationSocket(clientCertificate, privateKey);
        registrationSocket.connect(new InetSocketAddress(getHost(), getPort()), 3000);
        registrationSocket.setSoTimeout(180000);
        httpClientConnection.bind(registrationSocket);
    }

    /**
     * Builds the POST task run on the executor; exceptions do not escape it. Status 201 parses the
     * body into a response, 409 maps to ABORTED_BY_USER, 503 to TIMEOUT, and any other status to
     * GENERAL.
     */
    @NonNull
    private Callable<RegistrationResponse> createRegistrationRequestExecution(
            final RegistrationRequest registrationRequest,
            final RegistrationConfirmation registrationConfirmation) {

        return new Callable<RegistrationResponse>() {

            @Override
            public RegistrationResponse call() {
                // Stays false for every outcome except status 201; the finally block reports it to
                // the confirmation, where false takes both latch counts.
                boolean registrationResponseSuccessful = false;
                RegistrationResponse response = null;

                L.d("Perform registration request on url '/auth/clients'");
                try {
                    BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/auth/clients");
                    request.addHeader("Accept", "application/json");
                    // The body is RegistrationRequest.toJson, which holds the client certificate
                    // in PEM form.
                    request.setEntity(new StringEntity(
                            registrationRequest.toJson(),
                            ContentType.APPLICATION_JSON
                    ));

                    HttpResponse regResponse = executeHttpRequest(request);
                    int statusCode = regResponse.getStatusLine().getStatusCode();
                    L.d("Received response status '%s' on registration request.", statusCode);
                    switch (statusCode) {
                        case 201:
                            // UTF-8 is used only when the entity names no charset.
                            String body = EntityUtils.toString(regResponse.getEntity(), "utf-8");
                            registrationResponseSuccessful = true;
                            response = RegistrationResponse.fromJson(body);
                            break;
                        case 409:
                            response = RegistrationResponse.createErrorResponse(ABORTED_BY_USER);
                            break;
                        case 503:
                            response = RegistrationResponse.createErrorResponse(TIMEOUT);
                            break;
                        default:
                            response = RegistrationResponse.createErrorResponse(GENERAL);
                            break;
                    }

                    return response;
                } catch (Exception e) {
                    L.e(e, "Could not perform client registration");
                    ErrorCode errorCode = ErrorCode.GENERAL;
                    // Only the direct cause is inspected. An exception whose cause is a
                    // SocketTimeoutException gives TIMEOUT; any other exception, including one
                    // with no cause, gives GENERAL.
                    response = RegistrationResponse.createErrorResponse(e.getCause() != null ? (e.getCause() instanceof SocketTimeoutException ? TIMEOUT : errorCode) : errorCode);

                    return response;
                } finally {
                    // Runs on every path, including exceptions, so a waiting non-VKMS flow is
                    // always counted down.
                    if (null != registrationConfirmation) {
                        registrationConfirmation.registrationResponseReceived(registrationResponseSuccessful);
                    }
                }
            }
        };
    }

    /**
     * Makes two GETs on the shared connection. The first reads the fileUri of ECU_CA.cer from
     * /auth/certificates, and the second downloads that location and parses the body with
     * CertificateUtils. Any non-200 status or exception is logged and returns null.
     */
    private X509CertificateHolder fetchCertificate() {
        X509CertificateHolder certificate = null;
        L.d("Fetch certificate for name '%s'", "ECU_CA.cer");
        try {
            L.v("Fetch certificate metadata from url '/auth/certificates'");
            BasicHttpRequest request = new BasicHttpRequest("GET", String.format("/auth/certificates?name=%s&$fields=fileUri", "ECU_CA.cer"));
            request.setHeader("Accept", "application/json");

            HttpResponse response = executeHttpRequest(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                String certificateUrl = getCertificateLocation(response);
                L.v("Fetch raw certificate from url '%s'", certificateUrl);
                // The returned fileUri is sent as the request target over the same connection.
                BasicHttpRequest fetchCertReq = new BasicHttpRequest("GET", certificateUrl);
                fetchCertReq.addHeader("Accept", "application/pkix-cert");
                response = executeHttpRequest(fetchCertReq);

                statusCode = response.getStatusLine().getStatusCode();
                if (200 == statusCode) {
                    certificate = CertificateUtils.certificateFromString(EntityUtils.toString(response.getEntity(), "utf-8"));
                } else {
                    L.e("Received wrong response status on fetch raw certificate request. Status: %s", statusCode);
                }
            } else {
                L.e("Received wrong response status on fetch certificate metadata request. Status: %s", statusCode);
            }
        } catch (Exception e) {
            L.e(e, "Could not fetch certificate for name '%s'", "ECU_CA.cer");
        }

        return certificate;
    }

    /**
     * Accepts data as either a single object or an array, in which case the first element is used.
     * A missing data or fileUri key, or an empty array, throws JSONException, which
     * fetchCertificate turns into a null certificate.
     */
    private String getCertificateLocation(HttpResponse response) throws IOException, JSONException {
        String body = EntityUtils.toString(response.getEntity(), "utf-8");
        JSONObject o = new JSONObject(body);
        Object data = o.get("data");
        JSONObject cert = data instanceof JSONArray ? ((JSONArray) data).getJSONObject(0) : (JSONObject) data;
        String fileUri = cert.getString("fileUri");
        return fileUri;
    }

    /**
     * Runs one exchange on the bound connection. preProcess applies the processor's request
     * interceptors, execute sends the request and reads the response, and postProcess applies the
     * response interceptors; the same context is passed to all three.
     */
    private HttpResponse executeHttpRequest(HttpRequest request) throws HttpException, IOException {
        HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
        requestExecutor.preProcess(request, httpProcessor, httpCoreContext);
        HttpResponse response = requestExecutor.execute(request, httpClientConnection, httpCoreContext);
        requestExecutor.postProcess(response, httpProcessor, httpCoreContext);

        return response;
    }

    /**
     * Read from the library singleton's configuration on each call; createHttpClient and
     * openTlsConnect both call it, together with getPort.
     */
    private String getHost() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
    }

    private int getPort() {
        return ClientLibrary.getInstance().getClientConfiguration().getRemotePort();
    }
}
