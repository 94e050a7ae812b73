/*
 * Stand-in for the car's head unit (a device), part 2 of 2: its TLS side. It holds the head unit's
 * identity (an EC P-256 CA and a server certificate signed by it, made once per process so a
 * paired phone stays paired across restarts), accepts TLS 1.2 with
 * TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 and a client certificate request (spongycastle), works
 * out the pairing PIN from the handshake's key block, and signs the phone's self-signed
 * certificate at pairing. See HeadUnitStandIn for the whole.
 */
package com.priratia.standin.headunit;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Vector;

import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.tls.Certificate;
import org.spongycastle.crypto.tls.CertificateRequest;
import org.spongycastle.crypto.tls.CipherSuite;
import org.spongycastle.crypto.tls.ClientCertificateType;
import org.spongycastle.crypto.tls.DefaultTlsServer;
import org.spongycastle.crypto.tls.DefaultTlsSignerCredentials;
import org.spongycastle.crypto.tls.HashAlgorithm;
import org.spongycastle.crypto.tls.ProtocolVersion;
import org.spongycastle.crypto.tls.SecurityParameters;
import org.spongycastle.crypto.tls.SignatureAlgorithm;
import org.spongycastle.crypto.tls.SignatureAndHashAlgorithm;
import org.spongycastle.crypto.tls.TlsServerProtocol;
import org.spongycastle.crypto.tls.TlsSignerCredentials;
import org.spongycastle.crypto.tls.TlsUtils;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.operator.bc.BcECContentSignerBuilder;
import org.spongycastle.operator.bc.BcECContentVerifierProviderBuilder;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.util.io.pem.PemWriter;

class HeadUnitTls {

    private static final String PIN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234579";

    private static KeyPair caKeys;
    private static X509CertificateHolder caCert;
    private static KeyPair serverKeys;
    private static X509CertificateHolder serverCert;
    private static long serial = 2;

    /** One accepted TLS connection. */
    static class Session {
        TlsServerProtocol protocol;
        String pin;
        /** The phone showed a certificate signed by the head unit's CA: a paired session. */
        boolean paired;
    }

    static synchronized void init() throws Exception {
        if (caKeys != null) {
            return;
        }
        caKeys = newKeyPair();
        caCert = sign(new X500Name("CN=MIB3 CA"), new X500Name("CN=MIB3 CA"),
                SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), yesterday(), true);
        serverKeys = newKeyPair();
    }

    /** (Re)issues the head unit's server certificate, valid from notBefore for 20 years. */
    static synchronized void issueServerCertificate(Date notBefore) throws Exception {
        serverCert = sign(new X500Name("CN=MIB3"), caCert.getSubject(),
                SubjectPublicKeyInfo.getInstance(serverKeys.getPublic().getEncoded()), notBefore, false);
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = new KeyPairGeneratorSpi.ECDSA();
        generator.initialize(ECNamedCurveTable.getParameterSpec("prime256v1"), new SecureRandom());
        return generator.generateKeyPair();
    }

    static Date yesterday() {
        return new Date(System.currentTimeMillis() - 86400000L);
    }

    private static synchronized X509CertificateHolder sign(X500Name subject, X500Name issuer, SubjectPublicKeyInfo key,
            Date notBefore, boolean ca) throws Exception {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
                notBefore, new Date(notBefore.getTime() + 20L * 365 * 86400000L), subject, key);
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        AsymmetricKeyParameter caKey = PrivateKeyFactory.createKey(caKeys.getPrivate().getEncoded());
        return builder.build(new BcECContentSignerBuilder(new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256),
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)).build(caKey));
    }

    /** Runs the server handshake on an accepted socket. */
    static Session accept(Socket socket) throws IOException {
        final Session session = new Session();
        session.protocol = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream(), new SecureRandom());
        session.protocol.accept(new DefaultTlsServer() {
            @Override
            protected int[] getCipherSuites() {
                return new int[] { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 };
            }

            @Override
            protected ProtocolVersion getMaximumVersion() {
                return ProtocolVersion.TLSv12;
            }

            @Override
            protected TlsSignerCredentials getECDSASignerCredentials() throws IOException {
                // Two certificates: a chain of three would mean a VKMS head unit with no PIN step.
                Certificate chain = new Certificate(new org.spongycastle.asn1.x509.Certificate[] {
                        serverCert.toASN1Structure(), caCert.toASN1Structure() });
                return new DefaultTlsSignerCredentials(context, chain,
                        PrivateKeyFactory.createKey(serverKeys.getPrivate().getEncoded()),
                        new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
            }

            @Override
            public CertificateRequest getCertificateRequest() {
                Vector<SignatureAndHashAlgorithm> algorithms = new Vector<>();
                algorithms.add(new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
                return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign }, algorithms, null);
            }

            @Override
            public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
                if (clientCertificate.isEmpty()) {
                    return;
                }
                try {
                    X509CertificateHolder holder = new X509CertificateHolder(clientCertificate.getCertificateAt(0));
                    session.paired = holder.getIssuer().equals(caCert.getSubject())
                            && holder.isSignatureValid(new BcECContentVerifierProviderBuilder(
                                    new DefaultDigestAlgorithmIdentifierFinder()).build(caCert));
                } catch (Exception e) {
                    session.paired = false;
                }
            }

            @Override
            public void notifyHandshakeComplete() throws IOException {
                // The PIN comes from the client and server write keys, the first 32 bytes of the key
                // block, while the master secret is still there.
                SecurityParameters parameters = context.getSecurityParameters();
                byte[] seed = new byte[64];
                System.arraycopy(parameters.getServerRandom(), 0, seed, 0, 32);
                System.arraycopy(parameters.getClientRandom(), 0, seed, 32, 32);
                byte[] keyBlock = TlsUtils.PRF(context, parameters.getMasterSecret(), "key expansion", seed, 40);
                session.pin = pin(keyBlock);
            }
        });
        return session;
    }

    private static String pin(byte[] keyBlock) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(java.util.Arrays.copyOf(keyBlock, 32));
            StringBuilder pin = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                pin.append(PIN_ALPHABET.charAt(hash[i] & 0x1F));
            }
            return pin.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Signs the public key of the phone's self-signed certificate with the head unit's CA. */
    static String signClient(String pem) throws Exception {
        X509CertificateHolder request = new X509CertificateHolder(new PemReader(new StringReader(pem)).readPemObject().getContent());
        return toPem(sign(request.getSubject(), caCert.getSubject(), request.getSubjectPublicKeyInfo(), yesterday(), false));
    }

    static String caPem() throws IOException {
        return toPem(caCert);
    }

    private static String toPem(X509CertificateHolder certificate) throws IOException {
        StringWriter out = new StringWriter();
        PemWriter writer = new PemWriter(out);
        writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        writer.close();
        return out.toString();
    }
}
