/*
 * Checks a TLS server's certificate chain against root certificates read from a password-protected
 * BKS keystore in the app's raw resources. The one-argument verifyCertificate loads those roots
 * into a static array the first time. It then hands off to the overload, which makes PKIX trust
 * anchors, converts the TLS chain to JCA certificates and runs PKIX path validation. Every
 * failure, including a keystore that cannot be read, is logged and returned as false instead of
 * thrown.
 */
package de.tellero.viwi.mib3.library.internal.utils;

import android.content.Context;

import de.tellero.viwi.mib3.library.R;
import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.tls.Certificate;

/**
 * Helper class to verify server certificates.
 */
public class CertificateVerifier {

	/**
	 * Password for opening the bundled keystore.
	 */
	private static final String KEYSTORE_PASSWORD = "<keystore-password>";

	/**
	 * Null until the first load succeeds, then reused by every later one-argument call; if loading
	 * throws, it stays null and the next call tries again.
	 */
	private static X509Certificate[] trustedRootCertificates;

	/**
	 * Verify server certificate chain.
	 *
	 * @param certificates server certificates chain.
	 * @return true if certificate chain is verified.
	 */
	public static boolean verifyCertificate(Certificate certificates) {
		try {
			if (trustedRootCertificates == null) {
				loadTrustedRootCertificates();
			}

			return verifyCertificate(certificates, trustedRootCertificates);

		} catch (Exception e) {
			L.e(e, "Could not load trusted root certificates.");
			return false;
		}
	}

	/**
	 * Each given root becomes a trust anchor without name constraints; an empty set makes the
	 * PKIXParameters constructor throw, which is caught and gives false.
	 */
	public static boolean verifyCertificate(Certificate certificates,X509Certificate... trustedRootCertificates) {

		try {
			Set<TrustAnchor> trustAnchors = new HashSet<>();
			for (X509Certificate rootCertificate : trustedRootCertificates) {
				trustAnchors.add(new TrustAnchor(rootCertificate, null));
			}

			PKIXParameters parametersPKIX;
			parametersPKIX = new PKIXParameters(trustAnchors);
			// No CRL or OCSP checks run, so revocation status does not affect the result.
			parametersPKIX.setRevocationEnabled(false);

			List<X509Certificate> x509Certificates = getServerCertificates(certificates);

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			// The certificates keep the order of the TLS message, in which the server certificate
			// comes first.
			CertPath certPath = certificateFactory.generateCertPath(x509Certificates);

			CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");

			// A chain that fails validation throws, and the catch below turns that into false.
			PKIXCertPathValidatorResult pkixCertPathValidatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, parametersPKIX);

			return pkixCertPathValidatorResult != null;

		} catch (Exception e) {
			L.e(e, "Could not verify server certificate chain.");
			return false;
		}
	}

	/**
	 * Converts each TLS entry in order through a holder into a JCA certificate; an empty chain
	 * gives an empty list.
	 */
	private static List<X509Certificate> getServerCertificates(Certificate certificates) throws CertificateException {
		List<X509Certificate> results = new ArrayList<>();

		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

		for (int i = 0; i < certificates.getLength(); i++) {
			org.spongycastle.asn1.x509.Certificate c = certificates.getCertificateAt(i);
			X509CertificateHolder h = new X509CertificateHolder(c);

			X509Certificate x509Certificate = converter.getCertificate(h);

			results.add(x509Certificate);
		}

		return results;
	}

	private static void loadTrustedRootCertificates()
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		ArrayList<X509Certificate> certificates = new ArrayList<>();

		Context context = ClientLibrary.getInstance().getApplicationContext();

		InputStream in = null;
		try {
			in = context.getResources().openRawResource(R.raw.trusted_keystore);
			KeyStore trustedKeyStore = KeyStore.getInstance("BKS");
			trustedKeyStore.load(in, KEYSTORE_PASSWORD.toCharArray());

			Enumeration<String> aliases = trustedKeyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				java.security.cert.Certificate c = trustedKeyStore.getCertificate(alias);
				// Only X.509 certificates are kept; aliases with no certificate or another type
				// are skipped.
				if (c != null && c instanceof X509Certificate) {
					certificates.add((X509Certificate) c);
				}
			}
		} finally {
			CommonUtils.closeSilently(in);
		}

		// Assigned only after the whole keystore has been read, so a load that fails partway never
		// leaves a partial root list.
		CertificateVerifier.trustedRootCertificates =
			certificates.toArray(new X509Certificate[certificates.size()]);
	}

}
