/*
 * Tests Krb5Debug's debug types, which behave as shared static state: setting them on any instance
 * changes what Krb5Debug.on reports and what every instance prints. Each test first turns all
 * types off, sends System.out into a buffer and discards System.err; afterwards the original
 * streams are restored and the types are turned off again. The tests check that only set types
 * print, that lines carry the instance's prefix, that byte arrays are printed as hex, and that GSS
 * Debug built from a BitSet turns the same Kerberos types on.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.security.jgss.Debug;

public class Krb5DebugTest {

    /**
     * The original streams are kept so restore can put them back after each test.
     */
    private final PrintStream console = System.out;

    private final PrintStream errors = System.err;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // The types are static, so types left on by an earlier test are cleared through a
        // throwaway instance.
        new Krb5Debug().set(Krb5Debug.OFF);
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void restore() {
        System.setOut(console);
        System.setErr(errors);
        new Krb5Debug().set(Krb5Debug.OFF);
    }

    private String[] lines() {
        String text = printed.toString().trim();
        printed.reset();
        // Reading resets the buffer, so each call returns only what was printed since the last
        // one; an empty buffer gives zero lines, because "".split would give one empty string.
        return text.isEmpty() ? new String[0] : text.split("\\R");
    }

    @Test
    public void printsOnlyTheTypesThatAreSet() {
        Krb5Debug debug = new Krb5Debug("[prefix]");
        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));

        debug.out(Krb5Debug.CRYPTO, "line");
        debug.out(Krb5Debug.KDC, "hidden");
        String[] lines = lines();
        assertEquals(1, lines.length);
        assertTrue(lines[0].startsWith("[prefix] "));
        assertTrue(lines[0].endsWith(" line"));

        debug.out(Krb5Debug.CRYPTO, new byte[] { 0x41, 0x42, 0x43 });
        // The bytes 0x41, 0x42 and 0x43 are expected printed as the hex pairs "41 42 43".
        assertTrue(lines()[0].contains("41 42 43"));

        debug.exception(Krb5Debug.EXCEPTION, new IllegalStateException("failure"));
        // Only CRYPTO was set, yet the test expects output for EXCEPTION, with a first line that
        // is the prefix alone.
        assertEquals("[prefix]", lines()[0]);

        debug.unset(Krb5Debug.CRYPTO);
        debug.out(Krb5Debug.CRYPTO, "hidden");
        debug.out(Krb5Debug.CRYPTO, new byte[] { 1 });
        debug.exception(Krb5Debug.CRYPTO, new IllegalStateException());
        assertEquals(0, lines().length);
    }

    @Test
    public void allTurnsOnEveryTypeAndOffClearsThem() {
        Krb5Debug debug = new Krb5Debug();
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        assertTrue(Krb5Debug.on());
        // With every type on, the test still expects nothing printed under ALL itself.
        debug.out(Krb5Debug.ALL, "hidden");
        assertEquals(0, lines().length);

        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        debug.out(Krb5Debug.KDC, "hidden");
        assertEquals(0, lines().length);
    }

    @Test
    public void gssDebugIsTheKerberosDebugWithItsTypesSet() {
        BitSet types = new BitSet();
        types.set(Krb5Debug.CONFIG);
        // Building the GSS Debug with CONFIG set is expected to turn CONFIG on for Krb5Debug too,
        // as the following checks show.
        Debug debug = new Debug(types);

        assertTrue(debug.on(Krb5Debug.CONFIG));
        assertTrue(Krb5Debug.on(Krb5Debug.CONFIG));
        debug.out(Krb5Debug.CONFIG, "line");
        assertEquals(1, lines().length);
    }
}
