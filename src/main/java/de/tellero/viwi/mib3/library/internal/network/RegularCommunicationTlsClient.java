/*
 * Configures a spongycastle TLS client that offers one ECDHE-ECDSA AES-128-GCM suite and
 * authenticates both sides with material from a Credentials object. During the handshake the
 * library calls getAuthentication. The returned object's notifyServerCertificate checks the
 * server's first certificate against the MIB CA certificate. Its getClientCredentials supplies the
 * client certificate when the server asks for one. Both callbacks read the shared credentials
 * field, so it must hold the MIB certificate, the signed client certificate and the key pair
 * before connecting.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.internal.credentials.Credentials;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.CertificateUtils;
import de.tellero.viwi.mib3.library.internal.utils.CertificateVerifier;

import java.security.PrivateKey;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.crypto.tls.Certificate;
import org.spongycastle.crypto.tls.CertificateRequest;
import org.spongycastle.crypto.tls.CipherSuite;
import org.spongycastle.crypto.tls.DefaultTlsClient;
import org.spongycastle.crypto.tls.DefaultTlsSignerCredentials;
import org.spongycastle.crypto.tls.HashAlgorithm;
import org.spongycastle.crypto.tls.SignatureAlgorithm;
import org.spongycastle.crypto.tls.SignatureAndHashAlgorithm;
import org.spongycastle.crypto.tls.TlsAuthentication;
import org.spongycastle.crypto.tls.TlsCredentials;
import org.spongycastle.crypto.util.PrivateKeyFactory;

class RegularCommunicationTlsClient extends DefaultTlsClient {

    private final Credentials credentials;

    public RegularCommunicationTlsClient(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public int[] getCipherSuites() {
        // Offering only this suite means a server that cannot do ECDHE with ECDSA and AES-128-GCM
        // fails the handshake; it also fits the ECDSA signing set up for the client credentials
        // below.
        return new int[] { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 };
    }

    @Override
    public TlsAuthentication getAuthentication() {
        return new TlsAuthentication() {
            @Override
            public void notifyServerCertificate(Certificate serverCertificate) throws InvalidServerCertificateException {
                try {
                    X509CertificateHolder mibCA = credentials.getMibCertificate();

                    // Only the first entry of the server chain is wrapped as a one-element chain
                    // and checked against the CA; any further certificates the server sends are
                    // not passed to the verifier.
                    boolean isVerifiedCertificate = CertificateVerifier.verifyCertificate(
                            new Certificate(new org.spongycastle.asn1.x509.Certificate[] {serverCertificate.getCertificateAt(0)}),
                            CertificateUtils.convert(mibCA));

                    if (!isVerifiedCertificate) {
                        throw new InvalidServerCertificateException();
                    }
                } catch (Exception e) {
                    // Every failure ends up here, including errors from the credentials lookup or
                    // the conversion, and the unverified case thrown just above; it becomes an
                    // InvalidServerCertificateException wrapping the cause, which aborts the
                    // handshake.
                    throw new InvalidServerCertificateException(e);
                }
            }

            @Override
            public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
                TlsCredentials tlsCredentials = null;
                try {
                    X509CertificateHolder signedClientCert = credentials.getSignedClientCertificate();
                    PrivateKey privateClientKey = credentials.getClientKeyPair().getPrivate();

                    Certificate clientCertificate = new Certificate(
                            new org.spongycastle.asn1.x509.Certificate[] {signedClientCert.toASN1Structure()});

                    SignatureAndHashAlgorithm sigAndHashAlgo = new SignatureAndHashAlgorithm(HashAlgorithm.sha256,
                            SignatureAlgorithm.ecdsa);
                    // The JCA private key is re-parsed from its encoded form into a spongycastle
                    // key parameter, and signatures are fixed to ECDSA with SHA-256.
                    tlsCredentials = new DefaultTlsSignerCredentials(context, clientCertificate,
                            PrivateKeyFactory.createKey(privateClientKey.getEncoded()), sigAndHashAlgo);
                } catch (Exception e) {
                    // On any failure the error is logged and null is returned, so this callback
                    // does not throw.
                    L.e(e, "Could not return client certificate during TLS handshake.");
                }

                return tlsCredentials;
            }
        };
    }

    /**
     * The empty body lets the handshake go on whether or not the server signals secure
     * renegotiation.
     */
    @Override
    public void notifySecureRenegotiation(boolean secureRenegotiation) {
        // Dont care about this
    }
}
