/*
 * Accumulates one outgoing TLS record in the inherited ByteArrayOutputStream buffer, keeping the
 * first five bytes free for the record header so count starts at 5 after construction or reset.
 * Callers write the payload, then call addMac and encrypt, then writeTo, which fills in the
 * header, writes the record and resets. For handshake records the plain payload is also fed to a
 * Transport through flushRecord, with flushedCount marking how far it has been fed. On the first
 * write of a client hello while the protocol is SSL20_HELLO, the buffer is rebuilt in the
 * two-byte-header hello layout before sending.
 */
package com.ibm.jsse2;

import sun.security.util.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordSink {

    /**
     * Set only for handshake records; flushRecord and writeToTransport need it.
     */
    private Transport transport;

    /**
     * Offset in buf up to which bytes have been handed to the transport; starts equal to count, so
     * the header bytes are never fed.
     */
    private int flushedCount;

    /**
     * Cleared by the first writeTo, so only the first record can be rewritten as a hello.
     */
    private boolean helloPending = true;

    protected byte contentType;

    /**
     * Version written into each record header; protocol below is only compared with SSL20_HELLO.
     */
    ProtocolVersion version = ProtocolVersion.DEFAULT_ENABLED_MIN;

    private ProtocolVersion protocol = ProtocolVersion.DEFAULT_ENABLED_MAX;

    OutputRecord(byte contentType, int expectedSize)
    {
        super(expectedSize);
        count = 5;
        this.contentType = contentType;
        flushedCount = count;
    }

    OutputRecord(byte contentType)
    {
        this(contentType, expectedSizeFor(contentType));
    }

    /**
     * Change cipher spec (20) and alert (21) start with 539 bytes; every other type starts with
     * 16921.
     */
    private static int expectedSizeFor(byte contentType)
    {
        switch(contentType)
        {
        case 20:
        case 21:
            return 539;
        }
        return 16921;
    }

    synchronized void setVersion(ProtocolVersion protocolVersion)
    {
        version = protocolVersion;
    }

    synchronized void setProtocol(ProtocolVersion protocolVersion)
    {
        protocol = protocolVersion;
    }

    @Override
    public synchronized void reset()
    {
        super.reset();
        count = 5;
        flushedCount = count;
    }

    void setTransport(Transport transport)
    {
        assert contentType == 22;
        this.transport = transport;
    }

    void flushRecord()
    {
        // Feeds only the bytes added since the last feed, so a second call in a row feeds nothing.
        int length = count - flushedCount;
        if(length > 0)
        {
            writeToTransport(buf, flushedCount, length);
            flushedCount = count;
        }
    }

    private void writeToTransport(byte data[], int offset, int length)
    {
        if(debug != null && Debug.isOn(strings[2]))
            try
            {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[1] + length);
                ByteArrayOutputStream dump = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(data, flushedCount, length), dump);
                System.out.println(dump.toString(strings[0]));
            }
            catch(IOException ignored) { }
        // Both the dump and the update start at flushedCount; afterwards everything up to count
        // counts as fed.
        transport.update(data, flushedCount, length);
        flushedCount = count;
    }

    boolean isEmpty()
    {
        // Only the reserved header bytes are present, so no payload has been written.
        return count == 5;
    }

    boolean hasHandshakeType(byte type)
    {
        // buf[5] is the first payload byte, which in a handshake record is the message type.
        return count > 5 && contentType == 22 && buf[5] == type;
    }

    void addMac(RecordMac mac)
        throws IOException
    {
        // Handshake bytes are fed to the transport before the MAC is appended, so the transport
        // never sees the MAC.
        if(contentType == 22)
            flushRecord();
        if(mac.getMacSize() != 0)
            write(mac.computeMac(contentType, buf, 5, count - 5, false));
    }

    void encrypt(BulkCipher bulkCipher)
    {
        int length = count - 5;
        // Encryption works in place on the payload; count is rebuilt from the returned length, so
        // any length change made by the cipher is reflected.
        count = 5 + bulkCipher.encrypt(buf, 5, length, contentType);
    }

    final int remainingCapacity()
    {
        // Room left under the 16384-byte payload limit; count 105 holds 100 payload bytes and
        // leaves 16284.
        return 16384 - (count - 5);
    }

    private void ensureCapacity(int size)
    {
        // Grows to exactly size and keeps existing bytes; never shrinks.
        if(size > buf.length)
            buf = Arrays.copyOf(buf, size);
    }

    final byte getContentType()
    {
        return contentType;
    }

    void writeTo(OutputStream out, boolean toBuffer, ByteArrayOutputStream pending)
        throws IOException
    {
        if(count == 5)
            return;
        int length = count - 5;
        // Only reached if count fell below the reserved header.
        if(length < 0)
            throw new SSLException(strings[7] + length);
        if(debug != null && (Debug.isOn(strings[5]) || Debug.isOn(strings[9])) && (Debug.isOn(strings[5]) || getContentType() == 20))
            System.out.println(Thread.currentThread().getName() + strings[8] + version + " " + InputRecord.contentTypeName(getContentType()) + strings[10] + length);
        // The hello body starts at buf[9], after the 5-byte record header and the 4-byte handshake
        // header, and is 4 bytes shorter than the payload. After rewriting, the transport is reset
        // and fed the new message from buf[2], skipping its 2-byte length header.
        if(helloPending && isClientHello())
        {
            byte hello[] = new byte[length - 4];
            System.arraycopy(buf, 9, hello, 0, hello.length);
            rewriteHello(hello);
            transport.reset();
            flushedCount = 2;
            flushRecord();
            if(debug != null && Debug.isOn(strings[5]))
                System.out.println(Thread.currentThread().getName() + strings[6] + strings[10] + (count - 2));
        } else
        {
            // Standard 5-byte header: type, major and minor version, and the payload length
            // big-endian, so 300 bytes gives 0x01 and 0x2C.
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte)(length >> 8);
            buf[4] = (byte)length;
        }
        helloPending = false;
        int prefixLength = 0;
        // With toBuffer the whole record is appended to pending instead of being sent, so pending
        // must not be null then. Otherwise any pending bytes are put in front of this record and
        // sent with it in one write, and pending is emptied.
        if(toBuffer)
        {
            writeBytes(pending, buf, 0, count, prefixLength);
        } else
        {
            if(pending != null && pending.size() > 0)
            {
                prefixLength = pending.size();
                ensureCapacity(count + prefixLength);
                // The record is moved right first and pending copied to the front after; the
                // reverse order would overwrite the record's start.
                System.arraycopy(buf, 0, buf, prefixLength, count);
                System.arraycopy(pending.toByteArray(), 0, buf, 0, prefixLength);
                count += prefixLength;
                pending.reset();
            }
            // prefixLength is passed as skip so the debug dump shows only this record.
            writeBytes(out, buf, 0, count, prefixLength);
        }
        // Restores the 5-byte reservation for the next record.
        reset();
    }

    void writeBytes(OutputStream out, byte data[], int offset, int length, int skip)
        throws IOException
    {
        // All length bytes are written and flushed; skip only trims the debug dump.
        out.write(data, offset, length);
        out.flush();
        if(debug != null && Debug.isOn(strings[3]))
            try
            {
                HexDumpEncoder encoder = new HexDumpEncoder();
                ByteBuffer buffer = ByteBuffer.wrap(data, offset + skip, length - skip);
                System.out.println(strings[4] + buffer.remaining());
                ByteArrayOutputStream dump = new ByteArrayOutputStream();
                encoder.encodeBuffer(buffer, dump);
                System.out.println(dump.toString(strings[0]));
            }
            catch(IOException ignored) { }
    }

    private boolean isClientHello()
    {
        // buf[5] == 1 marks a client hello, and buf[43] is the session ID length after the record
        // header, handshake header, 2-byte version and 32-byte random, so only hellos with an
        // empty session ID qualify.
        return helloPending && protocol == ProtocolVersion.SSL20_HELLO && contentType == 22 && buf[5] == 1 && buf[43] == 0;
    }

    // Rebuilds the buffered hello in the two-byte-header (0x80) hello layout.
    private void rewriteHello(byte hello[])
        throws SSLException
    {
        // Offset 34 passes the 2-byte version and 32-byte random to reach the session ID length;
        // adding 1 plus that length reaches the 2-byte cipher suite length, which is halved into a
        // suite count. Nothing after the suites is copied.
        int offset = 34;
        offset += 1 + hello[offset];
        int suiteCount = ((hello[offset] & 0xff) << 8) + (hello[offset + 1] & 0xff);
        suiteCount /= 2;
        offset += 2;
        int suiteBytes = 0;
        // Suites are written from offset 11, after the 2-byte length, the message type, the
        // version and three 2-byte length fields.
        count = 11;
        for(int index = 0; index < suiteCount; index++)
        {
            byte first = hello[offset++];
            byte second = hello[offset++];
            suiteBytes += appendCipherSuite(first, second);
        }

        // Header fields: message type 1, the client version, the cipher spec length, an empty
        // session ID, and a 32-byte challenge taken from the client random.
        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte)(suiteBytes >>> 8);
        buf[6] = (byte)suiteBytes;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        System.arraycopy(hello, 2, buf, count, 32);
        count += 32;
        // The stored length excludes its own two bytes and carries the 0x80 high bit; three suites
        // with one mapped give 12 suite bytes, count 55 and a stored length of 53, written as 0x80
        // 0x35.
        count -= 2;
        buf[0] = (byte)(count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte)count;
        count += 2;
    }

    private int appendCipherSuite(byte first, byte second)
    {
        // Each suite is written in 3-byte form with a leading 0; when the table maps its second
        // byte, the matching native kind follows, giving 6 bytes instead of 3. The lookup uses the
        // second byte alone: a second byte of 4 appends 0x01, 0x00, 0x80.
        buf[count++] = 0;
        buf[count++] = first;
        buf[count++] = second;
        int index = second & 0xff;
        if(index > 10 || suiteHigh[index] == -1)
        {
            return 3;
        } else
        {
            buf[count++] = (byte)suiteHigh[index];
            buf[count++] = 0;
            buf[count++] = (byte)suiteLow[index];
            return 6;
        }
    }

    // Reverses the single-character XOR step of the string constant encoding.
    private static char[] toChars(String s)
    {
        char chars[] = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x5b;
        return chars;
    }

    // Reverses the rolling XOR encoding of the string constants.
    private static String decode(char chars[])
    {
        int index = 0;
        while(index < chars.length)
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 47;
                break;

            case 1:
                key = 17;
                break;

            case 2:
                key = 101;
                break;

            case 3:
                key = 74;
                break;

            default:
                key = 91;
                break;
            }
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Every debug print checks this for null first.
     */
    static final Debug debug;

    // SSLv2 cipher kinds (first and third byte) of the TLS suites 0x0000 to 0x000A, -1 where none
    private static int suiteHigh[] = { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };

    /**
     * Third byte for each entry of suiteHigh, indexed the same way.
     */
    private static int suiteLow[] = { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };

    private static final String strings[];

    static
    {
        strings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };
        debug = Debug.getInstance(decode(toChars("")));
    }
}
