/*
 * Selects a private key and its X.509 certificate chain from a KeyStore for TLS client or server
 * authentication. The constructor copies each usable key entry into a map by alias, and every
 * later lookup only reads that map. The choose methods build algorithm constraints and a suite id
 * from the socket or engine handshake, then call findAliases. findAliases filters the entries by
 * key type, optional issuer signature algorithm, compliance mode, signature constraints and
 * requested issuers, and the choose methods return the first match. Server lookups that name no
 * issuers keep their result per key type in a synchronized map shared by all calls.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.CertificateCompliance;

/**
 * An implementation of X509KeyManager backed by a KeyStore.
 */

final class KeyStoreKeyManager extends X509ExtendedKeyManager
{
    /**
     * Assigned in the static block at the end of the class, which runs after strings is filled
     * because static initializers run in textual order; every debug print first checks that it is
     * not null.
     */
    private static final Debug debug;

    /**
     * A table of 17 entries built once when the class loads; the constructor and findAliases refer
     * to entries by fixed index, both for debug text and for algorithm names passed to the
     * constraints.
     */
    @SuppressWarnings("hiding")
    private static final String[] strings = loadStrings();

    /**
     * Shared empty result: the cached marker for "searched, nothing found" and the toArray
     * template in findAliases, where an empty list returns this same array.
     */
    private static final String[] noAliases = new String[0];

    /**
     * Filled only by the constructor and only read afterwards.
     */
    private Map<String,KeyEntry> keyEntries = new HashMap<String,KeyEntry>();

    /**
     * Maps a key type to the aliases found for server requests without issuers; get and put are
     * separate calls, so two threads may both search the same key type and both store a result.
     */
    private Map<String,String[]> serverAliasCache =
        Collections.synchronizedMap(new HashMap<String,String[]>());

    /**
     * Construct a KeyStoreKeyManager using the specified KeyStore.
     *
     * The KeyStore may be null in which case this KeyStoreKeyManager will
     * not contain any key entries.
     */
    KeyStoreKeyManager(KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException
    {
        // With a null KeyStore the map stays empty, so every later lookup returns null.
        if (ks == null) {
            return;
        }
        for (Enumeration<String> aliases = ks.aliases();
                aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            // The same password is used for every entry; if any entry cannot be recovered,
            // KeyStore.getKey throws and the whole constructor fails instead of skipping that
            // alias.
            Key k = ks.getKey(alias, password);
            if (!(k instanceof PrivateKey)) {
                continue;
            }
            Certificate[] chain = ks.getCertificateChain(alias);
            if ((chain == null) || (chain.length == 0)) {
                continue;
            }

            /*
             * Use only X.509 certificates.
             */
            if (!(chain[0] instanceof X509Certificate)) {
                continue;
            }

            // Only the first element was type-checked; a chain whose array type is Certificate[]
            // is copied into an X509Certificate[] so the cast below works, and System.arraycopy
            // throws ArrayStoreException if a later element is not an X509Certificate.
            if (!(chain instanceof X509Certificate[]))
            {
                X509Certificate[] certs = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, certs, 0, chain.length);
                chain = certs;
            }

            KeyEntry entry = new KeyEntry((PrivateKey)k,
                    (X509Certificate[])chain);
            keyEntries.put(alias, entry);
            // When the debug option in strings[4] is on, prints the alias and each chain
            // certificate with its index, between two separator lines.
            if (debug != null && Debug.isOn(strings[4])) {
                System.out.println(strings[1]);
                System.out.println(strings[3] + alias);
                for (int i = 0; i < chain.length; i++) {
                    System.out.println(strings[0] + i + strings[2] +
                                        chain[i]);
                }
                System.out.println(strings[1]);
            }
        }
    }

