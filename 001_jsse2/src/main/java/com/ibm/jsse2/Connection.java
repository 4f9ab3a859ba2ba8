/*
 * wrap first sends any record waiting on the channel, one per call, and returns it whole; only
 * when none is waiting does it frame application data from the source buffers through the output
 * record, under the write MAC and cipher. unwrap needs one whole record in src and enough room in
 * the destinations. It passes the record through the input record's unwrap and decrypt, under the
 * read MAC and cipher, then spreads the plaintext over the destinations. Each result reports
 * NOT_HANDSHAKING. The MAC and cipher fields are visible to the package and start as the null MAC
 * and null cipher.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An SSLEngine over the record layer. No handshake runs here: the engine protects its records
 * with the null suite until its ciphers are set.
 */
final class Connection extends SSLEngine {

    // header, largest MAC, explicit IV and padding of one record
    private static final int RECORD_OVERHEAD = 5 + 48 + 2 * 16;

    /**
     * Holds records the input record queues while it reads; wrap sends these before any new
     * application data.
     */
    final Channel channel = new Channel();

    /**
     * Server mode by default; setUseClientMode swaps in a new handshaker, and getUseClientMode
     * reads the mode back from its type.
     */
    Handshaker handshaker = new ServerHandshaker();

    /**
     * Content type 23 is application data, the only kind wrap sends from the sources.
     */
    final EngineOutputRecord output = new EngineOutputRecord((byte) 23, this);

    final EngineInputRecord input = new EngineInputRecord(this);

    /**
     * Write and read sides each have their own MAC and cipher, so one direction can change without
     * the other.
     */
    RecordMac writeMac = RecordMac.NULL;

    BulkCipher writeCipher = BulkCipher.NULL_CIPHER;

    RecordMac readMac = RecordMac.NULL;

    BulkCipher readCipher = BulkCipher.NULL_CIPHER;

    private boolean inboundDone;

    private boolean outboundDone;

    private boolean needClientAuth;

    private boolean wantClientAuth;

    private boolean enableSessionCreation = true;

    /**
     * Starts empty, and getSupportedCipherSuites is empty too; the engine picks no suite by name.
     */
    private String[] enabledCipherSuites = new String[0];

    /**
     * A clone, so changing this engine's list leaves the shared constant alone.
     */
    private String[] enabledProtocols = ProtocolVersion.ENABLED_NAMES.clone();

    /**
     * Whether application data is sent as a one byte record and the rest: a block cipher
     * whose IV is the last block of the previous record (TLS 1.0 and before).
     */
    boolean needsSplit(BulkCipher cipher, ProtocolVersion version) {
        // For example, AES_CBC under TLS 1.0 returns true, the same cipher under TLS 1.1 returns
        // false, and the null cipher is never split.
        return cipher.isBlockAligned() && version.code <= ProtocolVersion.TLS10.code;
    }

    private static SSLEngineResult result(SSLEngineResult.Status status, int consumed, int produced) {
        return new SSLEngineResult(status, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, consumed, produced);
    }

