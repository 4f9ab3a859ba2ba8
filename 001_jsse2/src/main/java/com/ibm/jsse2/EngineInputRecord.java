/*
 * Reads inbound records for the engine from ByteBuffers. unwrap hands the first record and any
 * record that is not application data to the inherited stream parser; for application data it
 * returns the fragment as a slice. getRecordLength works out the record size from a TLS header or
 * an SSLv2-style header. decrypt deciphers the record in place and checks its MAC. The handshaking
 * flag, set by each unwrap, chooses the decrypt path and the content type that is reported.
 * Records written while reading are queued on the Connection's channel for the next wrap.
 */
package com.ibm.jsse2;

import sun.security.util.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class EngineInputRecord extends InputRecord
{
  EngineInputRecord(Connection connection)
  {
    this.context = connection;
  }

  @Override
  byte getContentType()
  {
    // Outside handshaking, unwrap has only passed on type 23 records, so 23 is reported without
    // looking at the record.
    return this.handshaking ? super.getContentType() : 23;
  }

  int getRecordLength(ByteBuffer buffer) throws SSLException
  {
    // -1 means the 5-byte header is not complete yet.
    if (buffer.remaining() < 5)
      return -1;
    int pos = buffer.position();
    byte firstByte = buffer.get(pos);

    // Once one record has been accepted, or when the first byte is handshake (22) or alert (21),
    // the header is read as a 5-byte TLS header.
    if ((this.firstRecordRead) || (firstByte == 22) || (firstByte == 21))
    {
      ProtocolVersion version = ProtocolVersion.of(buffer.get(pos + 1), buffer.get(pos + 2));

      if ((version.code < ProtocolVersion.MIN_SUPPORTED.code) || (version.major > ProtocolVersion.MAX_SUPPORTED.major))
      {
        throw new SSLException(MESSAGES[1] + version);
      }
      this.firstRecordRead = true;
      // Fragment length plus the 5 header bytes; for example, length bytes 01 00 give 256 + 5 =
      // 261.
      return ((buffer.get(pos + 3) & 0xFF) << 8) + (buffer.get(pos + 4) & 0xFF) + 5;
    }

    // SSLv2-style record header
    boolean twoByteHeader = (firstByte & 0x80) != 0;

    // An SSLv2-style record must have the high bit set and a message type of 1 or 4 in its third
    // byte.
    if ((!twoByteHeader) || ((buffer.get(pos + 2) != 1) && (buffer.get(pos + 2) != 4)))
    {
      throw new SSLException(MESSAGES[2]);
    }

    ProtocolVersion version = ProtocolVersion.of(buffer.get(pos + 3), buffer.get(pos + 4));

    // Also accepts the SSL20_HELLO version code, which the TLS path rejects.
    if (((version.code < ProtocolVersion.MIN_SUPPORTED.code) || (version.major > ProtocolVersion.MAX_SUPPORTED.major)) && (version.code != ProtocolVersion.SSL20_HELLO.code))
    {
      throw new SSLException(MESSAGES[1] + version);
    }

    // Here the header is always two bytes, so the length is the low 15 bits plus 2; for example,
    // 80 2E gives 46 + 2 = 48.
    return ((firstByte & (twoByteHeader ? 127 : 63)) << 8) + (buffer.get(pos + 1) & 0xFF) + (twoByteHeader ? 2 : 3);
  }

  ByteBuffer decrypt(RecordMac mac, BulkCipher cipher, ByteBuffer buffer)
  throws BadPaddingException
  {
    // The handshake record has already gone to the inherited parser, so decryptRecord works on the
    // record itself and the caller gets an empty buffer.
    if (this.handshaking) {
      decryptRecord(mac, cipher);
      return EMPTY_BUFFER;
    }

    // A padding failure is held rather than thrown, so the MAC work below still runs before the
    // error comes out.
    BadPaddingException failure = null;

    int macSize = mac.getMacSize();
    int contentLength = buffer.remaining();

    if (!cipher.isNull())
      if (cipher.hasFullRecord(macSize, contentLength))
      {

        try {
          cipher.decryptBuffer(buffer, macSize, getContentType());
        }
        catch (BadPaddingException paddingException)
        {
          failure = paddingException;
        }
        finally
        {
          // Rewinds to the start of the slice so the MAC check covers the whole plaintext.
          buffer.rewind();
        }

      }
      else
      {
        // The record is too short to hold a MAC and the cipher's layout.
        throw new BadPaddingException(MESSAGES[8]);
      }
    int dataLimit;
    if (macSize != 0)
    {
      // For example, a limit of 52 with a 20-byte MAC leaves 32 data bytes.
      dataLimit = buffer.limit() - macSize;
      // If removing padding left fewer bytes than the MAC size, a failure is recorded and the
      // limit goes back to the original length, so the MAC comparison still has bytes to read.
      if (buffer.remaining() < macSize) {
        if (failure == null)
          failure = new BadPaddingException(MESSAGES[9]);
        dataLimit = contentLength - macSize;
        buffer.limit(contentLength);
      }

      // verifyMac returns true on a mismatch; an earlier padding failure stays the error that is
      // reported.
      if ((verifyMac(getContentType(), buffer, mac, false)) && (failure == null))
      {
        failure = new BadPaddingException(MESSAGES[7]);
      }

      if (cipher.isBlockAligned())
      {
        int blockCount = countBlocks(mac, contentLength, dataLimit);
        if (blockCount > buf.length)
          throw new RuntimeException(MESSAGES[6]);
        // The extra MAC run is simulated, so it leaves the sequence number as it is.
        verifyMac(getContentType(), buf, 0, blockCount, mac, true);
      }

      // The limit is set to end before the MAC, so the returned slice holds only data.
      buffer.limit(dataLimit);
    }

    if (failure != null)
    {
      throw failure;
    }
    return buffer.slice();
  }

  // Returns true when the received MAC differs from the computed one.
  private static boolean verifyMac(byte contentType, ByteBuffer buffer, RecordMac mac, boolean isSimulated)
  {
    int macSize = mac.getMacSize();
    int limit = buffer.limit();
    // The MAC is the last macSize bytes; the bytes before it are what the MAC is computed over.
    int macOffset = limit - macSize;
    buffer.limit(macOffset);
    byte[] computedMac = mac.computeBuffer(contentType, buffer, isSimulated);
    if ((computedMac == null) || (macSize != computedMac.length))
    {
      throw new RuntimeException(MESSAGES[0]);
    }
    // The received MAC is read from macOffset and compared with the computed one.
    buffer.position(macOffset);
    buffer.limit(limit);
    try {
      return compareBytes(buffer, computedMac)[0] != 0;
    }
    finally {
      // Leaves the buffer at its start with its limit at the data end, ready for decrypt to slice.
      buffer.rewind();
      buffer.limit(macOffset);
    }
  }

  // Counts mismatching (index 0) and matching (index 1) bytes.
  private static int[] compareBytes(ByteBuffer buffer, byte[] expected)
  {
    int[] counts = { 0, 0 };

    // Every expected byte is compared and the loop never stops early, so mismatches anywhere cost
    // the same number of comparisons.
    for (int i = 0; i < expected.length; i++) {
      if (buffer.get() != expected[i])
        counts[0] += 1;
      else {
        counts[1] += 1;
      }
    }
    return counts;
  }

  @Override
  void writeBytes(OutputStream stream, byte[] bytes, int offset, int length)
  throws IOException
  {
    // Queues the bytes as one record on the connection's channel, flipped so that wrap can copy it
    // straight out.
    ByteBuffer outBuffer = ByteBuffer.allocate(length).put(bytes, 0, length).flip();
    this.context.channel.writeRecord(outBuffer);
  }

  ByteBuffer unwrap(ByteBuffer buffer) throws IOException {
    // Before the first record has been accepted, and for any type other than application data, the
    // record goes to the handshake parser, which reads it from the buffer's position.
    if ((!this.firstRecordRead) || (buffer.get(buffer.position()) != 23))
    {
      this.handshaking = true;
      processInput(new ByteBufferStream(buffer), null);
      return EMPTY_BUFFER;
    }

    this.handshaking = false;

    int pos = buffer.position();
    int limit = buffer.limit();
    ProtocolVersion version = ProtocolVersion.of(buffer.get(pos + 1), buffer.get(pos + 2));

    if ((version.code < ProtocolVersion.MIN_SUPPORTED.code) || (version.major > ProtocolVersion.MAX_SUPPORTED.major))
    {
      throw new SSLException(MESSAGES[1] + version);
    }

    // The length includes the 5-byte header.
    int recordLength = getRecordLength(buffer);
    assert recordLength > 0;

    if ((debug != null) && (Debug.isOn(MESSAGES[4]))) {
      try {
        HexDumpEncoder encoder = new HexDumpEncoder();
        // The limit is narrowed so the hex dump covers only this record.
        buffer.limit(pos + recordLength);
        ByteBuffer dumpBuffer = buffer.duplicate();

        System.out.println(MESSAGES[5] + recordLength);

        ByteArrayOutputStream dumpStream = new ByteArrayOutputStream();
        encoder.encodeBuffer(dumpBuffer, dumpStream);
        System.out.println(dumpStream.toString(MESSAGES[3]));
      }
      catch (IOException ignored)
      {
      }
    }

    buffer.position(pos + 5);
    buffer.limit(pos + recordLength);
    // The payload lies between the header and the end of the record; at position 0 with length
    // 261, that is bytes 5 to 260.
    ByteBuffer payload = buffer.slice();

    // The buffer is moved past this record and its limit restored, so any records after it stay
    // available.
    buffer.position(buffer.limit());
    buffer.limit(limit);

    return payload;
  }

  // Strings are stored XOR-masked with a five-value rotating key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 85;
          break;
        case 1:
          mask = 25;
          break;
        case 2:
          mask = 27;
          break;
        case 3:
          mask = 45;
          break;
        default:
          mask = 29;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  private Connection context;
  /**
   * Set by every unwrap; decrypt and getContentType both branch on it.
   */
  private boolean handshaking;
  private static final String[] MESSAGES = {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode("") };
  /**
   * A shared zero-length buffer returned for handshake records; Connection.unwrap checks whether
   * it has bytes left.
   */
  private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
}
