/*
 * Checks that ProtocolVersion.of returns the shared constants for known versions, from int or byte
 * arguments, and builds a new value for an unknown one. It checks that versions order by code. It
 * also checks that ProtocolEnum.lookup returns registered entries and makes a fresh object for an
 * unknown id.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolVersionTest {

    @Test
    public void namedVersionsAreFoundAndOrdered() {
        assertSame(ProtocolVersion.TLS12, ProtocolVersion.of(3, 3));
        assertSame(ProtocolVersion.SSL30, ProtocolVersion.of((byte) 3, (byte) 0));
        ProtocolVersion provisional = ProtocolVersion.of(3, 4);
        // The code puts major in the high byte: 3 << 8 | 4 = 0x0304.
        assertEquals(0x0304, provisional.code);
        assertEquals(3, provisional.major);
        assertEquals(4, provisional.minor);

        assertTrue(ProtocolVersion.TLS10.compareTo(ProtocolVersion.TLS11) < 0);
        // 0x0304 ranks above the highest supported version.
        assertTrue(provisional.compareTo(ProtocolVersion.MAX_SUPPORTED) > 0);
        assertEquals(0, ProtocolVersion.of(3, 1).compareTo(ProtocolVersion.TLS10));
    }

    @Test
    public void lookupFindsRegisteredEntriesAndMakesUnknownOnes() {
        assertSame(ProtocolEnum.EXT_SIGNATURE_ALGORITHMS, ProtocolEnum.lookup(13));
        assertSame(ProtocolEnum.EXT_RENEGOTIATION_INFO, ProtocolEnum.lookup(65281));
        ProtocolEnum unknown = ProtocolEnum.lookup(7);
        assertEquals(7, unknown.id);
        // Unknown ids are not cached: each lookup makes a new object.
        assertNotSame(unknown, ProtocolEnum.lookup(7));
    }
}
