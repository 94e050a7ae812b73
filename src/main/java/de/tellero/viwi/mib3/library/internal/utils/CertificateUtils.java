/*
 * Builds and parses X.509 material with Spongy Castle. generateKeyPair makes an EC key pair on the
 * prime256v1 curve. createCertificationRequest wraps that pair's public key in a PKCS#10 request
 * signed with ECDSA over SHA-256. selfSignCertificate turns such a request into a certificate
 * whose issuer is its own subject, signed with the private key it is given. certificateFromString
 * and convert move between PEM text, Spongy Castle holders and JCA certificates, and getUserName
 * reads a name back out of a subject; no state is kept between calls.
 */
package de.tellero.viwi.mib3.library.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcECContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

public class CertificateUtils {

	/**
	 * Returns null when the text contains no PEM block; the block's type header is not checked, so
	 * the bytes of any block are parsed as a certificate.
	 */
	public static X509CertificateHolder certificateFromString(String certificateContent) throws IOException {
		PemObject pemObject = readPemObject(certificateContent);

		return pemObject != null ? new X509CertificateHolder(pemObject.getContent()) : null;
	}

	public static X509Certificate convert(X509CertificateHolder certificateHolder) throws CertificateException, IOException {
		// Re-encodes the holder to DER and parses it with the platform's X.509 factory, so the
		// result is a standard JCA certificate object.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(certificateHolder.getEncoded());

		return (X509Certificate) cf.generateCertificate(in);
	}

	public static PKCS10CertificationRequest createCertificationRequest(String userName, KeyPair keyPair)
		throws OperatorCreationException, IOException {

		// The subject has one CN whose value is "CLIENT=" plus the name, e.g. "CLIENT=alice" for
		// userName "alice".
		X500Name subjectName = new X500NameBuilder().addRDN(BCStyle.CN, "CLIENT=" + userName).build();
		// The JCA private key is rebuilt from its encoded form as a lightweight key, since
		// BcECContentSignerBuilder signs only with that type.
		AsymmetricKeyParameter bcKey = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());

		AlgorithmIdentifier sigAlid = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		AlgorithmIdentifier digAlid = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null);
		ContentSigner	contentSigner = new BcECContentSignerBuilder(sigAlid, digAlid).build(bcKey);

		return new JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.getPublic()).build(contentSigner);
	}

	public static X509CertificateHolder selfSignCertificate(PKCS10CertificationRequest csr, PrivateKey privateKey)
		throws OperatorCreationException, IOException {
		Calendar cal = Calendar.getInstance();
		// Validity runs from the moment of the call until 24 calendar years later.
		cal.add(Calendar.YEAR, 24);

		// The request's subject is used as both subject and issuer, and every certificate gets
		// serial number 1.
		X509v3CertificateBuilder v3CertGen = new X509v3CertificateBuilder(csr.getSubject(), new BigInteger("1"),
			new Date(), cal.getTime(), csr.getSubject(), csr.getSubjectPublicKeyInfo());

		AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		AsymmetricKeyParameter bcKey = PrivateKeyFactory.createKey(privateKey.getEncoded());

		// A fresh SecureRandom supplies the per-signature ECDSA randomness.
		return v3CertGen.build(new BcECContentSignerBuilder(sigAlgId, digAlgId).setSecureRandom(new SecureRandom()).build(bcKey));
	}

	/**
	 * Checks every CN of the subject in order. Returns the part after "=" of the first CN value that
	 * contains "USER". Returns null for a null certificate or when no CN matches.
	 */
	public static String getUserName(X509CertificateHolder certificate) {
		if (certificate != null) {
			RDN[] rdns = certificate.getSubject().getRDNs(BCStyle.CN);
			for (RDN rdn : rdns){
				// The CN value as a string, e.g. "USER=alice", which yields "alice" below; the
				// match on "USER" is case-sensitive.
				String name = rdn.getFirst().getValue().toASN1Primitive().toString();
				if (StringUtils.contains(name, "USER")){
					// A matching value without "=" yields an empty string rather than null.
					return StringUtils.substringAfter(name, "=");
				}
			}
		}

		return null;
	}

	public static KeyPair generateKeyPair() throws InvalidAlgorithmParameterException {

		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime256v1");

		// Creates the ECDSA generator class directly, so no provider is looked up by name.
		KeyPairGenerator g = new KeyPairGeneratorSpi.ECDSA();
		g.initialize(spec, new SecureRandom());

		return g.generateKeyPair();
	}


	/**
	 * Returns the first PEM object in the text, or null if there is none. Both readers are closed
	 * even when reading throws, and errors on close are ignored.
	 */
	private static PemObject readPemObject(String content) throws IOException {
		StringReader textReader = null;
		PemReader reader = null;

		try {
			textReader = new StringReader(content);
			reader = new PemReader(textReader);

			return reader.readPemObject();
		} finally {
			CommonUtils.closeSilently(textReader);
			CommonUtils.closeSilently(reader);
		}
	}
}
