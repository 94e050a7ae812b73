/*
 * Turns a JSON string back into a certificate holder by handing it to
 * CertificateUtils.certificateFromString.
 */
package com.priratia.vwentrynaviapp.core.iav.credential;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import de.tellero.viwi.mib3.library.internal.utils.CertificateUtils;

import java.io.IOException;

import org.spongycastle.cert.X509CertificateHolder;

public class X509CertificateHolderJsonDeserializer extends JsonDeserializer<X509CertificateHolder> {

    @Override
    public X509CertificateHolder deserialize(JsonParser jp, DeserializationContext context) throws IOException {
        String valueAsString = jp.readValueAs(String.class);

        try {
            return CertificateUtils.certificateFromString(valueAsString);
        } catch (Exception e) {
            // Every failure is rethrown as an IOException whose message includes the input text,
            // so a bad stored value shows up in the error.
            throw new IOException("Could not convert string value to X509CertificateHolder. String: " + valueAsString, e);
        }
    }

}
