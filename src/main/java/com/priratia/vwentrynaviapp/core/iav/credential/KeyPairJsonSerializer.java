/*
 * Writes a KeyPair into JSON as one PEM string.
 */
package com.priratia.vwentrynaviapp.core.iav.credential;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;

import org.spongycastle.openssl.PEMWriter;

public class KeyPairJsonSerializer extends JsonSerializer<KeyPair> {
    @Override
    public void serialize(KeyPair keyPair, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Only the private key is encoded; the deserializer takes both halves from whatever key
        // pair the PEM parser returns for this text.
        gen.writeObject(asString(keyPair.getPrivate()));
    }

    private String asString(Object object) throws IOException {
        StringWriter strWriter = new StringWriter();
        PEMWriter writer = new PEMWriter(strWriter);
        writer.writeObject(object);
        // Closing flushes the PEM writer's buffer into the StringWriter; reading the string before
        // this could lose buffered text.
        writer.close();
        strWriter.close();
        return strWriter.toString();
    }
}