    @Override
    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
            throws SSLException {
        // Once closeOutbound has run, nothing more is produced and nothing is consumed.
        if (outboundDone) {
            return result(SSLEngineResult.Status.CLOSED, 0, 0);
        }
        ByteBuffer queued = channel.peek();
        if (queued != null) {
            // A queued record is sent whole or not at all; on overflow it stays at the head of the
            // queue for the next call.
            if (dst.remaining() < queued.remaining()) {
                return result(SSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            }
            int produced = queued.remaining();
            dst.put(channel.poll());
            return result(SSLEngineResult.Status.OK, 0, produced);
        }
        Fragment fragment = new Fragment(srcs, offset, length, dst);
        int available = fragment.remaining();
        // Allows one record overhead for each of the two records a split can make; with
        // RECORD_OVERHEAD at 85, 100 available bytes need 270 bytes of room, and 20000 bytes are
        // counted as 16384, needing 16554.
        if (dst.remaining() < Math.min(available, 16384) + 2 * RECORD_OVERHEAD) {
            return result(SSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
        }
        int start = dst.position();
        try {
            output.sendAppData(fragment, writeMac, writeCipher);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new SSLException(e);
        }
        // The output record may take fewer bytes than are available, so the bytes consumed are
        // measured from what the fragment has left.
        return result(SSLEngineResult.Status.OK, available - fragment.remaining(), dst.position() - start);
    }

    @Override
    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
            throws SSLException {
        // Once closeInbound has run, records are neither read nor consumed.
        if (inboundDone) {
            return result(SSLEngineResult.Status.CLOSED, 0, 0);
        }
        int pos = src.position();
        // Reads the two length bytes of the 5-byte header without moving the position; for a
        // header of 17 03 01 00 20 the fragment is 32 bytes, so 37 must be present.
        int fragmentLength = src.remaining() < 5 ? -1 : ((src.get(pos + 3) & 0xff) << 8) | (src.get(pos + 4) & 0xff);
        if (fragmentLength < 0 || src.remaining() < 5 + fragmentLength) {
            return result(SSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
        }
        // Adds up the room in the given range of destinations, because the plaintext may be spread
        // across several of them.
        int room = 0;
        for (int i = offset; i < offset + length; i++) {
            room += dsts[i].remaining();
        }
        // The check uses the fragment length, which is at least the plaintext length once a MAC or
        // padding is removed.
        if (room < fragmentLength) {
            return result(SSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
        }
        ByteBuffer data;
        try {
            // input.unwrap moves src past the whole record; for handshake records it returns an
            // empty buffer.
            data = input.decrypt(readMac, readCipher, input.unwrap(src));
        } catch (SSLException e) {
            throw e;
        } catch (IOException | BadPaddingException e) {
            throw new SSLException(e);
        }
        if (!data.hasRemaining() && input.getContentType() == 23) {
            // the record was read into the input record itself
            byte[] bytes = new byte[input.available()];
            input.read(bytes, 0, bytes.length);
            data = ByteBuffer.wrap(bytes);
        }
        int produced = data.remaining();
        // Each copy goes through a duplicate with a narrowed limit, so data keeps its own limit;
        // its position is then moved up. For example, 10 bytes into destinations with 4 and 8 free
        // put 4 in the first and 6 in the second.
        for (int i = offset; i < offset + length && data.hasRemaining(); i++) {
            ByteBuffer part = data.duplicate();
            part.limit(part.position() + Math.min(part.remaining(), dsts[i].remaining()));
            dsts[i].put(part);
            data.position(part.position());
        }
        // The bytes consumed are the whole record, header included, because input.unwrap moved src
        // past it.
        return result(SSLEngineResult.Status.OK, src.position() - pos, produced);
    }

    @Override
    public Runnable getDelegatedTask() {
        // No task is ever delegated, since no handshake runs.
        return null;
    }

    @Override
    public synchronized void closeInbound() {
        inboundDone = true;
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public synchronized void closeOutbound() {
        outboundDone = true;
    }

    @Override
    public synchronized boolean isOutboundDone() {
        return outboundDone;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledCipherSuites.clone();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = suites.clone();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolVersion.ALL_NAMES.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = protocols.clone();
    }

    /**
     * No handshake runs, so there is no session.
     */
    @Override
    public SSLSession getSession() {
        return null;
    }

    @Override
    public SSLSession getHandshakeSession() {
        return null;
    }

    @Override
    public void beginHandshake() {
        // no handshake: the records run under the ciphers set on the engine
    }

    @Override
    public SSLEngineResult.HandshakeStatus getHandshakeStatus() {
        return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // Switching modes throws away the previous handshaker and its suite id.
        handshaker = mode ? new ClientHandshaker() : new ServerHandshaker();
    }

    @Override
    public boolean getUseClientMode() {
        return handshaker instanceof ClientHandshaker;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
        // Need and want are exclusive: setting one clears the other.
        wantClientAuth = false;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
        // Setting want clears need, matching setNeedClientAuth.
        needClientAuth = false;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
