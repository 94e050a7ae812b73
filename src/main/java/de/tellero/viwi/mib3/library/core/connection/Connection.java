/*
 * Manages the link to one MIB. connect fetches the MIB identifier over plain HTTP, registers the
 * client when no credentials are stored for it, then builds a secured HTTP executor and probes the
 * service registry with it. The identifier and the executor are shared state that later calls
 * depend on. getSecuredHttpExecutor, both websocket factories and services such as
 * PrivilegesService therefore need connect to run first. connect, disconnect and
 * getSecuredHttpExecutor are synchronized on the instance; getMIBIdentifier and isNotConnected are
 * not.
 */
package de.tellero.viwi.mib3.library.core.connection;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.message.BasicHttpRequest;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.support.annotation.WorkerThread;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import de.tellero.viwi.mib3.library.api.ClientContext;
import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.lookup.ServiceInfo;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.core.ResponseObject;
import de.tellero.viwi.mib3.library.core.http.SecuredHttpExecutor;
import de.tellero.viwi.mib3.library.core.http.UnsecureHttpExecutor;
import de.tellero.viwi.mib3.library.core.registration.RegistrationProcess;
import de.tellero.viwi.mib3.library.core.registration.RegistrationResult;
import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.network.ViwiWebsocketSSLSocketFactory;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connection {

	private MIBIdentifier mibIdentifier;
	/**
	 * One-thread pool passed to every registration this connection starts.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(1);
	/**
	 * Null until connect gets past identifier loading and registration; isNotConnected tests
	 * exactly this field.
	 */
	private SecuredHttpExecutor securedHttpExecutor;

	/**
	 * Loads the MIB identifier, registers this client if no stored credentials
	 * exist for it and checks the connection to the service registry.
	 */
	@WorkerThread
	public synchronized ConnectResult connect(ClientContext clientContext) {
		ConnectResult connectResult;
		CredentialsProvider credentialsProvider = CredentialsProvider.getInstance();
		// Overwrites the stored identifier on every call, with null if loading fails.
		mibIdentifier = fetchMIBIdentifier();
		if (mibIdentifier != null) {
			Credentials credentials = credentialsProvider.findCredentials(mibIdentifier);
			// First contact with this MIB: the new credentials are registered and stored before
			// the secured executor, which takes the same identifier, is built.
			if (credentials == null) {
				L.d("Perform new registration for MIB %s", mibIdentifier.getId());
				RegistrationProcess registrationProcess = new RegistrationProcess();
				RegistrationResult registrationResult = registrationProcess.registerNewClient(clientContext, executorService);
				if (!registrationResult.isSuccessful()) {
					L.e("Registration failed with error code: %s", registrationResult.getErrorCode());
					// Returns early and leaves securedHttpExecutor as it was. The registration
					// error is translated by getErrorCodeForRegistrationResult.
					connectResult = ConnectResult.error(mibIdentifier, getErrorCodeForRegistrationResult(registrationResult));
					return connectResult;
				} else {
					credentials = registrationResult.getCredentials();
					credentialsProvider.addOrReplaceCredentials(mibIdentifier, credentials);
				}
			} else {
				L.d("Found stored credentials for MIB %s", mibIdentifier.getId());
			}
			// The executor is created even if the following probe fails, so a failed check still
			// leaves isNotConnected false.
			securedHttpExecutor = createConnection();
			connectResult = checkConnection();
		} else {
			String message = "MIB identifier could not be loaded";
			L.e(message);
			// mibIdentifier is null here, so the result carries no identifier.
			connectResult = ConnectResult.error(mibIdentifier, ConnectResult.ErrorCode.NO_MIB_IDENTIFIER);
		}
		return connectResult;
	}

	@WorkerThread
	public synchronized void disconnect() {
		// Closes the executor but keeps the reference. A warning is logged when connect never
		// created one.
		if (securedHttpExecutor != null) {
			securedHttpExecutor.close();
		} else {
			L.w("Called disconnect while not connected.");
		}
	}

	/**
	 * @return {@link SecuredHttpExecutor} or null if no connection was established.
	 */
	public synchronized SecuredHttpExecutor getSecuredHttpExecutor() {
		return securedHttpExecutor;
	}

	/**
	 * Not synchronized; returns null before connect and after a failed identifier load.
	 */
	public MIBIdentifier getMIBIdentifier() {
		return mibIdentifier;
	}

	public WebSocket createWebsocket() throws IOException {
		WebSocketFactory webSocketFactory = new WebSocketFactory();
		// Allows 3000 ms to open the socket. The TLS socket factory uses the identifier that
		// connect set.
		webSocketFactory.setConnectionTimeout(3000);
		webSocketFactory.setSSLSocketFactory(new ViwiWebsocketSSLSocketFactory(mibIdentifier));
		return webSocketFactory.createSocket("wss://" + getHost() + ":" + getPort());
	}

	public WebSocket createWebsocket(ServiceInfo serviceInfo) throws IOException {
		WebSocketFactory webSocketFactory = new WebSocketFactory();
		webSocketFactory.setConnectionTimeout(3000);
		webSocketFactory.setSSLSocketFactory(new ViwiWebsocketSSLSocketFactory(mibIdentifier));
		// Same as above, except that the port comes from serviceInfo instead of the client
		// configuration.
		return webSocketFactory.createSocket("wss://" + getHost() + ":" + serviceInfo.getPort());
	}

	public boolean isNotConnected() {
		return securedHttpExecutor == null;
	}

	private SecuredHttpExecutor createConnection() {
		return new SecuredHttpExecutor(mibIdentifier);
	}

	/**
	 * Reads the identifier from GET /auth through a plain executor. Any failure yields null,
	 * whether from the network, from parsing or from an unsuccessful response. The executor is
	 * closed in every case.
	 */
	private MIBIdentifier fetchMIBIdentifier() {
		UnsecureHttpExecutor unsecureHttpExecutor = new UnsecureHttpExecutor();
		BasicHttpRequest httpRequest = new BasicHttpRequest("GET", "/auth");
		try {
			String json = EntityUtils.toString(unsecureHttpExecutor.executeRequest(httpRequest).getEntity());
			ResponseObject responseObject = JsonUtils.objectMapper().readValue(json, ResponseObject.class);
			return MIBIdentifier.fromResponseObject(responseObject);
		} catch (Exception e) {
			L.e(e, "Error loading MIB identifier using ip: " + unsecureHttpExecutor.getHost());
			return null;
		} finally {
			unsecureHttpExecutor.close();
		}
	}

	private ConnectResult checkConnection() {
		ConnectResult connectResult;
		try {
			URI fetchClientIdURI = new URIBuilder()
					.setScheme("https").setHost(getHost())
					.setPort(getPort())
					.build();
			HttpGet httpGet = new HttpGet(fetchClientIdURI);
			CloseableHttpResponse response = securedHttpExecutor.executeRequestInternal(httpGet);
			// Only status 200 counts as reachable. Any other status becomes
			// SERVICE_REGISTRY_CONNECTION_ERROR, with the status line in the details.
			if (response.getStatusLine().getStatusCode() == 200) {
				connectResult = ConnectResult.ok(mibIdentifier);
			} else {
				String message = String.format("Could not check connection to service registry. Http status: '%s'", response.getStatusLine());
				connectResult = ConnectResult.error(mibIdentifier, ConnectResult.ErrorCode.SERVICE_REGISTRY_CONNECTION_ERROR, message);
			}
		} catch (Exception e) {
			String message = "Could not check connection to service registry. Reason: " + e.getMessage();
			L.e(e, message);
			connectResult = ConnectResult.error(mibIdentifier, ConnectResult.ErrorCode.SERVICE_REGISTRY_CONNECTION_ERROR, message);
		}
		return connectResult;
	}

	/**
	 * Host and port are read from the library-wide client configuration on each call.
	 */
	private String getHost() {
		return ClientLibrary.getInstance().getClientConfiguration().getRemoteHost();
	}

	private int getPort() {
		return ClientLibrary.getInstance().getClientConfiguration().getRemotePort();
	}

	/**
	 * Only ABORTED_BY_USER and TIMEOUT have their own codes; every other registration error
	 * becomes REGISTRATION_GENERAL.
	 */
	private ConnectResult.ErrorCode getErrorCodeForRegistrationResult(RegistrationResult registrationResult) {
		ConnectResult.ErrorCode errorCode;
		switch (registrationResult.getErrorCode()) {
			case ABORTED_BY_USER:
				errorCode = ConnectResult.ErrorCode.REGISTRATION_ABORT_BY_USER;
				break;
			case TIMEOUT:
				errorCode = ConnectResult.ErrorCode.REGISTRATION_TIMEOUT;
				break;
			default:
				errorCode = ConnectResult.ErrorCode.REGISTRATION_GENERAL;
		}
		return errorCode;
	}

}
