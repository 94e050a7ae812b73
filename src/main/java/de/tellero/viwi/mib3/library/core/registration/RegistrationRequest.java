/*
 * Builds the JSON body of the registration POST: the self-signed client certificate is written as
 * PEM text into a string and stored under the key certificate.
 */
package de.tellero.viwi.mib3.library.core.registration;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.openssl.PEMWriter;

class RegistrationRequest {

    private final X509CertificateHolder selfSignedClientCertificate;

    public RegistrationRequest(X509CertificateHolder selfSignedClientCertificate) {
        this.selfSignedClientCertificate = selfSignedClientCertificate;
    }

    public String toJson() throws IOException, JSONException {
        JSONObject json = new JSONObject();

        StringWriter out = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(out);
        pemWriter.writeObject(selfSignedClientCertificate);

        pemWriter.close();
        out.close();

        json.put("certificate", out.toString());

        // Indented by two spaces per level; the line breaks of the PEM text are escaped inside the
        // JSON string.
        return json.toString(2);
    }
}
