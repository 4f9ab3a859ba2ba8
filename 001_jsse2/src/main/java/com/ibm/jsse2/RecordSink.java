package com.ibm.jsse2;

/**
 * A record whose handshake bytes go to a transcript (a {@link Transport}).
 */
interface RecordSink {
}
