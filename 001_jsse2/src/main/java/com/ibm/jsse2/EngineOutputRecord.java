/*
 * Builds outgoing TLS records for a Connection's channel rather than for an OutputStream. Change
 * cipher spec, alert and handshake messages collect in the inherited byte buffer and leave through
 * sendHandshake, which adds the MAC, encrypts and hands the finished record to the channel via the
 * overridden writeBytes. Application data bypasses that buffer: sendAppData cuts a Fragment into
 * records and sendFragment builds each one in place in the fragment's ByteBuffer, leaving a 5-byte
 * header gap that is filled after encryption. A deferred flag is set by setDeferred and cleared by
 * flush, which writes nothing.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EngineOutputRecord extends OutputRecord
{

    EngineOutputRecord(byte contentType, Connection connection)
    {
        super(contentType, sizeLimitFor(contentType));
        deferred = false;
        engine = connection.channel;
        context = connection;
    }

    /**
     * Initial buffer size per TLS content type: 539 for change cipher spec (20) and alert (21),
     * 16921 for handshake (22), and 0 for application data (23), whose bytes are built in fragment
     * buffers instead. Any other type throws, so only these four types can be constructed.
     */
    private static int sizeLimitFor(byte contentType)
    {
        switch(contentType)
        {
        case 20:
        case 21:
            return 539;

        case 22:
            return 16921;

        case 23:
            return 0;
        }
        throw new RuntimeException(strings[0] + contentType);
    }

    void setDeferred()
    {
        deferred = true;
    }

    @Override
    public void flush()
        throws IOException
    {
        deferred = false;
    }

    boolean isDeferred()
    {
        return deferred;
    }

    private void addMac(RecordMac mac, ByteBuffer buffer)
        throws IOException
    {
        // Both branches leave the position at the end of the data to be encrypted, which
        // sendFragment then turns into the new limit. With a MAC the limit is first raised by the
        // MAC length so the put has room; without one the position just moves to the limit.
        if(mac.getMacSize() != 0)
        {
            byte computed[] = mac.computeBuffer(getContentType(), buffer, false);
            buffer.limit(buffer.limit() + computed.length);
            buffer.put(computed);
        } else
        {
            buffer.position(buffer.limit());
        }
    }

    void encrypt(BulkCipher bulkCipher, ByteBuffer buffer)
    {
        bulkCipher.encryptBuffer(buffer, Byte.valueOf(contentType));
    }

    @Override
    void writeBytes(OutputStream out, byte data[], int offset, int length, int skip)
        throws IOException
    {
        // The stream and skip arguments are ignored; the bytes are copied into a fresh heap
        // buffer, flipped to read from 0 to length, and passed to the channel, which is why
        // sendHandshake can pass a null stream to writeTo.
        ByteBuffer buffer = ByteBuffer.allocate(length).put(data, offset, length).flip();
        engine.writeRecord(buffer);
    }

    void sendHandshake(RecordMac mac, BulkCipher bulkCipher)
        throws IOException
    {
        // Only record types 20, 21 and 22 are sent this way and an empty buffer sends nothing. The
        // MAC is added before encryption because encrypt covers the whole payload, MAC included.
        switch(getContentType())
        {
        case 20:
        case 21:
        case 22:
            if(!isEmpty())
            {
                addMac(mac);
                encrypt(bulkCipher);
                writeTo(null, false, null);
            }
            return;
        }
        throw new RuntimeException(strings[1]);
    }

    void sendAppData(Fragment fragment, RecordMac mac, BulkCipher bulkCipher)
        throws IOException
    {
        assert getContentType() == 23;
        int length = fragment.remaining();
        if(length == 0)
            return;
        // When the connection asks for a split, one byte goes out in its own record first and the
        // rest is capped at 15846 bytes; otherwise one record carries up to 16384 bytes, the TLS
        // plaintext maximum. Only one record beyond the split byte is sent per call.
        if(context.needsSplit(bulkCipher, version))
        {
            sendFragment(fragment, mac, bulkCipher, 1);
            fragment.advance();
            length = fragment.remaining();
            length = Math.min(length, 15846);
        } else
        {
            length = Math.min(length, 16384);
        }
        // After the split byte the fragment may have nothing left, in which case no second record
        // is sent.
        if(length > 0)
            sendFragment(fragment, mac, bulkCipher, length);
    }

    void sendFragment(Fragment fragment, RecordMac mac, BulkCipher bulkCipher, int length)
        throws IOException
    {
        ByteBuffer buffer = fragment.buffer;
        // start and limit are saved so the 5-byte header can be written at start afterwards and
        // the caller's limit restored at the end.
        int start = buffer.position();
        int limit = buffer.limit();
        int payloadStart = start + 5;
        buffer.position(payloadStart);
        // The payload is filled after the header gap, then the limit is pulled to its end so the
        // MAC covers just those bytes.
        fragment.fill(length);
        buffer.limit(buffer.position());
        buffer.position(payloadStart);
        addMac(mac, buffer);
        buffer.limit(buffer.position());
        buffer.position(payloadStart);
        encrypt(bulkCipher, buffer);
        if(debug != null && (Debug.isOn(strings[4]) || Debug.isOn(strings[2])) && (Debug.isOn(strings[4]) || getContentType() == 20))
            System.out.println(Thread.currentThread().getName() + strings[5] + version + " " + InputRecord.contentTypeName(getContentType()) + strings[3] + length);
        // Measured after encryption, so it counts whatever encryption left between payload start
        // and limit. Stored big-endian in two bytes: 16405 becomes 0x40 and 0x15. Absolute puts
        // leave the position untouched.
        int recordLength = buffer.limit() - payloadStart;
        buffer.put(start, getContentType());
        buffer.put(start + 1, version.major);
        buffer.put(start + 2, version.minor);
        buffer.put(start + 3, (byte)(recordLength >> 8));
        buffer.put(start + 4, (byte)recordLength);
        // Restores the fragment's original limit for the next record.
        buffer.limit(limit);
    }

    private Channel engine;

    private Connection context;

    private boolean deferred;

    private static final String strings[];

    static
    {
        // String constants are stored with a rolling XOR encoding.
        String encoded[] = { "", "", "", "", "", "" };
        String decoded[] = new String[encoded.length];
        for(int index = 0; index < encoded.length; index++)
        {
            char chars[] = encoded[index].toCharArray();
            int position = 0;
            while(position < chars.length)
            {
                int key;
                switch(position % 5)
                {
                case 0:
                    key = 58;
                    break;

                case 1:
                    key = 21;
                    break;

                case 2:
                    key = 75;
                    break;

                case 3:
                    key = 61;
                    break;

                default:
                    key = 24;
                    break;
                }
                chars[position] = (char)(chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
