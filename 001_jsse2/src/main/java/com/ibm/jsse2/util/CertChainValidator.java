package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Builds a certificate chain according to a set of available certificates and potential trusted anchors.
 */
public abstract class CertChainValidator {

	/**
	 * Message strings, kept masked in the class file
	 */
	private static final String[] strings = { decode(""), decode("") };

	/**
	 * Validator type selecting the collection based validator.
	 */
	public static final String COLLECTION_TYPE = decode("");

	/**
	 * Validator type selecting the PKIX chain builder.
	 */
	public static final String PKIX_TYPE = decode("");

	public static final String SUFFIX_TYPE = decode("");

	public static final String MODE_TYPE = decode("");

	public static final String EXTENSION_TYPE = decode("");

	public static final String POLICY_TYPE = decode("");

	public static final String REVOCATION_TYPE = decode("");

	public static final String PARAMETER_TYPE = decode("");

	public static final String ALGORITHM_TYPE = decode("");

	static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

	/**
	 * Checker applied to the first certificate of a validated chain
	 */
	final EndEntityChecker checker;

	/**
	 * The name of this validator type
	 */
	final String name;

	/**
	 * Specified validation date.
	 */
	@Deprecated
	volatile Date validationDate;

	/**
	 * Removes the XOR mask from a message string.
	 * 
	 * @param masked	masked characters
	 * @return the plain string
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask(i));
		}
		return new String(chars).intern();
	}

	private static int mask(int index) {
		switch (index % 5) {
		case 0:
			return 57;
		case 1:
			return 121;
		case 2:
			return 108;
		case 3:
			return 56;
		default:
			return 39;
		}
	}

	/**
	 * Creates a certificate chain validator on the given type and matching checker.
	 * 
	 * @param id	one of the certificate validator types from this class
	 * @param name	a nullable String defining a descriptor for the checker which will be applied on top
	 * of the chain path
	 */
	CertChainValidator(String id, String name) {
		this.name = name;
		this.checker = EndEntityChecker.of(id, name);
	}

	/**
	 * Convenience adapter, extracts certificates from a key store to drive the construction of a chain.
	 * 	
	 * @param type	type of the certificate chain validator being built
	 * @param name	a nullable String defining a descriptor for the checker which will be applied on top
	 * of the chain path
	 * @param keyStore	key store that the caller wants to be scanned for certs
	 * @return the built chain validator instance
	 */
	public static CertChainValidator forKeyStore(String type, String name, KeyStore keyStore) {
		return forCertificates(type, name, KeyStoreCertificates.of(keyStore));
	}

	/**
	 * Certificate based builder.
	 * 
	 * @param type	type of the certificate chain validator being built
	 * @param name	a nullable String defining a descriptor for the checker which will be applied on top
	 * of the chain path
	 * @param certificates	certificates that the caller wants the builder to consider
	 * @return the built chain validator instance
	 */
	public static CertChainValidator forCertificates(String type, String name, Collection<X509Certificate> certificates) {
		if (type.equals(COLLECTION_TYPE)) {
			return new ChainValidator(name, certificates);
		}

		if (type.equals(PKIX_TYPE)) {
			return new PkixChainBuilder(name, certificates);
		}

		throw new IllegalArgumentException(strings[0] + type);
	}

	/**
	 * Parameter based builder instantiation.
	 * 
	 * @param type	type of the certificate chain validator being built
	 * @param name	a nullable String defining a descriptor for the checker which will be applied on top
	 * @param parameters the builder settings
	 * @return the built chain validator instance
	 */
	public static CertChainValidator forPkixParameters(String type, String name, PKIXBuilderParameters parameters) {
		if (!type.equals(PKIX_TYPE)) {
			throw new IllegalArgumentException(strings[1]);
		}

		return new PkixChainBuilder(name, parameters);
	}

	/**
	 * Builds and validates a certificate chain starting from the given certificates.
	 * 
	 * @param chain	certificate chain bits, in maximum possible ascending order that the caller may have
	 * @return the chain which best matches the validation settings
	 * @throws CertificateException	when the chain cannot be built or validated
	 */
	public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
		return validate(chain, null, null);
	}

	/**
	 * Builds and validates a certificate chain starting from the given certificates.
	 * 
	 * @param chain	certificate chain bits, in maximum possible ascending order that the caller may have
	 * @param trustedCerts	additional certificates
	 * @return the chain which best matches the validation settings
	 * @throws CertificateException	when the chain cannot be built or validated
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> trustedCerts)
            throws CertificateException {
		return validate(chain, trustedCerts, null);
	}

	/**
	 * Generic chain building and verification method.
	 * 
	 * @param chain
	 *            certificate chain bits, in maximum possible ascending order that the caller may have
	 * @param trusted
	 *            additional certificates
	 * @param pars
	 *            object containing parameters for the underlying implementation
	 * @return the chain which best matches the validation settings
	 * @throws CertificateException
	 *             when the chain cannot be built or validated
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> trusted,
            Object pars) throws CertificateException {

		return validate(chain, trusted, null, pars);
	}

	/**
	 * Generic chain building and verification method.
	 * 
	 * @param chain
	 *            certificate chain bits, in maximum possible ascending order that the caller may have
	 * @param trusted
	 *            additional certificates
	 * @param algs AlgorithmConstraints specifying which algorithms will be used to establish trust, or null
	 * @param pars
	 *            object containing parameters for the underlying implementation
	 * @return the chain which best matches the validation settings
	 * @throws CertificateException
	 *             when the chain cannot be built or validated
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> trusted,
            AlgorithmConstraints algs, Object pars) throws CertificateException {

		X509Certificate[] validated = buildChain(chain, trusted, algs, pars);
		if (validated.length > 1) {
			// Check the first certificate only when the chain holds more than one certificate
			checker.validate(validated[0], pars);
		}

		return validated;
	}

	/**
	 * Builds up the certificate chain.
	 * 
	 * @param chain
	 *            certificate chain bits, in maximum possible ascending order that the caller may have
	 * @param trusted
	 *            additional certificates
	 * @param algs AlgorithmConstraints specifying which algorithms will be used to establish trust, or null
	 * @param options
	 *            object containing parameters for the underlying implementation
	 *            
	 * @return the chain which best matches the validation settings
	 * @throws CertificateException
	 *             when the chain cannot be built or validated
	 */
	abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> trusted,
            AlgorithmConstraints algs, Object options) throws CertificateException;

	/**
	 * Outputs the collection of certificates of this validator.
	 * 
	 * @return collection of certificates
	 */
	public abstract Collection<X509Certificate> getCertificates();

	/**
	 * Sets the date against which verifications should be based.
	 * 
	 * @param date
	 *            a specified timestamp to be used when doing certificate verification
	 */
	@Deprecated
	public void setValidationDate(Date date) {
		this.validationDate = date;
	}

}