    /* javadocs inherited from interface X509KeyManager */
    public X509Certificate[] getCertificateChain(String alias)
    {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        if (entry == null) {
            return null;
        }
        // Returns a copy of the array so callers cannot replace elements of the stored chain; the
        // certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }

    /* javadocs inherited from interface X509KeyManager */
    public PrivateKey getPrivateKey(String alias)
    {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = keyEntries.get(alias);
        // The stored key object itself is returned, not a copy.
        return (entry == null) ? null : entry.privateKey;
    }

    /**
     * Returns the first matching alias for the first key type that has
     * one, using the constraints of the given engine, or null if none
     * matches or authTypes is null.
     */
    public String chooseEngineClientAlias(String[] authTypes,
            Principal[] issuers, SSLEngine engine)
    {
        if (authTypes == null) {
            return null;
        }

        // Key types are tried in the caller's order, so an earlier type wins even if a later one
        // would match too; constraints and suite id are rebuilt on each pass.
        for (int i = 0; i < authTypes.length; i++) {
            String[] r = findAliases(authTypes[i], issuers,
                    engineConstraints(engine), engineSuite(engine));
            // findAliases returns null rather than an empty array when nothing matches, so both
            // cases are checked.
            if ((r != null) && (r.length > 0)) {
                return r[0];
            }
        }
        return null;
    }
    
    /**
     * Returns the first matching alias for the first key type that has
     * one, using the constraints of the given socket, or null if none
     * matches or authTypes is null.
     */
    public String chooseClientAlias(String[] authTypes, Principal[] issuers,
            Socket socket)
    {
        if (authTypes == null) {
            return null;
        }

        for (int i = 0; i < authTypes.length; i++) {
            String[] r = findAliases(authTypes[i], issuers,
                    socketConstraints(socket), socketSuite(socket));
            if ((r != null) && (r.length > 0)) {
                return r[0];
            }
        }
        return null;
    }

    /**
     * Returns the first alias matching the key type and issuers, using the
     * constraints of the given engine. Results for requests without issuers
     * are cached per key type.
     */
    public String chooseEngineServerAlias(String authType, Principal[] issuers,
            SSLEngine engine)
    {
        if (authType == null) {
            return null;
        }

        String[] r;
        // Only issuer-free requests use the cache, keyed by key type alone; the constraints of
        // this engine matter only for the first such request per key type, and later calls return
        // the stored aliases unchanged.
        if ((issuers == null) || (issuers.length == 0)) {
            r = serverAliasCache.get(authType);   // lookup in cache
            if (r == null) {
                r = findAliases(authType, issuers,
                        engineConstraints(engine), engineSuite(engine));
                if (r == null) {
                    // Storing noAliases instead of null lets a later get tell "searched, nothing
                    // found" apart from "not yet searched", since get returns null for an absent
                    // key.
                    r = noAliases;
                }
                serverAliasCache.put(authType, r);      // cache result
            }
        } else {
            r = findAliases(authType, issuers,
                    engineConstraints(engine), engineSuite(engine));
        }
        if ((r == null) || (r.length == 0)) {
            return null;
        } else {
            return r[0];
        }
    }

    /**
     * Returns the first alias matching the key type and issuers, using the
     * constraints of the given socket. Results for requests without issuers
     * are cached per key type.
     */
    public String chooseServerAlias(String authType, Principal[] issuers,
            Socket socket)
    {
        if (authType == null) {
            return null;
        }

        String[] r;
        // Same caching as chooseEngineServerAlias, with the constraints and suite id taken from
        // the socket instead.
        if ((issuers == null) || (issuers.length == 0)) {
            r = serverAliasCache.get(authType);   // lookup in cache
            if (r == null) {
                r = findAliases(authType, issuers,
                        socketConstraints(socket), socketSuite(socket));
                if (r == null) {
                    r = noAliases;
                }
                serverAliasCache.put(authType, r);      // cache result
            }
        } else {
            r = findAliases(authType, issuers,
                    socketConstraints(socket), socketSuite(socket));
        }
        if ((r == null) || (r.length == 0)) {
            return null;
        } else {
            return r[0];
        }
    }

    /**
     * Listing methods pass no constraints, so the signature-algorithm loop and the curve check in
     * findAliases accept every entry; only key type, issuer signature algorithm, compliance mode
     * and issuers filter. Client and server lists are therefore identical.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, null, -1);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Find any key entries that are usable based on the key type, the
     * constraints and the issuers.
     */
    private String[] findAliases(String keyType, Principal[] issuers,
            AlgorithmConstraints constraints, int suiteId)
    {
        // A null key type yields null, which the choose methods treat as no match.
        if (keyType == null) {
            return null;
        }
        // Null issuers become an empty array, which further down means any issuer is accepted.
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        // A plain Principal array is converted so the cast to X500Principal[] below succeeds;
        // principals that cannot be parsed are dropped.
        if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
        }
        final String keyAlgorithm;
        final String sigAlgorithm;
        // When keyType contains the separator, the text before it must match the leaf key
        // algorithm and the text after it the issuer's signature algorithm; the separator is taken
        // as one character wide. Otherwise only the key algorithm is checked.
        if (keyType.contains("")) {
            int idx = keyType.indexOf("");
            sigAlgorithm = keyType.substring(idx + 1);
            keyAlgorithm = keyType.substring(0, idx);
        } else {
            sigAlgorithm = null;
            keyAlgorithm = keyType;
        }
        X500Principal[] x500Issuers = (X500Principal[])issuers;
        List<String> aliases = new ArrayList<String>();
        for (Map.Entry<String,KeyEntry> entry : keyEntries.entrySet()) {
            String alias = entry.getKey();
            KeyEntry keyEntry = entry.getValue();
            X509Certificate[] chain = keyEntry.certificateChain;
            // The leaf certificate's public key algorithm must equal keyAlgorithm exactly, with
            // case significant.
            if (!keyAlgorithm.equals(chain[0].getPublicKey().getAlgorithm())) {
                continue;
            }
            // With two or more certificates, the second certificate's public key algorithm must
            // equal sigAlgorithm; with a single certificate, its uppercased signature algorithm
            // name must instead contain strings[7] followed by the uppercased sigAlgorithm.
            if (sigAlgorithm != null && (chain.length > 1 ?
                    !sigAlgorithm.equals(
                        chain[1].getPublicKey().getAlgorithm()) :
                    !chain[0].getSigAlgName().toUpperCase(
                        Locale.ENGLISH).contains(strings[7] +
                        sigAlgorithm.toUpperCase(Locale.ENGLISH))))
            {
                continue;
            }
            // Check the chain against the configured compliance mode
            if (SecurityConfig.getSp800Mode() == 1) {
                // Strict mode
                if (!CertificateCompliance.isCompliant(chain,
                        CertificateCompliance.Mode.SP800_131_STRICT,
                        constraints)) {
                    // The compliance branches are exclusive: with SP800 mode 1 or 2 set, the suite
                    // B checks below are not applied. Each rejection is logged with the alias and
                    // the failed mode, then skipped.
                    if (debug != null && Debug.isOn(strings[4])) {
                        debug.println(strings[9] + alias + strings[15] +
                            strings[10]);
                    }
                    continue;
                }
            } else if (SecurityConfig.getSp800Mode() == 2) {
                // Transition mode
                if (!CertificateCompliance.isCompliant(chain,
                        CertificateCompliance.Mode.SP800_131_TRANS,
                        constraints)) {
                    if (debug != null && Debug.isOn(strings[4])) {
                        debug.println(strings[9] + alias + strings[15] +
                            strings[16]);
                    }
                    continue;
                }
            } else if (SecurityConfig.getSuiteBMode() != 0){
                // Mode 1 accepts a chain meeting either suite B level, mode 2 only the 192-bit
                // level; any other nonzero mode matches no case and applies no compliance check
                // here.
                switch (SecurityConfig.getSuiteBMode()) {
                case 1:
                    // Either the 128 bit or the 192 bit suite B level passes
                    if (!CertificateCompliance.isCompliant(chain,
                            CertificateCompliance.Mode.SUITEB_128,
                            constraints) &&
                            !CertificateCompliance.isCompliant(chain,
                            CertificateCompliance.Mode.SUITEB_192,
                            constraints)) {
                        if (debug != null && Debug.isOn(strings[4])) {
                            debug.println(strings[9] + alias + strings[15] +
                                strings[14]);
                        }
                        continue;
                    }
                    break;
                case 2:
                    // Only the 192 bit suite B level passes
                    if (!CertificateCompliance.isCompliant(chain,
                            CertificateCompliance.Mode.SUITEB_192,
                            constraints)) {
                        if (debug != null && Debug.isOn(strings[4])) {
                            debug.println(strings[9] + alias + strings[15] +
                                strings[13]);
                        }
                        continue;
                    }
                    break;
                }
            }
            // Every certificate in the chain, not just the leaf, must have its signature algorithm
            // permitted for signatures; one refusal rejects the alias. With null constraints the
            // loop accepts all.
            boolean goodChain = true;
            for (X509Certificate cert : chain) {
                String certSigAlg = cert.getSigAlgName();
                if (constraints != null &&
                        !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE),
                        certSigAlg, null)) {
                    goodChain = false;
                    break;
                }
            }
            if (!goodChain) {
                if (debug != null && Debug.isOn(strings[4])) {
                    debug.println(strings[9] + alias + strings[12] +
                        strings[11]);
                }
                continue;
            }

