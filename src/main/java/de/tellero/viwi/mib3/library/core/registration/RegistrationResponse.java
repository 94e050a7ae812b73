/*
 * Holds the outcome of the registration POST. It is built either from a 201 body by fromJson or,
 * for failed requests, by createErrorResponse, which carries only an error code. The private
 * constructor leaves these two factories as the only way to create one.
 */
package de.tellero.viwi.mib3.library.core.registration;

import de.tellero.viwi.mib3.library.core.registration.RegistrationResult.ErrorCode;
import de.tellero.viwi.mib3.library.internal.utils.CertificateUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cert.X509CertificateHolder;

class RegistrationResponse {

    private boolean success;
    private String clientId;
    private X509CertificateHolder signedClientCertificate;
    private ErrorCode errorCode;

    public static RegistrationResponse fromJson(String raw) throws IOException, JSONException {
        JSONObject object = new JSONObject(raw);

        RegistrationResponse response = new RegistrationResponse();
        // Success depends only on the status field, compared case-insensitively with OK; a missing
        // status throws JSONException. When the status is not OK, the client id, the certificate
        // and the error code all stay null.
        response.success = "OK".equalsIgnoreCase(object.getString("status"));

        if (response.isSuccess()) {
            JSONObject data = object.getJSONObject("data");
            response.clientId = data.getString("id");

            String cert = data.getString("certificate");
            response.signedClientCertificate = CertificateUtils.certificateFromString(cert);
        }

        return response;
    }

    public static RegistrationResponse createErrorResponse(ErrorCode ec) {
        RegistrationResponse r = new RegistrationResponse();
        r.success = false;
        r.errorCode = ec;
        return r;
    }

    private RegistrationResponse() {

    }

    public boolean isSuccess() {
        return success;
    }

    public String getClientId() {
        return clientId;
    }

    public X509CertificateHolder getSignedClientCertificate() {
        return signedClientCertificate;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
