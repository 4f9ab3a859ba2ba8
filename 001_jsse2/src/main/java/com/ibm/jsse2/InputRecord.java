package com.ibm.jsse2;

import sun.security.util.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * InputRecord is a SSL/TLS input record. Reads can be done from the
 * input stream into the record. Data can be read from the record,
 * get marked, and reset to the previous mark.
 */
class InputRecord extends ByteArrayInputStream
	implements RecordSink {

	// Receives the raw bytes of the record as they are consumed.
	private Transport transport;

	private int flushedPos;

	boolean firstRecordRead;

	private boolean closed;

	private boolean active;

	private ProtocolVersion protocolVersion;

	static final Debug debug;

	private int bytesRead;

	private byte[] v2Buffer;

	private static final byte[] expectedHeader;
	private static final String[] strings;

	static {
		strings = new String[] {
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
			decryptString(xorChars(""))
		};
		debug = Debug.getInstance(decryptString(xorChars("")));
		expectedHeader = new byte[]{};
	}

	/**
	 * Create an InputRecord.
	 */
	InputRecord() {
		// prepare to read the record headers for next record
		super(new byte[16921]);
		setProtocolVersion(ProtocolVersion.DEFAULT_ENABLED_MAX);
		pos = 5;
		count = 5;
		flushedPos = count;

		bytesRead = 0;
		v2Buffer = null;
	}

	/**
	 * Set the protocol version of this record.
	 */
	void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * Return the protocol version of this record.
	 */
	ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Clears the firstRecordRead flag.
	 */
	void clearFirstRecordRead() {
		firstRecordRead = false;
	}

	/**
	 * Return whether the record is active.
	 */
	boolean isActive() {
		return active;
	}

	/**
	 * Set whether the record is active.
	 */
	void setActive(boolean active) {
		this.active = active;
	}
    
	/**
	 * Return the record content type.
	 */
	byte getContentType() {
		return buf[0];
	}

	/**
	 * Set the transport for the record.
	 */
	void setTransport(Transport transport) {
		this.transport = transport;
	}

	Transport getTransport() {
		return transport;
	}

	/**
	 * Decrypts the content of the record and checks its MAC.
	 *
	 * @param mac the MAC algorithm.
	 * @param bulk the bulk cipher.
	 * @throws BadPaddingException a decryption or MAC error occurred
	 */
	void decryptRecord(RecordMac mac, BulkCipher bulk) throws BadPaddingException {
		BadPaddingException badPadding = null;

		int macSize = mac.getMacSize();
		int size = count - 5;

		if (! bulk.isNull()) {
			if (! bulk.hasFullRecord(macSize, size)) {
				throw new BadPaddingException(strings[14]);
			}
			try {
				count = 5 + bulk.decrypt(buf, 5, size, macSize, getContentType());
			} catch (BadPaddingException bpe) {
				// keep the padding error, the MAC is still checked
				badPadding = bpe;
			}
		}
		if (macSize != 0) {
			int contentSize = count - macSize - 5;
			if (contentSize < 0) {
				// note: badPadding may be non-null from above
				if (badPadding == null) {
					badPadding = new BadPaddingException(strings[13]);
				}
				contentSize = size - macSize;
			}
			count -= macSize;

			// Check MAC
			boolean checkMacError = verifyMac(getContentType(), buf, 5, contentSize, mac, false);
			if (checkMacError && badPadding == null) {
				badPadding = new BadPaddingException(strings[11]);
			}

			// Run an extra MAC computation over the remaining blocks.
			if (bulk.isBlockAligned()) {
				int cnt = countBlocks(mac, size, contentSize);
				if (cnt > buf.length) {
					throw new RuntimeException(strings[12]);
				}
				verifyMac(getContentType(), buf, 0, cnt, mac, true);
			}
		}
		if (badPadding != null) {
			throw badPadding;
		}
	}

	/**
	 * Verify the MAC that follows the given content.
	 * @return true if the MAC does not match
	 */
	static boolean verifyMac(byte contentType, byte[] buffer,
			int offset, int length,
			RecordMac mac, boolean simulated) {

		int macSize = mac.getMacSize();
		byte[] hmac = mac.computeMac(contentType, buffer, offset, length, simulated);
		if (hmac == null || macSize != hmac.length) {
			throw new RuntimeException(strings[10]);
		}
		int[] result = compareBytes(buffer, (offset + length), hmac);
		return (result[0] != 0);
	}

	/**
	 * Compare the contents of the buffer with the hmac bytes starting at offset.
	 * @return the number of mismatches and matches
	 */
	private static int[] compareBytes(byte[] buffer, int offset, byte[] hmac) {
		int[] count = new int[]{0, 0};
		for (int i = 0; i < hmac.length; i++) {
			int index = offset + i;
			if (buffer[index] != hmac[i]) {
				count[0]++;
			} else {
				count[1]++;
			}
		}
		return count;
	}

	/**
	 * Return the number of bytes in the blocks between the lengths a and b, plus one.
	 */
	static int countBlocks(RecordMac mac, int a , int b) {
		int blockSize = mac.getBlockSize();
		int padding = blockSize - mac.getMinPaddingLength();
		int diffs = (int) (Math.ceil((a + (13 - padding)) / (1.0 * blockSize)) -
				Math.ceil((b + (13 - padding)) / (1.0 * blockSize)));
		return 1 + diffs * blockSize;
	}

	/**
	 * Advance the position and the flushed position by the length.
	 */
	void advance(int length) {
		if (length > 0) {
			pos += length;
			flushedPos = pos;
		}
	}

	/**
	 * Flush the bytes to the transport.
	 */
	void flushToTransport() {
		int len = pos - flushedPos;
		if (len > 0) {
			writeToTransport(buf, flushedPos, len);
			flushedPos = pos;
		}
	}

	/**
	 * Write to the transport. Dump if needed.
	 */
	private void writeToTransport(byte[] buffer, int offset, int len) {
		if (debug != null && Debug.isOn(strings[22])) {
		try {
			HexDumpEncoder encoder = new HexDumpEncoder();
			System.out.println(strings[21] + (len));
			ByteArrayOutputStream dump = new ByteArrayOutputStream();
			encoder.encodeBuffer(new ByteArrayInputStream(buffer, offset, len), dump);
			System.out.println(dump.toString(strings[20]));
		} catch (IOException e) {
			// ignore
		}}
		transport.update(buffer, offset, len);
	}

	/**
	 * Append the unread data of another InputRecord to the end of this one.
	 */
	void append(InputRecord ir) throws IOException {
		flushToTransport();
		if (pos > 5) {
			// compact any advanced position
			int remain = count - pos;
			if (remain != 0) {
				System.arraycopy(buf, pos, buf, 5, remain);
			}
			pos = 5;
			flushedPos = pos;
			count = (5 + remain);
		}
		// resize the buffer
		int newCount = count + ir.available();
		if (buf.length < newCount) {
			byte[] newbuf = new byte[newCount];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		System.arraycopy(ir.buf, ir.pos, buf, count, newCount-count);
		count = newCount;

		// the bytes of the appended record that were already flushed
		int advancePos = ir.flushedPos - ir.pos;
		if (pos == 5) {
			flushedPos = flushedPos + advancePos;
			ir.pos = ir.count;
		} else {
			throw new SSLProtocolException(strings[0]);
		}
	}

	/**
	 * Marks the record as closed and empties it.
	 */
	@Override
	public void close() {
		active = false;
		closed = true;
		mark = 0;
		pos = 0;
		count = 0;
	}

	/**
	 * Returns the number of bytes read, or the negative result of the stream read.
	 */
	private int readFully(InputStream s, byte[] b, int offset, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int count = s.read(b, (offset + n), (len - n));
			if (count < 0) {
				return count;
			}
			if (debug != null && Debug.isOn(strings[29])) {
			try {
				HexDumpEncoder encoder = new HexDumpEncoder();
				ByteBuffer bbuf = ByteBuffer.wrap(b, (offset + n), count);
				System.out.println(strings[30] + bbuf.remaining());
				ByteArrayOutputStream dump = new ByteArrayOutputStream();
				encoder.encodeBuffer(bbuf, dump);
				System.out.println(dump.toString(strings[20]));
			} catch (IOException e) {
				// ignore
			}}
			n += count;
			bytesRead += count;
		}
		return n;
	}

	/**
	 * Fill the InputRecord with an SSL record.
	 */
	void processInput(InputStream is, OutputStream os) throws IOException {
		if (closed) return;

		// read the header
		if (bytesRead < 5) {
			int n = readFully(is, buf, bytesRead, (5 - bytesRead));
			if (n == -1) {
				throw new EOFException(strings[6]);
			} else if (n == -2) {
				// buffer underflow
				bytesRead = 0;
				pos = 5;
				count = 5;
				flushedPos = pos;
				SSLException se = new SSLException("");
				se.initCause(new BufferUnderflowException());
				throw se;
			}
			if (bytesRead != 5) {
				throw new SSLProtocolException(strings[28] + n);
			}
			pos = 5;
			count = 5;
			flushedPos = pos;
		}

		if (! firstRecordRead) {
			firstRecordRead = true;
			// support the V2Hello
			if (buf[0] >= 20 && buf[0] <= 23) {
				readRecordBody(is, os);
			} else {
				readV2Hello(is, os);
			}
		} else {
			readRecordBody(is, os);
		}
	}

	private void readRecordBody(InputStream is, OutputStream os) throws IOException {
		// check that the version is correct
		ProtocolVersion recordVersion = ProtocolVersion.of(buf[1], buf[2]);
		if (recordVersion.code < ProtocolVersion.MIN_SUPPORTED.code
				|| recordVersion.major > ProtocolVersion.MAX_SUPPORTED.major) {
			throw new SSLException(strings[9] + recordVersion);
		}

        int contentLen = ((buf[3] & 0x000000FF) << 8) +
                              (buf[4]  & 0x000000FF);

		if (contentLen < 0 ||
		    contentLen > 33300) {
			throw new SSLProtocolException(strings[2] + contentLen
			    + strings[5] + buf.length);
		}

		// Grow the record buffer
		if (contentLen > buf.length -  5){
			byte[] newbuf = new byte[contentLen + 5];
			System.arraycopy(buf, 0, newbuf, 0, 5);
			buf = newbuf;
		}

		// read the rest of the record
		if (bytesRead < (5 + contentLen)) {
			readFully(is, buf, bytesRead, ((5 + contentLen) - bytesRead));
			if ((bytesRead - 5) != contentLen) {
				SSLException se = new SSLException(strings[6]);
				if ((bytesRead - 5) < contentLen) {
					// short read
					bytesRead = 0;
					pos = 0;
					count = 0;
					se.initCause(new BufferUnderflowException());
				}
				throw se;
			}
		}
		// reset all at once
		if (bytesRead >= contentLen + 5) {
			count = (5 + contentLen);
			bytesRead = 0;
		}

		if (debug != null && Debug.isOn(strings[8])) {
			if (count < 0 || count > 16916) {
				System.out.println(Thread.currentThread().getName() + strings[1] + strings[7] + count);
			}
			System.out.println(Thread.currentThread().getName() +
			    strings[4] + recordVersion + " " +
			    contentTypeName(getContentType()) + strings[3] +
			    available());
		}
	}

	/**
	 * Handle a record that is not a regular SSLv3/TLS record:
	 * an SSLv2 client hello is converted, anything else is rejected.
	 */
	private void readV2Hello(InputStream is, OutputStream os) throws IOException {
		if (((buf[0] & 0x080) != 0) && (buf[2] == 1)) {
			// looks like a V2 client hello
			ProtocolVersion recordVersion = ProtocolVersion.of(buf[3], buf[4]);
			if (recordVersion.code == ProtocolVersion.SSL20_HELLO.code) {
				try {
					writeBytes(os, expectedHeader, 0, expectedHeader.length);
				} catch (Exception e)  {
					// ignore
				}
				throw new SSLException(strings[27]);
			} else {
				// convert to TLS
				int len = (((buf[0] & 0x07f) << 8) +
				           (buf[1] & 0x0ff)) - 3;
				if (len < 6) {
					throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + len);
				}
				if (v2Buffer == null) {
					v2Buffer = new byte[len];
				}

				if (bytesRead < (len + 5)) {
					int n = readFully(is, v2Buffer, (bytesRead - 5), ((len + 5) - bytesRead));
					if (n < 0) {
						if (n == -2) {
							// buffer underflow
							bytesRead = 0;
							pos = 0;
							count = 0;
							SSLException se = new SSLException("");
							se.initCause(new BufferUnderflowException());
							throw se;
						} else {
							throw new EOFException(strings[6]);
						}
					}
					bytesRead = 0;
				}

				writeToTransport(buf, 2, 3);
				writeToTransport(v2Buffer, 0, len);

				convertV2Hello(v2Buffer);
				v2Buffer = null;
				flushedPos = count;

				if (debug != null && Debug.isOn(strings[8])) {
					System.out.println(Thread.currentThread().getName() + strings[23] +
						contentTypeName(getContentType()) + strings[26] + available());
				}
			}
		} else if (((buf[0] & 0x080) != 0) && (buf[2] == 4)) {
			// SSLv2 server hello
			throw new SSLException(strings[24]);
		} else {
			for (int i = 0; i < expectedHeader.length; i++) {
				if (buf[i] != expectedHeader[i]) {
					throw new SSLException(strings[25]);
				}
			}
			throw new SSLException(strings[24]);
		}
	}

	void writeBytes(OutputStream os, byte[] b, int offset, int len) throws IOException {
		os.write(b, 0, len);
		os.flush();
	}

	/**
	 * Convert the body of a v2 client hello into a v3 client hello record.
	 */
	private void convertV2Hello(byte[] v2) throws SSLException {
		if (v2.length < 6) {
			throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + v2.length);
		}
		int v2CipherLen = ((v2[0] & 0x0ff) << 8) + (v2[1] & 0x0ff);
		int v2SessionLen = ((v2[2] & 0x0ff) << 8) + (v2[3] & 0x0ff);
		int v2NonceLen = ((v2[4] & 0x0ff) << 8) + (v2[5] & 0x0ff);
		if ((v2CipherLen % 3) != 0 || v2SessionLen > 32
				|| 6 + v2CipherLen + v2SessionLen + v2NonceLen > v2.length) {
			throw new SSLProtocolException("Invalid SSLv2 ClientHello lengths");
		}
		int needed = 5 + 6 + 32 + 1 + v2SessionLen + 2 + (v2CipherLen / 3) * 2 + 2;
		if (buf.length < needed) {
			byte[] newbuf = new byte[needed];
			System.arraycopy(buf, 0, newbuf, 0, 5);
			buf = newbuf;
		}

		// record header: handshake content type and the client's version
		buf[0] = 22;
		buf[1] = buf[3];
		buf[2] = buf[4];

		// handshake type
		buf[5] = 1;
		// handshake version
		buf[9]  = buf[1];
		buf[10] = buf[2];
		count = 5 + 6;

		int pos = 6 + v2CipherLen + v2SessionLen;

		// nonce is padded or truncated to 32 bytes
		if (v2NonceLen < 32) {
			for (int i = 0; i < 32 - v2NonceLen; i++) {
				buf[count++] = 0;
			}
			System.arraycopy(v2, pos, buf, count, v2NonceLen);
			count += v2NonceLen;
		} else {
			System.arraycopy(v2, (pos + (v2NonceLen - 32)), buf, count, 32);
			count += 32;
		}
		pos -= v2SessionLen;
		// session id
		buf[count++] = (byte) v2SessionLen;
		System.arraycopy(v2, pos, buf, count, v2SessionLen);
		count += v2SessionLen;
		pos -= v2CipherLen;
		// keep only the 3-byte cipher specs whose first byte is zero
		int oldCount = count;
		count += 2;
		for (int i = 0; i < v2CipherLen; i += 3) {
			if (v2[pos + i] != 0) {
				continue;
			}
			buf[count++] = v2[pos + i + 1];
			buf[count++] = v2[pos + i + 2];
		}
		int suitesLen = count - (oldCount + 2);
		// write the true size
		buf[oldCount++] = (byte) (suitesLen >>> 8);
		buf[oldCount++] = (byte) suitesLen;
		// no compressions
		buf[count++] = 0x01;
		buf[count++] = 0x00;

		// record and handshake lengths
		buf[3] = (byte) ((count - 5) >>> 8);
		buf[4] = (byte) (count - 5);
		buf[6] = 0;
		buf[7] = (byte) ((count - 5 - 4) >>> 8);
		buf[8] = (byte) ((count - 5 - 4));
		this.pos = 5;
	}

	/**
	 * Returns a short string describing the record (name of content type)
	 */
	static String contentTypeName(int type) {
		switch (type) {
		case 20:
			return strings[15];
		case 21:
			return strings[17];
		case 22:
			return strings[18];
		case 23:
			return strings[16];
		default:
			return strings[19] + type;
		}
	}

	/**
	 * Decrypt each string.
	 * @param encrypted the encrypted string
	 * @return the decrypted string
	 */
	private static String decryptString(char[] encrypted) {
		int i = 0;
		while (i < encrypted.length) {
			int key_data;
			switch (i % 5) {
			case  0: key_data = 0x0041; break;
			case  1: key_data = 0x0060; break;
			case  2: key_data = 0x006B; break;
			case  3: key_data = 0x0042; break;
			default: key_data = 0x000D;
			}
			encrypted[i] ^= key_data;
			i++;
		}
		return new String(encrypted).intern();
	}

	private static char[] xorChars(String str) {
		char[] encrypted = str.toCharArray();
		int length;
		do {
			length = encrypted.length;
			if (length != 1) {
				return encrypted;
			}
		} while (length == 0);
		// a single character is flipped with a fixed key
		encrypted[0] ^= 0x000D;
		return encrypted;
	}
}
