/*
 * Holds one client's credentials for a MIB: a client id, the client key pair, the signed client
 * certificate and the MIB certificate, with the user name read from the signed certificate.
 * Instances are made only through Builder, whose setters all fill one shared instance that build()
 * then hands out.
 */
package de.tellero.viwi.mib3.library.internal.credentials;

import de.tellero.viwi.mib3.library.internal.utils.CertificateUtils;

import java.security.KeyPair;

import org.spongycastle.cert.X509CertificateHolder;

public class Credentials {

    private String clientId;

    private KeyPair clientKeyPair;

    private X509CertificateHolder signedClientCertificate;

    private X509CertificateHolder mibCertificate;


    private Credentials() {
    }

    public String getClientId() {
        return clientId;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }

    public X509CertificateHolder getSignedClientCertificate() {
        return signedClientCertificate;
    }

    public X509CertificateHolder getMibCertificate() {
        return mibCertificate;
    }

    /**
     * Derived by CertificateUtils from signedClientCertificate on every call; nothing is cached.
     */
    public String getUserName() {
        return CertificateUtils.getUserName(signedClientCertificate);
    }

    public static class Builder {

        private Credentials credentials = new Credentials();

        public Builder setClientId(String clientId) {
            this.credentials.clientId = clientId;
            return this;
        }

        public Builder setSignedClientCertificate(X509CertificateHolder signedClientCertificate) {
            this.credentials.signedClientCertificate = signedClientCertificate;
            return this;
        }

        public Builder setClientKeyPair(KeyPair clientKeyPair) {
            this.credentials.clientKeyPair = clientKeyPair;
            return this;
        }

        /**
         * Stores the given holder as the single MIB certificate; only this one holder is kept.
         */
        public Builder setMibCertificateChain(X509CertificateHolder cert) {
            this.credentials.mibCertificate = cert;
            return this;
        }

        /**
         * Returns the very object the setters filled, not a copy, so two build() calls yield the
         * same instance and a setter called afterwards changes a Credentials already handed out.
         */
        public Credentials build() {
            return this.credentials;
        }
    }
}
