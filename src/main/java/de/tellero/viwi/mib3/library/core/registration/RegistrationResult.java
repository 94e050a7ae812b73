/*
 * Carries the outcome of a registration: a success flag, an optional error code and the client
 * credentials. The package-private Builder is the only way to create one. It writes the flag and
 * error code straight into the result and collects the credential parts in a Credentials.Builder,
 * which build() turns into the credentials attached to the result.
 */
package de.tellero.viwi.mib3.library.core.registration;

import de.tellero.viwi.mib3.library.internal.credentials.Credentials;

import java.security.KeyPair;

import org.spongycastle.cert.X509CertificateHolder;

public class RegistrationResult {
    private boolean successful;
    private ErrorCode errorCode;
    private Credentials credentials;

    public enum ErrorCode {
        GENERAL,
        CONNECTION,
        ABORTED_BY_USER,
        TIMEOUT,
        MISSING_CA_CERTIFICATE
    }

    /**
     * Failed result with error code GENERAL. build() still runs, so credentials holds whatever an
     * empty Credentials.Builder produces.
     */
    static RegistrationResult createGeneralErrorResult() {
        return new Builder(false).setErrorCode(ErrorCode.GENERAL).build();
    }

    /**
     * Private so that instances come only from Builder, which sets the fields directly.
     */
    private RegistrationResult() {
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Set only through Builder.setErrorCode, so it is null whenever the builder never set one.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    static class Builder {
        private final RegistrationResult registrationResult;
        private final Credentials.Builder credentialsBuilder;

        /**
         * The success flag is fixed here. Every other part is optional and may be set in any order
         * before build().
         */
        public Builder(boolean successful) {
            registrationResult = new RegistrationResult();
            registrationResult.successful = successful;

            credentialsBuilder = new Credentials.Builder();
        }

        public Builder setErrorCode(ErrorCode errorCode) {
            registrationResult.errorCode = errorCode;
            return this;
        }

        public Builder setRegistrationResponse(RegistrationResponse registrationResponse) {
            credentialsBuilder.setClientId(registrationResponse.getClientId());
            credentialsBuilder.setSignedClientCertificate(registrationResponse.getSignedClientCertificate());
            return this;
        }

        public Builder setClientKeyPair(final KeyPair generatedKeyPair) {
            credentialsBuilder.setClientKeyPair(generatedKeyPair);
            return this;
        }

        public Builder setMibCertificateChain(X509CertificateHolder mibCertificateChain) {
            credentialsBuilder.setMibCertificateChain(mibCertificateChain);
            return this;
        }

        /**
         * Each call builds the credentials anew but returns the same result instance, so calling
         * build() twice hands back one shared object.
         */
        public RegistrationResult build() {
            registrationResult.credentials = credentialsBuilder.build();
            return registrationResult;
        }
    }
}
