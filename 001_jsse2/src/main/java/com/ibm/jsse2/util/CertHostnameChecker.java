package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Verifies that a particular hostname matches the identity value in a certificate.
 * <p>
 * The certificate is described by an <code>X509Certificate</code> instance and the hostname by a
 * <code>String</code>.
 * </p>
 * The name verification is applied against:
 * <ul>
 *   <li>a DNS or IP address entry of the certificate's Subject-Alt-Name extension (the same as the type of the target's hostname)</li>
 *   <li>a Common Name attribute of its Subject DN field</li>
 * </ul>
 */
public class CertHostnameChecker {

	/**
	 * Message strings, kept masked in the class file
	 */
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	/**
	 * Used for TLS hostname checking
	 */
	public static final byte TYPE_TLS = 1;

	/**
	 * Used for LDAP hostname checking
	 */
	public static final byte TYPE_LDAP = 2;

	/**
	 * TLS name checker instance
	 */
	private static final CertHostnameChecker TLS_CHECKER = new CertHostnameChecker(TYPE_TLS);

	/**
	 * LDAP name checker instance
	 */
	private static final CertHostnameChecker LDAP_CHECKER = new CertHostnameChecker(TYPE_LDAP);

	/**
	 * Subject Alternative Name type for DNS Name
	 */
	private static final int DNS_NAME_TYPE = 2;

	/**
	 * Subject Alternative Name type for IP Address
	 */
	private static final int IP_ADDRESS_TYPE = 7;

