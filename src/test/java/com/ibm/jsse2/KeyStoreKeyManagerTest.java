/*
 * Builds a PKCS12 key store holding a server key with its two-certificate chain and a trusted root
 * certificate. It checks what KeyStoreKeyManager returns for each alias and for a null alias, and
 * what every alias-choosing and alias-listing method returns for an EC key type.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

import com.ibm.jsse2.util.TestCertificates;

public class KeyStoreKeyManagerTest {

    @Test
    public void keysAndChainsOfAKeyStore() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true);
        TestCertificates server = TestCertificates.issue("CN=server", root, false);
        char[] password = "secret".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        X509Certificate[] chain = { server.certificate, root.certificate };
        store.setKeyEntry("server", server.privateKey, password, chain);
        store.setCertificateEntry("root", root.certificate);

        KeyStoreKeyManager manager = new KeyStoreKeyManager(store, password);

        assertEquals(server.privateKey, manager.getPrivateKey("server"));
        assertArrayEquals(chain, manager.getCertificateChain("server"));
        // root is a certificate entry with no key, so it has no private key.
        assertNull(manager.getPrivateKey("root"));
        assertNull(manager.getCertificateChain(null));
        // the key type separator is a hidden string: no alias is ever chosen
        assertNull(manager.chooseServerAlias("EC", null, null));
        assertNull(manager.chooseClientAlias(new String[] { "EC" }, null, null));
        // The engine variants get a bare Connection and also return null.
        assertNull(manager.chooseEngineServerAlias("EC", null, new Connection()));
        assertNull(manager.chooseEngineClientAlias(new String[] { "EC" }, null, new Connection()));
        assertNull(manager.getServerAliases("EC", null));
        assertNull(manager.getClientAliases("EC", null));
    }
}
