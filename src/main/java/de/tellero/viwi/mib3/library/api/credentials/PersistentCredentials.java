package de.tellero.viwi.mib3.library.api.credentials;

import java.security.KeyPair;

import org.spongycastle.cert.X509CertificateHolder;

/**
 * This is a simple data holder which can be used to persist and restore the state of credentials and certificates
 * used for secure communication with the MIB.
 *
 * It is offered through {@link CredentialsStorageProvider} for persisting.
 */
public interface PersistentCredentials {

    String getClientId();

    KeyPair getClientKeyPair();

    X509CertificateHolder getSignedClientCertificate();

    /**
     * The MIB's certificate is kept together with the client's key pair and signed certificate, so
     * one object restores the full state.
     */
    X509CertificateHolder getMibCertificate();
}