	private final byte type;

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
			return 35;
		case 1:
			return 48;
		case 2:
			return 34;
		case 3:
			return 27;
		default:
			return 69;
		}
	}

	/**
	 * Returns the CertHostnameChecker instance for the given value.
	 * 
	 * @param type	one of the {@link #TYPE_LDAP} or {@link #TYPE_TLS} byte values
	 * @return CertHostnameChecker for the given type
	 */
	public static CertHostnameChecker forType(byte type) {
		if (type == TYPE_TLS) {
			return TLS_CHECKER;
		} else if (type == TYPE_LDAP) {
			return LDAP_CHECKER;
		}

		throw new IllegalArgumentException(strings[0] + type);
	}

	private CertHostnameChecker(byte type) {
		this.type = type;
	}

	/**
	 * Applies the hostname verification algorithm onto the given certificate.
	 * The algorithm considers the certificate's Subject-Alt-Name extension when present. It contains:
	 * <ul>
	 *   <li>a list of names in an entry whose type is the same as the type of the target's hostname</li>
	 *   <li>a Common Name attribute in its Subject DN field</li>
	 * </ul>
	 * 
	 * @param hostname	name of the host against which verification will be performed
	 * @param cert	X.509 certificate which will be verified
	 * @throws CertificateException	when hostname verification fails
	 */
	public void verify(String hostname, X509Certificate cert) throws CertificateException {
		if (isIpAddress(hostname)) {
			checkIpAltName(hostname, cert);
		} else {
			checkDnsName(hostname, cert);
		}
	}

	/**
	 * Returns true when hostname matches the name of the principal.
	 * The match is case insensitive (i.e. "HOSTNAME" matches the name "hostname" and vice versa).
	 * 
	 * @param hostname	name of the host to match the principal name
	 * @param principal	usually a javax.security.auth.x500.X500Principal object
	 * @return true when hostname matches the principal name, false otherwise
	 */
	public static boolean matchesPrincipal(String hostname, Principal principal) {
		return hostname.equalsIgnoreCase(principalName(principal));
	}

	/**
	 * Returns the name present in the Principal
	 * 
	 * @param principal	Principal object containing the name attribute
	 * @return the principal instance name attribute
	 */
	public static String principalName(Principal principal) {
		return PrincipalUtil.name(principal);
	}

	/**
	 * Returns true when the subject is an IPv4-Literal or IPv6-Literal string.
	 * 
	 * @param subject	dns-name or ip-address value
	 * @return true when subject is ipv4-literal or ipv6-literal, false otherwise
	 */
	private static boolean isIpAddress(String subject) {
		return IPAddressUtil.isIPv4LiteralAddress(subject) || IPAddressUtil.isIPv6LiteralAddress(subject);
	}

	/**
	 * Validates the certificate's Subject-Alt-Names extension when contains one or more IP addresses. 
	 * Returns normally when one of the names matches the defined hostname, throws an exception when
	 * there is no match or there is no Subject-Alt-Name to validate against.
	 * 
	 * @param hostname	IP address of the peer to validate
	 * @param cert	peer certificate
	 * @throws CertificateException	when there is no match, or when there is no Subject-Alt-Name extension
	 */
	private static void checkIpAltName(String hostname, X509Certificate cert) throws CertificateException {
		Collection<List<?>> collection = cert.getSubjectAlternativeNames();

		if (collection == null) {
			throw new CertificateException(strings[5]);
		}

		for (List<?> entry : collection) {
			int type = (Integer) entry.get(0);
			if (type == IP_ADDRESS_TYPE && sameAddress(hostname, (String) entry.get(1))) {
				return;
			}
		}

		throw new CertificateException(strings[6] + hostname + strings[2]);
	}

	/**
	 * Returns true when the two IP address literals stand for the same address, in whatever form they are written.
	 */
	private static boolean sameAddress(String hostname, String address) {
		try {
			return InetAddress.getByName(hostname).equals(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Validates the certificate's Subject-Alt-Names DNS names or its Subject Common Name.
	 * If the certificate has one or more DNS names, one of them should match. Otherwise the certificate's
	 * Subject Common Name is considered.
	 * The verification is case insensitive (i.e. "HOSTNAME" matches the name "hostname" and vice versa).
	 * 
	 * @param hostname	DNS name of the peer
	 * @param cert	peer certificate
	 * @throws CertificateException	when there is no match
	 */
	private void checkDnsName(String hostname, X509Certificate cert) throws CertificateException {
		Collection<List<?>> collection = cert.getSubjectAlternativeNames();

		if (collection != null) {
			boolean includesName = false;

			for (List<?> entry : collection) {
				int type = (Integer) entry.get(0);

				if (type == DNS_NAME_TYPE) {
					includesName = true;

                    // Encountered dnsName
                    if (matchName(hostname, (String) entry.get(1))) {
                        return;
                    }
				}
			}

			if (includesName) {
				throw new CertificateException(strings[1] + hostname + strings[4]);
			}
		}

		X500Name subjectName = subjectName(cert);
		DerValue derValue = subjectName.findMostSpecificAttribute(X500Name.commonName_oid);
		if (derValue != null) {
			try {
				if (matchName(hostname, derValue.getAsString())) {
					return;
				}
			} catch (IOException ex) {
				// Ignore, non-standard name
			}
		}

		throw new CertificateException(strings[3] + hostname + strings[2]);
	}

	/**
	 * Returns the X.500 name from the certificate subject.
	 * 
	 * @param cert	X.509 certificate
	 * @return subject name from the <code>cert</code>
	 * @throws CertificateParsingException	when a subject name cannot be created from certificate
	 */
	public static X500Name subjectName(X509Certificate cert) throws CertificateParsingException {
		try {
			Principal principal = cert.getSubjectDN();
			if (principal instanceof X500Name) {
				return (X500Name) principal;
			} else {
				X500Principal x500Principal = cert.getSubjectX500Principal();
				return new X500Name(x500Principal.getEncoded());
			}
		} catch (IOException ex) {
			throw (CertificateParsingException) new CertificateParsingException().initCause(ex);
		}
	}

	private boolean matchName(String name, String pattern) {
		if (type == TYPE_TLS) {
			return matchTokens(name, pattern);
		} else if (type == TYPE_LDAP) {
			return matchLdapName(name, pattern);
		}
		
		return false;
	}

	/**
	 * Returns true when the tokens of the name match the tokens of the pattern. The hostname matches
	 * the certificate when both have the same number of tokens and every token in the hostname matches
	 * its corresponding token in the pattern.
	 * 
	 * @param name	sequence of tokens
	 * @param pattern	sequence of tokens
	 * @return true when the name matches the pattern
	 */
	private static boolean matchTokens(String name, String pattern) {
		String value = name.toLowerCase();
		String target = pattern.toLowerCase();

		StringTokenizer nameTokenizer = new StringTokenizer(value, "");
		StringTokenizer patternTokenizer = new StringTokenizer(target, "");

		if (nameTokenizer.countTokens() != patternTokenizer.countTokens()) {
			return false;
		}

		while (nameTokenizer.hasMoreTokens()) {
			String nameToken = nameTokenizer.nextToken();
			String patternToken = patternTokenizer.nextToken();

			if (!matchSegments(nameToken, patternToken)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Matches a given hostname to a pattern. The parts of hostname and pattern before the first marker
	 * are compared with {@link #matchSegments(String, String)}, the remaining parts must be equal.
	 * 
	 * @param hostname	name of a host to match with the pattern
	 * @param pattern	pattern taken from the certificate
	 * @return true when the leading part of hostname matches the leading part of the pattern, and both
	 * hostname and pattern have the same rest
	 */
	private static boolean matchLdapName(String hostname, String pattern) {
		String hostLow = hostname.toLowerCase();
		String patternLow = pattern.toLowerCase();

		int startIndex = patternLow.indexOf("");
		int endIndex = hostLow.indexOf("");

		if (startIndex == -1) {
			startIndex = patternLow.length();
		}

		if (endIndex == -1) {
			endIndex = hostLow.length();
		}

		String subHost = hostLow.substring(0, endIndex);
		String subPattern = patternLow.substring(0, startIndex);

		if (matchSegments(subHost, subPattern)) {
			return patternLow.substring(startIndex).equals(hostLow.substring(endIndex));
		}

		return false;
	}

	/**
	 * Looks for a match between the two char sequences. The pattern is split at each marker; its pieces
	 * must be found in the name in order, the first one at the start of the name, and the name must end
	 * with the last piece.
	 * 
	 * @param name	string to match
	 * @param pattern	string to be tested as match
	 * @return true when the pieces of the pattern are found in the name as described above
	 */
	private static boolean matchSegments(String name, String pattern) {
		int markPos = pattern.indexOf("");

		if (markPos == -1) {
			return name.equals(pattern);
		}

		String subPattern, subHost;
		subHost = name;

		boolean needStartMatch = true;
		subPattern = pattern;

		while (markPos != -1) {
			String piece = subPattern.substring(0, markPos);
			subPattern = subPattern.substring(markPos + 1);

			int currentPos = subHost.indexOf(piece);

			if (currentPos == -1) {
				return false; // didn't find substring
			}

			if (needStartMatch && currentPos != 0) {
				return false; // didn't match at the beginning
			}

			// find the next marker in the pattern
			markPos = subPattern.indexOf("");

			// chop off the part of our target string up to and
			// including the substring so we don't accidentally match
			// across target strings
			subHost = subHost.substring(currentPos + piece.length());

			// any other substring cannot start at position 0.
			needStartMatch = false;
		}

		// no marker is left in subPattern
		return subHost.endsWith(subPattern);
	}
}
