package com.ibm.security.krb5.internal.crypto;

import sun.security.util.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the crypto operations for the aes128-cts-hmac-sha1-96
 * enctype. 
 */

public final class Aes128CtsHmacSha1Etype extends AbstractEncryptionType {

	static {
		Aes128CtsHmacSha1Etype 
			.strings = new String[] {
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor("")),
			Aes128CtsHmacSha1Etype.decodeStrings(toCharArrayXor(""))
		};
		Aes128CtsHmacSha1Etype.charset = Charset
			.forName(Aes128CtsHmacSha1Etype.strings[20]);
		Aes128CtsHmacSha1Etype.debugPrefix = Aes128CtsHmacSha1Etype
			.decodeStrings(toCharArrayXor(""));
	}
	private byte[] plainData = null;

	private static String[] strings;

	// AES key bytes
	public static final int aesKeyBytes = 16;
	// Checksum bytes
	public static final int checksumBytes = 12;
	// Default number of PBKDF2 iterations
	public static final int pbkdf2Iterations = 4096;
	// Limit on string_to_key iterations
	public static final int iterationThreshold = 1000000;

	// Returns the etype number.
	public int eType() {
		return 17;
	}

	// Returns the data from the last decrypt.
	public final byte[] decryptedData(byte[] cipherData) {
		return plainData;
	}

	// A confounder of one block size is prepended.
	public static final int confounderBytes = 16;

	// No padding is required for CTS.
	public int minimumPadSize() {
		return 0;
	}
	public int blockSize() {
		return aesKeyBytes;
	}
	public byte[] calculateChecksum(byte[] baseKeyData, int keyUsage)
		throws KrbCryptoException {
		return null;
	}

	public int checksumSize() {
		return -1;
	}
	public int checksumType() {
		return -1;
	}
	public int confounderSize() {
		return confounderBytes;
	}
	public int keyType() {
		return 17;
	}
	public int keySize() {
		return aesKeyBytes;
	}

	public final byte[] encrypt(byte[] plainText, byte[] baseKeyData,
		byte[] confounder) throws KrbCryptoException {
		I18NException
			.throwUnsupportedOperationException(Aes128CtsHmacSha1Etype.strings[19]);
		return null;
	}
	public final void decrypt(byte[] cipherData, byte[] baseKeyData,
		byte[] confounder) throws KrbApErrException, KrbCryptoException {
		I18NException
			.throwUnsupportedOperationException(Aes128CtsHmacSha1Etype.strings[19]);
	}

	public final byte[] encrypt(byte[] plainText, byte[] baseKeyData)
		throws KrbCryptoException {
		I18NException
			.throwUnsupportedOperationException(Aes128CtsHmacSha1Etype.strings[19]);
		return null;
	}

	public final void decrypt(byte[] cipherData, byte[] baseKeyData)
		throws KrbApErrException, KrbCryptoException {
		I18NException
			.throwUnsupportedOperationException(Aes128CtsHmacSha1Etype.strings[19]);
	}

	public final void decrypt(byte[] cipherData, byte[] baseKeyData, int usage)
		throws KrbApErrException, KrbCryptoException {
		decrypt(cipherData, baseKeyData, null, usage);
	}


	public final void decrypt(byte[] cipherData, byte[] baseKeyData,
		byte[] baseIV, int usage) throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			(new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
				+ Thread.currentThread().getName()
				+ Aes128CtsHmacSha1Etype.strings[0])).out(Krb5Debug.CRYPTO,
				Aes128CtsHmacSha1Etype.debugPrefix
					+ Aes128CtsHmacSha1Etype.strings[24] + usage);

		// check the args
		//
		checkArgs(cipherData, baseKeyData, baseIV, usage);
		if (cipherData.length < truncatedChecksumBytes)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[27]);
		if (baseIV == null)
			baseIV = zeroIv;

		byte[] Ke = null;
		byte[] Ki = null;
		try {

			// Construct Ke and decrypt
			//
			byte[] usageData = new byte[5];
			writeBigEndian(usage, usageData);
			int msgLen = cipherData.length - truncatedChecksumBytes;
			byte[] msg = new byte[msgLen];
			System.arraycopy(cipherData, 0, msg, 0, msgLen);

			usageData[4] = integrityUsageByte; // 170 (0xAA)
			Ke = deriveKey(baseKeyData, usageData);
			byte[] controlPlain = messageCrypt(msg, baseIV, Ke, Cipher.DECRYPT_MODE);

			// Verify the checksum
			//
			byte[] cksum = new byte[truncatedChecksumBytes];
			System.arraycopy(cipherData, msgLen, cksum, 0, truncatedChecksumBytes);

			usageData[4] = encryptionUsageByte; // 85 (0x55)
			Ki = deriveKey(baseKeyData, usageData);

			byte[] newcksum = truncatedMac(controlPlain, Ki);

			if (!MessageDigest.isEqual(newcksum, cksum)) {

				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
						+ Thread.currentThread().getName()
						+ Aes128CtsHmacSha1Etype.strings[0]);
					dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[25]);
					dbg.out(
						Krb5Debug.CRYPTO,
						Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[26]
							+ (new HexDumpEncoder()).encodeBuffer(cksum));
				}
				// A wrong key or corrupted data makes the checksum mismatch.
				throw new KrbApErrException(31);
			}
			if (controlPlain.length < confounderBytes)
				throw new KrbApErrException(31, Aes128CtsHmacSha1Etype.strings[23], null);

			// strip off the confounder
			//
			int bodyLen = controlPlain.length - confounderBytes;
			plainData = new byte[bodyLen];
			System.arraycopy(controlPlain, confounderBytes, plainData, 0, bodyLen);


			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
				String hexdump = (new HexDumpEncoder()).encodeBuffer(plainData);
				dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[28] + hexdump);
			}

		} catch (KrbCryptoException krbce) {
			throw krbce; // let it fly
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// destroy sensitive information
			if (Ke != null)
				Arrays.fill(Ke, (byte) 0);
			if (Ki != null)
				Arrays.fill(Ki, (byte) 0);
		}

	}

	public final byte[] encrypt(byte[] plainData, byte[] baseKeyData, int usage)
		throws KrbCryptoException {
		return encrypt(plainData, baseKeyData, null, usage);
	}


	public final byte[] encrypt(byte[] plainText, byte[] baseKeyData,
		byte[] baseIV, int keyUsage) throws KrbCryptoException {

		if (Krb5Debug.on(Krb5Debug.CRYPTO))
			(new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
				+ Thread.currentThread().getName()
				+ Aes128CtsHmacSha1Etype.strings[0])).out(Krb5Debug.CRYPTO,
				Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[2] + keyUsage);

		// check the given args
		//
		checkArgs(plainText, baseKeyData, baseIV, keyUsage);
		if (baseIV == null)
			baseIV = zeroIv;

		byte[] Ke = null;
		byte[] Ki = null;

		try {

			// Construct the usage data
			//
			byte[] usageData = new byte[5];

			writeBigEndian(keyUsage, usageData);
			usageData[4] = integrityUsageByte; // 170 (0xAA)

			// Both keys are derived from the base key and key-usage:
			//
			// Ke = DK(base-key, usage | 0xAA)
			// Ki = DK(base-key, usage | 0x55)
			Ke = deriveKey(baseKeyData, usageData);
			usageData[4] = encryptionUsageByte; // 85 (0x55)
			Ki = deriveKey(baseKeyData, usageData);

			// Get the confounder
			//
			byte[] confounder = RandomBytes.generate(confounderBytes);

			// Construct the confounder and message and encrypt
			//
			int msgLen = confounder.length + plainText.length;
			byte[] msg = new byte[msgLen];
			System.arraycopy(confounder, 0, msg, 0, confounder.length);
			System.arraycopy(plainText, 0, msg, confounder.length,
				plainText.length);
			byte[] encryptedPlainText = messageCrypt(msg, baseIV, Ke, Cipher.ENCRYPT_MODE);

			// Create the checksum. The following hash is computed:
			//
			// hmac = HMAC(ki, confounder | plaintext )
			// hmac = HMAC(ki, msg)
			byte[] HMAC = truncatedMac(msg, Ki);

			// Piece the encrypted message and the
			// HMAC together
			//
			// Deliver(encryptedPlainText | HMAC)
			byte[] cipherText = new byte[encryptedPlainText.length + HMAC.length];
			System.arraycopy(encryptedPlainText, 0, cipherText, 0,
				encryptedPlainText.length);
			System.arraycopy(HMAC, 0, cipherText, encryptedPlainText.length,
				HMAC.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
				String hexdump = (new HexDumpEncoder())
						.encodeBuffer(cipherText);
				dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[1] + hexdump);
			}

			return cipherText;

		} catch (KrbCryptoException krbce) {
			throw krbce;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// destroy sensitive information
			if (Ke != null)
				Arrays.fill(Ke, (byte) 0);
			if (Ki != null)
				Arrays.fill(Ki, (byte) 0);
		}

	}

	// Checks encrypt and decrypt arguments, asserting key existence
	private void checkArgs(byte[] data, byte[] baseKeyData, byte[] baseIV,
		int usage) {

		if (data == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[10]);
		if (baseKeyData == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[7]);
		if (baseKeyData.length != aesKeyBytes)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[9],
				new Integer[] { Integer.valueOf(aesKeyBytes),
					Integer.valueOf(baseKeyData.length) });
		if ((baseIV != null) && (baseIV.length != ivBytes))
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[11],
				new Integer[] { Integer.valueOf(ivBytes),
					Integer.valueOf(baseIV.length) });
	}



	public static final byte sealUsageByte = ((byte) (-103)); // 0x99

	public static final byte integrityUsageByte = ((byte) (-86)); // 0xAA
	public static final byte encryptionUsageByte = ((byte) (85)); // 0x55

	// IV length
	public static final int ivBytes = 16;
	// the constant of the final derivation of a key from a password (RFC 3962)
	private static final byte kerberosConstant[] = { 0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73 };
	private static final byte[] zeroIv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0 };
	private static Charset charset;
	private static String debugPrefix;

	public final static int intConst1 = 1;
	public final static int intConst2 = 2;
	public final static int intConst3 = 3;
	public final static int intConst4 = 4;
	public final static int intConst5 = 5;
	public final static int intConst6 = 6;
	public final static int intConst7 = 7;
	public final static int intConst8 = 8;
	public final static int intConst9 = 9;
	public final static int intConst10 = 10;
	public final static int intConst11 = 11;
	public final static int intConst12 = 12;
	public final static int intConst13 = 13;
	public final static int intConst14 = 14;
	public final static int intConst15 = 15;
	public final static int intConst16 = 16;
	public final static int intConst17 = 17;
	public final static int intConst18 = 18;
	public final static int intConst19 = 19;
	public final static int intConst20 = 20;
	public final static int intConst21 = 21;
	public final static int intConst22 = 22;
	public final static int intConst23 = 23;
	public final static int intConst24 = 24;

	public static final int truncatedChecksumBytes = 12;

	/**
	 * Encrypts or decrypts a block; used for key derivation.
	 * 
	 * @param in
	 *            input buffer
	 * @param iv
	 *            IV buffer, null for a zero IV
	 * @param key
	 *            encryption key
	 * @param encryptOrDecrypt
	 *            flag indicating whether to encrypt or decrypt.
	 * @return output buffer
	 */
	public static final byte[] blockCrypt(byte[] in, byte[] iv, byte[] key,
		int encryptOrDecrypt) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(Aes128CtsHmacSha1Etype.strings[13]);
			SecretKeySpec encKeySpec = new SecretKeySpec(key, Aes128CtsHmacSha1Etype.strings[13]);
			byte[] iv2 = (iv == null) ? zeroIv : iv;
			cipher.init(encryptOrDecrypt, encKeySpec, new IvParameterSpec(iv2),
				new SecureRandom());
			byte[] result = cipher.doFinal(in);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
				// the result is key material, so its bytes are not logged
				dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[14]);
			}
			return result;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Encrypts or decrypts a message.
	 * 
	 * @param in
	 *            input buffer
	 * @param iv
	 *            IV buffer, null for a zero IV
	 * @param key
	 *            encryption key
	 * @param encryptOrDecrypt
	 *            flag indicating whether to encrypt or decrypt.
	 * @return output buffer
	 */
	public static final byte[] messageCrypt(byte[] in, byte[] iv, byte[] key,
		int encryptOrDecrypt) throws KrbCryptoException {
		try {
			Cipher cipher = Cipher.getInstance(Aes128CtsHmacSha1Etype.strings[15]);
			SecretKeySpec encKeySpec = new SecretKeySpec(key, Aes128CtsHmacSha1Etype.strings[13]);
			byte[] iv2 = (iv == null) ? zeroIv : iv;
			cipher.init(encryptOrDecrypt, encKeySpec, new IvParameterSpec(iv2),
				new SecureRandom());
			byte[] result = cipher.doFinal(in);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
				String hexdump = (new HexDumpEncoder()).encodeBuffer(result);
				dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[14] + hexdump);
			}
			return result;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	static final byte[] truncatedMac(byte[] input, byte[] ki)
		throws KrbCryptoException {
		// MAC of the input under ki
		byte[] hmac = null;
		Mac mac = null;
		byte[] output = null;
		try {
			mac = Mac.getInstance(Aes128CtsHmacSha1Etype.strings[17]);
			SecretKeySpec keySpec = new SecretKeySpec(ki, Aes128CtsHmacSha1Etype.strings[18]);
			mac.init(keySpec);
			mac.update(input);
			hmac = mac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// The hmac should be truncated to 96-bits
		//
		output = new byte[truncatedChecksumBytes];
		System.arraycopy(hmac, 0, output, 0, truncatedChecksumBytes);
		Arrays.fill(hmac, (byte) 0);

		if (output.length != truncatedChecksumBytes)
			throw new KrbCryptoException(Aes128CtsHmacSha1Etype.strings[16],
				new Integer[] { Integer.valueOf(output.length),
					Integer.valueOf(truncatedChecksumBytes) });

		return output;
	}
	// Writes the given value to the first four octets of the byte array,
	// using big-endian byte order.
	static final void writeBigEndian(int num, byte[] bytes) {
		bytes[0] = (byte) (num >>> 24);
		bytes[1] = (byte) (num >>> 16);
		bytes[2] = (byte) (num >>> 8);
		bytes[3] = (byte) num;
	}

	private static final byte[] intToBytes(int i) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (i >>> 24);
		bytes[1] = (byte) (i >>> 16);
		bytes[2] = (byte) (i >>> 8);
		bytes[3] = (byte) i;
		return bytes;
	}
	/**
	 * Derive a key from a password and a given salt
	 * 
	 * @param password
	 *            the password used in the hmac
	 * @param salt
	 *            the salt used in the hmac
	 * @param iterations
	 *            the number of iterations of the hmac; values of
	 *            iterationThreshold or more use pbkdf2Iterations
	 * @return key the derived key
	 */
	public static final byte[] stringToKey(String password, String salt,
		int iterations) throws KrbCryptoException {
		if (password == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[22]);
		if (iterations >= iterationThreshold)
			iterations = pbkdf2Iterations;

		if (EncodingPolicy.useAlternateCharset()){
			Aes128CtsHmacSha1Etype.charset = Charset.forName(Aes128CtsHmacSha1Etype.strings[21]);
		} else {
			Aes128CtsHmacSha1Etype.charset = Charset.forName(Aes128CtsHmacSha1Etype.strings[20]);
		}
		Aes128CtsHmacSha1Etype.charset.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);

		byte[] saltBytes = null;
		byte[] passwordBytes = null;
		if (salt != null) {
			saltBytes = salt.getBytes(Aes128CtsHmacSha1Etype.charset);
		}
		passwordBytes = password.getBytes(Aes128CtsHmacSha1Etype.charset);
		Mac mac = null;
		try {
			mac = Mac.getInstance(Aes128CtsHmacSha1Etype.strings[17]);
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		byte[] tkey = pbkdf2(mac, passwordBytes, saltBytes, iterations,
			aesKeyBytes * 8);
		byte[] out = deriveKey(tkey, kerberosConstant);
		return out;
	}

	// Derive a key from a password without salt
	public static final byte[] stringToKeyNoSalt(String password)
		throws KrbCryptoException {
		return stringToKey(password, null, pbkdf2Iterations);
	}

	public static final byte[] stringToKeyWithSalt(String password, String salt)
		throws KrbCryptoException {
		return stringToKey(password, salt, pbkdf2Iterations);
	}

	/**
	 * Derive key from base key according to string and usage
	 */
	public static final byte[] deriveKeyFromString(byte[] Kc, String string)
		throws KrbCryptoException {

		if (string == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[5]);

		byte[] usageData = null;
		try {
			if (EncodingPolicy.useAlternateCharset()){
				usageData = string.getBytes(Aes128CtsHmacSha1Etype.strings[21]);
			} else {
				usageData = string.getBytes(Aes128CtsHmacSha1Etype.strings[29]);
			}
		} catch (Exception e) {
			usageData = string.getBytes();
		}

		return deriveKey(Kc, usageData);
	}

	/**
	 * Derive key from base key according to usage
	 */
	public static final byte[] deriveKeyFromUsage(byte[] Kc, int usage)
		throws KrbCryptoException {
		return deriveKey(Kc, intToBytes(usage));
	}

	/**
	 * Derive key from base key according to input
	 * 
	 * @param baseKey
	 *            base key
	 * @param input
	 *            input to be used in key generation
	 * @return result key
	 */
	public static final byte[] deriveKey(byte[] baseKey, byte[] input)
		throws KrbCryptoException {

		// check the given args
		if (baseKey == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[7]);
		if (input == null)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[5]);
		if (baseKey.length != aesKeyBytes)
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1Etype.strings[9],
				new Integer[] { Integer.valueOf(aesKeyBytes),
					Integer.valueOf(baseKey.length) });

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
			// the base key is secret, so its bytes are not logged
			dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[6]);
			String hexdump = (new HexDumpEncoder()).encodeBuffer(input);
			dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[8] + hexdump);
		}

		byte[] out = null;
		byte[] outTemp = new byte[aesKeyBytes];
		byte[] inputOctets;

		// input of other than one block length is n-folded to block size
		if (input.length == ivBytes) {
			inputOctets = new byte[ivBytes];
			System.arraycopy(input, 0, inputOctets, 0, ivBytes);
		} else {
			inputOctets = (new NFold(input)).fold(ivBytes);
		}

		byte[] cipherText = null;
		int octZero = 0;
		for (int i=0; i < (outTemp.length / ivBytes); i++) {
			cipherText = blockCrypt(inputOctets, null, baseKey, Cipher.ENCRYPT_MODE);
			octZero = i * ivBytes;

			// the last, possibly partial, block ends the output
			if ((outTemp.length - octZero) <=  ivBytes) {
				System.arraycopy(cipherText, 0, outTemp, octZero, (outTemp.length - octZero));
				break;
			}

			// accumulate the cipherText for output
			System.arraycopy(cipherText, 0, outTemp, octZero, ivBytes);

			// the next block is encrypted from this one
			System.arraycopy(cipherText, 0, inputOctets, 0, ivBytes);
		}

		// destroy sensitive information
		Arrays.fill(inputOctets, (byte) 0);
		Arrays.fill(cipherText, (byte) 0);

		out = new byte[aesKeyBytes];
		System.arraycopy(outTemp, 0, out, 0, aesKeyBytes);

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug dbg = new Krb5Debug(Aes128CtsHmacSha1Etype.strings[3]
					+ Thread.currentThread().getName()
					+ Aes128CtsHmacSha1Etype.strings[0]);
			// the derived key is secret, so its bytes are not logged
			dbg.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1Etype.debugPrefix + Aes128CtsHmacSha1Etype.strings[4]);
		}

		return out;
	}

	private static byte[] pbkdf2(Mac mac, byte[] P, byte[] S, int c,
		int k) {
		byte[] DK = new byte[k / 8];
		try {
			int hlen = mac.getMacLength();
			int l = (DK.length + hlen - 1) / hlen;
			byte[] T = new byte[hlen];
			byte[] U = new byte[hlen];

			mac.init(new SecretKeySpec(P, mac.getAlgorithm()));

			byte[] iBytes = new byte[4];
			for (int i = 1; i <= l; i++) {
				mac.update(S);
				iBytes[3] = (byte) i;
				iBytes[2] = (byte) ((i >> 8) & 0xff);
				iBytes[1] = (byte) ((i >> 16) & 0xff);
				iBytes[0] = (byte) ((i >> 24) & 0xff);
				mac.update(iBytes);
				mac.doFinal(U, 0);
				System.arraycopy(U, 0, T, 0, U.length); // T = U
				for (int j = 2; j <= c; j++) {
					mac.update(U);
					mac.doFinal(U, 0);
					for (int n = 0; n < U.length; n++) // T ^= U
						T[n] ^= U[n];
				}
				// add each T to DK
				if (i != l)
					System.arraycopy(T, 0, DK, (i - 1) * hlen, hlen);
				else
					System.arraycopy(T, 0, DK, (i - 1) * hlen, DK.length
						- (l - 1) * hlen);
			}

		} catch (GeneralSecurityException gsex) {
			throw new RuntimeException(Aes128CtsHmacSha1Etype.strings[12]);
		}
		return DK;
	}

	// Arrays of other than one char are returned unchanged; a single char is
	// flipped.
	private static char[] toCharArrayXor(String str) {
		char[] arr = str.toCharArray();
		final char prime = 0x61;
		int length;
		do {
			length = arr.length;
			if (length != 1) {
				return arr;
			}
		} while (length == 0);
		arr[0] ^= prime;
		return arr;
	}

	private static String decodeStrings(char[] input) {
		int i = 0;
		while (i < input.length) {
			int xor;
			switch (i % 5) {
				case 0 :
					xor = 0xc;
					break;
				case 1 :
					xor = 0x1b;
					break;
				case 2 :
					xor = 0x7;
					break;
				case 3 :
					xor = 0x37;
					break;
				case 4 :
					xor = 0x61;
					break;
				default :
					xor = 0x61;
					break;
			}
			input[i] ^= xor;
			i++;
		}

		return new String(input).intern();
	}

}
