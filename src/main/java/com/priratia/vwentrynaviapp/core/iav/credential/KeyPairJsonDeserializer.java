/*
 * Rebuilds a KeyPair from a PEM string stored in JSON, the text that KeyPairJsonSerializer writes.
 * deserialize reads the string and lets the PEM parser produce a key pair object. getKeyPair then
 * turns that object's public and private key info into ECDSA keys through a Bouncy Castle key
 * factory.
 */
package com.priratia.vwentrynaviapp.core.iav.credential;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;

public class KeyPairJsonDeserializer extends JsonDeserializer<KeyPair> {

    @Override
    public KeyPair deserialize(JsonParser jp, DeserializationContext context) throws IOException {
        String pemString = jp.readValueAs(String.class);
        final PEMParser pemReader = new PEMParser(new StringReader(pemString));
        // The cast assumes the PEM holds a key pair; if the text holds no PEM object the parser
        // returns null, and the resulting NullPointerException in getKeyPair comes back as an
        // IOException.
        PEMKeyPair pemKeyPair = (PEMKeyPair) pemReader.readObject();
        return getKeyPair(pemKeyPair);
    }

    private KeyPair getKeyPair(final PEMKeyPair pemKeyPair) throws IOException {
        try {
            // use the bouncy castle provider for the ECDSA key factory
            BouncyCastleProvider provider = new BouncyCastleProvider();
            KeyFactory keyGen = KeyFactory.getInstance("ECDSA", provider);
            // The public part is encoded as X.509 SubjectPublicKeyInfo and the private part as
            // PKCS#8, the encodings these two key specs accept.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pemKeyPair.getPublicKeyInfo().getEncoded());
            PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(pemKeyPair.getPrivateKeyInfo().getEncoded());
            PublicKey pubKey = keyGen.generatePublic(pubKeySpec);
            PrivateKey priKey = keyGen.generatePrivate(priKeySpec);
            return new KeyPair(pubKey, priKey);
        } catch (Exception ex) {
            // Any failure, including a key that is not elliptic-curve, becomes an IOException,
            // which Jackson passes on to the caller reading the JSON.
            throw new IOException("unable to convert key pair: " + ex.getMessage(), ex);
        }
    }
}
