/*
 * Protects one application-data record with an HMAC-SHA256 key and an AES-CBC cipher, serializes
 * it, then parses, decrypts and verifies it through InputRecord and prints the recovered text.
 * Then it issues a two-level test certificate chain and has CertChainValidator complete and
 * validate it against a trusted root. On the write side the steps run in order: content, then MAC,
 * then encryption, then serialization. The read side gets its own MAC and cipher objects, built
 * from the same keys and version.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.jsse2.util.CertChainValidator;
import com.ibm.jsse2.util.TestCertificates;

/**
 * Drives the record layer end to end: a record written with an HMAC and a CBC cipher, read back
 * and decrypted; then a certificate chain completed and validated by CertChainValidator.
 */
public final class RecordLayerExample {

    public static void main(String[] args) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] macBytes = new byte[32];
        byte[] keyBytes = new byte[16];
        random.nextBytes(macBytes);
        random.nextBytes(keyBytes);
        SecretKey macKey = new SecretKeySpec(macBytes, "HmacSHA256");
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        ProtocolVersion version = ProtocolVersion.TLS12;

        // Content type 23 is TLS application data.
        OutputRecord output = new OutputRecord((byte) 23);
        output.setVersion(version);
        output.write("Hello through the record layer".getBytes("UTF-8"));
        output.addMac(new RecordMac(version, "HmacSHA256", macKey));
        // The last argument is true here to build the encrypting side. The read side below passes
        // false with the same key to decrypt.
        output.encrypt(BulkCipher.create(version, CipherSuites.AES_CBC, key, null, random, true));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        output.writeTo(wire, false, null);
        System.out.println("protected record: " + wire.size() + " bytes");

        InputRecord input = new InputRecord();
        // processInput parses the captured bytes into one record. decryptRecord then decrypts that
        // record and checks its MAC, leaving the plaintext for read.
        input.processInput(new ByteArrayInputStream(wire.toByteArray()), null);
        input.decryptRecord(new RecordMac(version, "HmacSHA256", macKey),
                BulkCipher.create(version, CipherSuites.AES_CBC, key, null, random, false));
        byte[] data = new byte[input.available()];
        input.read(data, 0, data.length);
        System.out.println("read back: " + new String(data, "UTF-8"));

        TestCertificates root = TestCertificates.issue("CN=Example Root", null, true);
        TestCertificates server = TestCertificates.issue("CN=server.example", root, false);
        // Only the server certificate is passed in. The printed chain is the one validate returns,
        // not the input array.
        X509Certificate[] chain = CertChainValidator
                .forCertificates(CertChainValidator.COLLECTION_TYPE, "", Collections.singleton(root.certificate))
                .validate(new X509Certificate[] { server.certificate });
        for (X509Certificate cert : chain) {
            System.out.println("validated: " + cert.getSubjectX500Principal());
        }
    }
}