            // In suite B mode an EC leaf with curve id 23 or 24 is rejected when the constraints
            // refuse the algorithm named in strings[6] or strings[8] respectively; other curve ids
            // and non-EC keys pass, and this rejection is not logged.
            if (SecurityConfig.getSuiteBMode() != 0) {
                // For an EC certificate, check that its curve is permitted
                // by the constraints.
                PublicKey publicKey = chain[0].getPublicKey();
                if(publicKey instanceof ECPublicKey) {
                    ECPublicKey ecpublicKey = (ECPublicKey) publicKey;
                    int index = EllipticCurves.getCurveId(
                            ecpublicKey.getParams());
                    if ((index == 23 && constraints != null &&
                            !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE),
                            strings[6], null)) ||
                            (index == 24 && constraints != null &&
                            !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE),
                            strings[8], null))) {
                        continue;
                    }
                }
            }

            // With no requested issuers the alias is accepted. Otherwise it matches if any
            // certificate in its chain was issued by a requested issuer. For a chain
            // leaf→CA1→Root, requesting CA1 or Root both match.
            if (x500Issuers.length == 0) {
                aliases.add(alias);     // issuer was not specified
                if (debug != null && Debug.isOn(strings[4])) {
                    System.out.println(strings[5] + alias);
                }
            } else {
                Set<X500Principal> certIssuers = keyEntry.getIssuers();
                for (int i = 0; i < x500Issuers.length; i++) {
                    if (certIssuers.contains(issuers[i])) {
                        aliases.add(alias);
                        if (debug != null && Debug.isOn(strings[4])) {
                            System.out.println(strings[5] + alias);
                        }
                        // Stops after the first matching issuer so each alias is added at most
                        // once.
                        break;
                    }
                }
            }
        }

        // Order follows HashMap iteration over keyEntries, not KeyStore order, so the alias the
        // choose methods pick as first is not tied to the KeyStore's listing.
        String[] aliasStrings = aliases.toArray(noAliases);
        return (aliasStrings.length == 0) ? null : aliasStrings;
    }

    /**
     * Convert an array of Principals to an array of X500Principals, if possible.
     * Principals that cannot be converted are ignored.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List<X500Principal> x500Principals =
                new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                x500Principals.add((X500Principal)p);
            } else {
                try {
                    // Other principals are reparsed from getName(); a name that is not a valid
                    // distinguished name makes X500Principal throw IllegalArgumentException, and
                    // that principal is left out.
                    x500Principals.add(new X500Principal(p.getName()));
                } catch (IllegalArgumentException iae) {
                    // ignore, not X500
                }
            }
        }
        return x500Principals.toArray(
                                        new X500Principal[x500Principals.size()]);
    }

    /**
     * Returns the algorithm constraints for the given Socket.
     */
    private AlgorithmConstraints socketConstraints(Socket socket) {
        AlgorithmConstraints constraints;

        // The constraints for the given socket.
        if (socket != null && socket.isConnected() &&
                (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // The peer's supported signature algorithms exist only from TLS 1.2 on, so they are
            // added only when the handshake session's version code is at least TLS12's; with no
            // handshake session, or an older version, socket-level constraints alone are used.
            if (session != null && ProtocolVersion.forName(
                        session.getProtocol()).code >=
                    ProtocolVersion.TLS12.code) {
                String[] algorithmConstraints = null;
                // A session that is not an ExtendedSSLSession passes null peer algorithms to the
                // constraints.
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession =
                            (ExtendedSSLSession)session;
                    algorithmConstraints =
                            extSession.getPeerSupportedSignatureAlgorithms();
                }
                constraints = new SSLAlgorithmConstraints(
                        sslSocket, algorithmConstraints, true);
            } else {
                constraints = new SSLAlgorithmConstraints(sslSocket, true);
            }
        } else {
            // An unconnected or non-SSL socket gets constraints built without any socket.
            constraints = new SSLAlgorithmConstraints((SSLSocket)null, true);
        }

        return constraints;
    }

    /**
     * Returns the algorithm constraints for the given SSLEngine.
     */
    private AlgorithmConstraints engineConstraints(SSLEngine engine) {
        AlgorithmConstraints constraints;

        // The algorithm constraints for the given engine.
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session != null && ProtocolVersion.forName(
                        session.getProtocol()).code >=
                    ProtocolVersion.TLS12.code) {
                String[] algorithmConstraints = null;
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extSession =
                            (ExtendedSSLSession)session;
                    algorithmConstraints =
                            extSession.getPeerSupportedSignatureAlgorithms();
                }
                constraints = new SSLAlgorithmConstraints(
                        engine, algorithmConstraints, true);
            } else {
                constraints = new SSLAlgorithmConstraints(engine, true);
            }
        } else {
            // A null engine is passed on as null to the same constructor used when there is no TLS
            // 1.2 handshake.
            constraints = new SSLAlgorithmConstraints(engine, true);
        }

        return constraints;
    }

    // Returns the suite id held by the socket's handshaker, or -1 when
    // suite B is off or the socket does not provide one.
    private int socketSuite(Socket socket) {
        int suiteID = -1;
        // Reads the suite id only from this provider's Session sockets; any handshaker that is not
        // a ServerHandshaker is read as a ClientHandshaker.
        if (SecurityConfig.getSuiteBMode() != 0 && socket !=null &&
                socket.isConnected() && socket instanceof Session) {
            Handshaker handshaker = ((Session)socket).handshaker;
            if (handshaker instanceof ServerHandshaker) {
                suiteID = ((ServerHandshaker)handshaker).suiteId ;
            } else {
                suiteID = ((ClientHandshaker)handshaker).suiteId ;
            }
        }
        return suiteID;
    }

    // Returns the suite id held by the engine's handshaker, or -1 when
    // suite B is off or the engine does not provide one.
    private int engineSuite(SSLEngine engine) {
        int suiteID = -1;
        // Same as socketSuite, but for this provider's Connection engines; no isConnected check
        // applies here.
        if (SecurityConfig.getSuiteBMode() != 0 && engine != null &&
                engine instanceof Connection) {
            Handshaker handshaker = ((Connection)engine).handshaker;
            if (handshaker instanceof ServerHandshaker) {
                suiteID = ((ServerHandshaker)handshaker).suiteId ;
            } else {
                suiteID = ((ClientHandshaker)handshaker).suiteId ;
            }
        }
        return suiteID;
    }

    /**
     * An internal class for storing key and certificate pairs.
     */
    private static class KeyEntry {
        /**
         * Set once in the constructor; certificateChain[0] is the leaf that findAliases checks for
         * key type and curve.
         */
        PrivateKey privateKey;
        X509Certificate[] certificateChain;

        // lazy initialized set of issuers
        private Set<X500Principal> issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Synchronized so the lazy set is built once and the same instance is returned afterwards;
         * it holds the issuer of every certificate in the chain, and is built only when an
         * issuer-restricted lookup first reaches this entry.
         */
        synchronized Set<X500Principal> getIssuers() {
            if (issuers == null) {
                issuers = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }
    }

    // Builds the table of masked strings.
    private static String[] loadStrings() {
        // All 17 entries are decoded once at class load; other code uses indexes 0 to 16 directly,
        // so moving an entry changes which text or algorithm name each use gets.
        String[] table = new String[17];
        table[0] = unmask(toMaskedChars(""));
        table[1] = unmask(toMaskedChars(""));
        table[2] = unmask(toMaskedChars(""));
        table[3] = unmask(toMaskedChars(""));
        table[4] = unmask(toMaskedChars(""));
        table[5] = unmask(toMaskedChars(""));
        table[6] = unmask(toMaskedChars(""));
        table[7] = unmask(toMaskedChars(""));
        table[8] = unmask(toMaskedChars(""));
        table[9] = unmask(toMaskedChars(""));
        table[10] = unmask(toMaskedChars(""));
        table[11] = unmask(toMaskedChars(""));
        table[12] = unmask(toMaskedChars(""));
        table[13] = unmask(toMaskedChars(""));
        table[14] = unmask(toMaskedChars(""));
        table[15] = unmask(toMaskedChars(""));
        table[16] = unmask(toMaskedChars(""));
        return table;
    }

    // A single character gets an extra XOR with 0x47.
    private static char[] toMaskedChars(String s) {
        char[] cs = s.toCharArray();
        // For a one-character string this XOR combines with unmask's first key value: 0x47 ^ 126 =
        // 57, so that character ends up XORed with 57 in total.
        if (cs.length == 1) {
            cs[0] ^= 0x47;
        }
        return cs;
    }

    // XORs each character with a five value repeating key.
    private static String unmask(char[] cs) {
        // The key value depends on position modulo 5; position 6, for example, uses 6 % 5 = 1 and
        // so XORs with 123. The array is changed in place, which is harmless because toMaskedChars
        // hands over a fresh copy from toCharArray.
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 126;
                break;
            case 1:
                mask = 123;
                break;
            case 2:
                mask = 57;
                break;
            case 3:
                mask = 86;
                break;
            default:
                mask = 71;
                break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }

    static {
        // The debug name is decoded the same way as the table entries; every debug use in the
        // class checks debug for null first.
        debug = Debug.getInstance(unmask(toMaskedChars("")));
    }
}
