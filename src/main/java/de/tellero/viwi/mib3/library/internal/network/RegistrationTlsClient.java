/*
 * Acts as the TLS client for registration: it offers a single ECDHE-ECDSA AES-128-GCM suite,
 * authenticates with the given certificate and private key, and inspects the server chain during
 * the handshake. When the chain holds exactly three certificates, the middle one's subject CN is
 * parsed for a VIN, and the full chain is then passed to CertificateVerifier. Any other chain
 * length only sets the non-Vkms flag. RegistrationSocket reads the VIN and the flag from their
 * fields after the handshake.
 */
package de.tellero.viwi.mib3.library.internal.network;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.CertificateVerifier;

import java.io.IOException;
import java.security.PrivateKey;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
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

class RegistrationTlsClient extends DefaultTlsClient {

  private final X509CertificateHolder clientCertificate;
  private final PrivateKey clientKey;
  private String vin;
  private boolean nonVkmsRegistration;

  RegistrationTlsClient(final X509CertificateHolder clientCertificate, final PrivateKey clientKey) {
    super();
    this.clientCertificate = clientCertificate;
    this.clientKey = clientKey;
  }

  /**
   * Left empty, so the handshake goes on whatever value the server reports.
   */
  @Override
  public void notifySecureRenegotiation(final boolean secureRenegotiation) {

  }

  @Override
  public int[] getCipherSuites() {
    // Only this suite is offered, so a server that cannot negotiate it fails the handshake.
    return new int[] { CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 };
  }

  @Override
  public TlsAuthentication getAuthentication() {
    return new TlsAuthentication() {

      @Override
      public void notifyServerCertificate(final Certificate certificate)
          throws IOException {
        final org.spongycastle.asn1.x509.Certificate[] certificateList = certificate.getCertificateList();

        // In a chain of three certificates, the second one carries the VIN in its CN
        L.v("MIB server send %s certificates in certificate chain", certificateList.length);
        if (certificateList.length == 3) {
          final org.spongycastle.asn1.x509.Certificate mibCertificate = certificateList[1];
          final X509CertificateHolder mibCertificateHolder = new X509CertificateHolder(mibCertificate);

          try {
            // Runs before verification, so a malformed CN fails with a plain IOException carrying
            // the original message instead of InvalidServerCertificateException.
            extractVin(mibCertificateHolder);
          } catch (Exception e) {
            L.e(e, "Could not extract vin from server certificate.");
            throw new IOException("Could not extract vin from server certificate. " + e.getMessage());
          }

          if (!CertificateVerifier.verifyCertificate(certificate)) {
            throw new InvalidServerCertificateException();
          }

        } else {
          // No VIN is extracted in this branch, so getVin keeps returning null.
          nonVkmsRegistration = true;
        }

      }

      @Override
      public TlsCredentials getClientCredentials(final CertificateRequest certificateRequest) {
        try {
          // Sends a chain that holds only the client certificate.
          final Certificate certificateChain = new Certificate(new org.spongycastle.asn1.x509.Certificate[] {
              clientCertificate.toASN1Structure() });
          final SignatureAndHashAlgorithm signatureAndHashAlgorithm = new SignatureAndHashAlgorithm(HashAlgorithm.sha256,
              SignatureAlgorithm.ecdsa);

          // The JCA key is re-read from its encoded form through PrivateKeyFactory to get the key
          // type these credentials take; signatures use SHA-256 with ECDSA.
          return new DefaultTlsSignerCredentials(context,
              certificateChain,
              PrivateKeyFactory.createKey(clientKey.getEncoded()),
              signatureAndHashAlgorithm);
        } catch (Exception e) {
          L.e(e, "Could not return client certificate during TLS handshake.");
          // Any failure here only reaches L.e and yields null instead of credentials.
          return null;
        }

      }
    };
  }

  String getVin() {
    return vin;
  }

  boolean isNonVkmsRegistration() {
    return nonVkmsRegistration;
  }

  /**
   * Walks every CN in the subject; a later match overwrites an earlier one, and with no CN the VIN
   * stays null. Multi-valued RDNs use only values that contain "VIN=", while single-valued ones
   * take their first value unconditionally.
   */
  private void extractVin(final X509CertificateHolder mibCertificate) {
    final RDN[] rdns = mibCertificate.getSubject().getRDNs(BCStyle.CN);

    for (RDN rdn : rdns) {
      if (rdn.isMultiValued()) {
        AttributeTypeAndValue[] typesAndValues = rdn.getTypesAndValues();
        for (AttributeTypeAndValue typeAndValue : typesAndValues) {
          if (containsVin(typeAndValue)) {
            vin = getVin(typeAndValue);
          }
        }
      } else {
        vin = getVin(rdn.getFirst());
      }
    }
  }

  private boolean containsVin(final AttributeTypeAndValue typeAndValue) {
    return StringUtils.contains(typeAndValue.getValue().toASN1Primitive().toString(), "VIN=");
  }

  private String getVin(final AttributeTypeAndValue typeAndValue) {
    // Takes everything after the first '=', so "VIN=ABC123" gives "ABC123"; a value without '='
    // gives an empty string.
    return StringUtils.substringAfter(typeAndValue.getValue().toASN1Primitive().toString(), "=");
  }

}
