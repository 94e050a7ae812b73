/*
 * Carries one identifier and its credentials as a unit that Jackson can write and read. The
 * copying constructor is used when saving and takes the four values through the
 * PersistentCredentials interface, so any implementation can be stored. When loading, Jackson
 * creates instances through the no-argument constructors, and the nested class's field annotations
 * convert keys and certificates to and from PEM text.
 */
package com.priratia.vwentrynaviapp.core.iav;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.priratia.vwentrynaviapp.core.iav.credential.KeyPairJsonDeserializer;
import com.priratia.vwentrynaviapp.core.iav.credential.KeyPairJsonSerializer;
import com.priratia.vwentrynaviapp.core.iav.credential.X509CertificateHolderJsonDeserializer;
import com.priratia.vwentrynaviapp.core.iav.credential.X509CertificateHolderJsonSerializer;

import de.tellero.viwi.mib3.library.api.credentials.PersistentCredentials;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;

import java.security.KeyPair;

import org.spongycastle.cert.X509CertificateHolder;

public class MIBIdentifierCredentialsPair {

    private MIBIdentifier mibIdentifier;
    /**
     * Held as the concrete nested type, not the interface, so Jackson knows which class to create
     * when reading and finds the field annotations.
     */
    private PersistentCredentialsImpl credentials;

    /**
     * Lets Jackson create an empty pair before filling its fields.
     */
    public MIBIdentifierCredentialsPair() {
    }

    public MIBIdentifierCredentialsPair(MIBIdentifier mibIdentifier, PersistentCredentials credentials) {
        this.mibIdentifier = mibIdentifier;
        // The values are taken over by reference into a fresh object, so the annotated serializers
        // apply whatever class the caller passed in.
        this.credentials = new PersistentCredentialsImpl();
        this.credentials.clientId = credentials.getClientId();
        this.credentials.clientKeyPair = credentials.getClientKeyPair();
        this.credentials.mibCertificate = credentials.getMibCertificate();
        this.credentials.signedClientCertificate = credentials.getSignedClientCertificate();
    }

    public PersistentCredentialsImpl getCredentials() {
        return credentials;
    }

    public MIBIdentifier getMibIdentifier() {
        return mibIdentifier;
    }


    public static class PersistentCredentialsImpl implements PersistentCredentials {

        private String clientId;

        /**
         * Written as PEM text of the private key alone; reading expects that text to parse into a
         * full key pair.
         */
        @JsonDeserialize(using = KeyPairJsonDeserializer.class)
        @JsonSerialize(using = KeyPairJsonSerializer.class)
        private KeyPair clientKeyPair;

        /**
         * Both certificates use the same pair of PEM converters.
         */
        @JsonDeserialize(using = X509CertificateHolderJsonDeserializer.class)
        @JsonSerialize(using = X509CertificateHolderJsonSerializer.class)
        private X509CertificateHolder mibCertificate;

        @JsonDeserialize(using = X509CertificateHolderJsonDeserializer.class)
        @JsonSerialize(using = X509CertificateHolderJsonSerializer.class)
        private X509CertificateHolder signedClientCertificate;

        public PersistentCredentialsImpl() {
        }

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public KeyPair getClientKeyPair() {
            return clientKeyPair;
        }

        @Override
        public X509CertificateHolder getMibCertificate() {
            return mibCertificate;
        }

        @Override
        public X509CertificateHolder getSignedClientCertificate() {
            return signedClientCertificate;
        }

    }
}
