/*
 * Grants and lists privileges for the connected client through the secured HTTP executor that
 * Connection holds. Both public methods first look up stored credentials for the connection's MIB
 * identifier, so Connection.connect must have completed first. They then send their request
 * through executeRequest. executeRequest turns a 200 or 201 response into a ResponseObject and
 * every other outcome into null. Callers therefore see failure only as false or as an empty list.
 */
package de.tellero.viwi.mib3.library.api.privileges;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.core.ResponseObject;
import de.tellero.viwi.mib3.library.core.connection.Connection;
import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrivilegesService {

	private final Connection connection;

	public PrivilegesService(Connection connection) {
		this.connection = connection;
	}

	@WorkerThread
	public boolean requestPrivileges(String resourceName, PrivilegeAction[] actions) {
		Credentials credentials = CredentialsProvider.getInstance().findCredentials(connection.getMIBIdentifier());
		// Without stored credentials or a client id, no request is sent and the method returns
		// false.
		if (credentials != null && credentials.getClientId() != null) {
			PrivilegeRequest privilegeRequest = new PrivilegeRequest();
			privilegeRequest.setActions(actions);
			privilegeRequest.setName(resourceName);
			String clientId = credentials.getClientId();
			// The client is referenced by path, so client id abc gives "/auth/clients/abc".
			privilegeRequest.setClient("/auth/clients/" + clientId);

			HttpPost httpPost = new HttpPost("/auth/privileges");
			String jsonBody = privilegeRequest.toJson();
			L.v("Privileges request body: %s", jsonBody);
			httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
			ResponseObject responseObject = executeRequest(httpPost);
			// True only when the HTTP status was 200 or 201 and the body's status field reads ok.
			return (responseObject != null && responseObject.isSuccessful());
		}
		return false;
	}

	@WorkerThread
	public List<Privilege> getAllPrivileges() {
		List<Privilege> result = new ArrayList<>();
		Credentials credentials = CredentialsProvider.getInstance().findCredentials(connection.getMIBIdentifier());
		// With no credentials, the empty list is returned without sending any request.
		if (credentials != null) {
			HttpGet request = new HttpGet("/auth/privileges/?user=" + credentials.getClientId());
			ResponseObject responseObject = executeRequest(request);
			if (responseObject != null && responseObject.isSuccessful()) {
				// Each data element is parsed as its own JSON document. One that fails to parse is
				// logged and skipped, so the list may hold fewer entries than the response did.
				for (String data : responseObject.getData()) {
					try {
						Privilege privilege = JsonUtils.objectMapper().readValue(data, Privilege.class);
						result.add(privilege);
					} catch (IOException e) {
						L.e(e, "Could not extract privilege object from json: '%s'", data);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Executes the request and closes the response in every case. It returns null on any status
	 * other than 200 or 201, and on any exception, including the one thrown when connect has not
	 * yet created a secured executor.
	 */
	private ResponseObject executeRequest(HttpRequestBase request) {
		CloseableHttpResponse response = null;
		try {
			response = connection.getSecuredHttpExecutor().executeRequestInternal(request);
			if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201) {
				String json = EntityUtils.toString(response.getEntity());
				return JsonUtils.objectMapper().readValue(json, ResponseObject.class);
			}
			return null;
		} catch (Exception e) {
			L.e(e, "Could not retrieve user privileges");
			return null;
		} finally {
			CommonUtils.closeSilently(response);
		}
	}
}
