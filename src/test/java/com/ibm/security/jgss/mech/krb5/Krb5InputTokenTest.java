/*
 * Checks that Krb5InputToken reads a type 2 token by taking every byte from its input stream and
 * returns the type and bytes in a TokenData. Type 1 must be refused by readToken, and a null
 * stream must be refused already by the constructor, both with major code FAILURE. All other
 * constructor arguments are held fixed by the helper.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5InputTokenTest {

    /**
     * A null array gives a null stream, which the last test expects the constructor to refuse.
     */
    private static Krb5InputToken token(int type, byte[] waiting) throws GSSException {
        return new Krb5InputToken(type, new byte[0], waiting == null ? null : new ByteArrayInputStream(waiting),
                new MessageProp(true), 0, false, null);
    }

    @Test
    public void aMicTokenReadsTheBytesWaitingOnItsStream() throws Exception {
        byte[] mic = { 4, 4, 1, 2, 3, 5, 8, 13 };

        TokenData data = token(2, mic).readToken();

        assertEquals(2, data.tokenType);
        assertArrayEquals(mic, data.data);
    }

    @Test
    public void aMicTokenReadsItsStreamToTheEndWhateverIsAvailableAtFirst() throws Exception {
        // SequenceInputStream's available() reports only the current part, 2 bytes here, so
        // reading just what is available at first would give {4, 4}; the test requires all five
        // bytes.
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 4, 4 }),
                new ByteArrayInputStream(new byte[] { 1, 2, 3 }));

        TokenData data = new Krb5InputToken(2, new byte[0], parts, new MessageProp(true), 0, false, null)
                .readToken();

        assertArrayEquals(new byte[] { 4, 4, 1, 2, 3 }, data.data);
    }

    @Test
    public void otherTokenTypesAndMissingStreamsAreRefused() throws Exception {
        try {
            token(1, new byte[] { 1 }).readToken();
            fail("token of type 1 read");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        try {
            // The refusal is expected from the constructor itself, before readToken is reached.
            token(2, null);
            fail("token without stream made");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
