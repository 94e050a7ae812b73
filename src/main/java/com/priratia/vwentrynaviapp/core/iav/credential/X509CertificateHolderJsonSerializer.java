/*
 * Writes a certificate holder into JSON as its PEM text, the string the matching deserializer
 * reads back.
 */
package com.priratia.vwentrynaviapp.core.iav.credential;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.StringWriter;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.openssl.PEMWriter;

public class X509CertificateHolderJsonSerializer extends JsonSerializer<X509CertificateHolder> {

    @Override
    public void serialize(X509CertificateHolder value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        StringWriter certificateWriter = new StringWriter();
        PEMWriter writer = new PEMWriter(certificateWriter);
        writer.writeObject(value);
        // Closing flushes the buffered PEM output into certificateWriter before its text is taken.
        writer.close();
        certificateWriter.close();
        // Given a String, writeObject emits a JSON string value, so the PEM line breaks are
        // escaped inside it.
        gen.writeObject(certificateWriter.toString());
    }

}
