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
 * This class implements the aes256-cts-hmac-sha1-96 encryption type.
 *
 */
public final class Aes256CtsEType extends AbstractEncryptionType {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_EIGHT = 8;
    public static final int TYPE_NINE = 9;
    public static final int TYPE_TEN = 10;
    public static final int TYPE_ELEVEN = 11;
    public static final int TYPE_TWELVE = 12;
    public static final int TYPE_THIRTEEN = 13;
    public static final int TYPE_FOURTEEN = 14;
    public static final int TYPE_FIFTEEN = 15;
    public static final int TYPE_SIXTEEN = 16;
    public static final int TYPE_SEVENTEEN = 17;
    public static final int TYPE_EIGHTEEN = 18;
    public static final int TYPE_NINETEEN = 19;
    public static final int TYPE_TWENTY = 20;
    public static final int TYPE_TWENTY_ONE = 21;
    public static final int TYPE_TWENTY_TWO = 22;
    public static final int TYPE_TWENTY_THREE = 23;
    public static final int TYPE_TWENTY_FOUR = 24;
    public static final byte USAGE_MARK_A = (byte) 0x99;
    public static final byte USAGE_MARK_B = (byte) 0xAA;
    public static final byte USAGE_MARK_C = (byte) 0x55;
    public static final int CONFOUNDER_LENGTH = 16;
    public static final int CHECKSUM_LENGTH = 12;
    public static final int CHECKSUM_SIZE = 12;
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int MAX_ITERATIONS = 1000000;
    public static final int AES256_KEY_LENGTH = 32;
    public static final int KEY_LENGTH_BYTES = 32; // 256-bit keys
    // the constant of the final derivation of a key from a password (RFC 3962)
    private static final byte[] kerberosConstant = new byte[]{0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
    private static final byte[] zeroIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Charset charset;
    private byte[] plainText = null;
    private static String[] messages = new String[]{
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
    };
    private static String debugPrefix = unmaskString(unmaskChars(""));

    static {
        charset = Charset.forName(messages[14]);
    }

    /**
     * The type of encryption that this class implements
     */
    @Override
    public int eType() {
        return 18;
    }

    @Override
    public final byte[] decryptedData(byte[] cipherText) {
        return plainText;
    }

    @Override
    public int confounderSize() {
        return CONFOUNDER_LENGTH;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 16;
    }

    @Override
    public byte[] calculateChecksum(byte[] base, int usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 18;
    }

    @Override
    public int keySize() {
        return KEY_LENGTH_BYTES;
    }

    /**
     * Encrypts the data with the specified key and initialization vector.
     * This operation is not supported; calling it raises an exception.
     *
     * @param data The target of the encryption.
     * @param key  The secret key.
     * @param iv   The initialization vector.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[13]);
        return null;
    }

    /**
     * Decrypts the <code>cipherText</code> with the specified key and initialization vector.
     * This operation is not supported; calling it raises an exception.
     *
     * @param cipherText The target of the decryption.
     * @param key        The secret key.
     * @param iv         The initialization vector.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[13]);
    }

    /**
     * Encrypts the <code>plainText</code> with the specified key.
     * This operation is not supported; calling it raises an exception.
     *
     * @param plainText The target of this invocation.
     * @param key       The secret key.
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[13]);
        return null;
    }

    /**
     * Decrypts the <code>cipherText</code> with the specified key.
     * This operation is not supported; calling it raises an exception.
     *
     * @param cipherText The target of this invocation.
     * @param key        The secret key.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[13]);
    }

    /**
     * Decrypts the <code>cipherText</code> with the specified key and usage, using a zero
     * initialization vector. The key length must be 256 bits.
     *
     * @param cipherText The target of this invocation.
     * @param key        The secret key.
     * @param keyUsage   The usage for the key.
     * @throws KrbApErrException
     * @throws KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, key, null, keyUsage);
    }

    /**
     * Decrypts the input <code>cipherText</code> byte array using the AES256 encryption type.
     * The cipher text and key must not be null. The key length must be 256-bits.
     *
     * @param cipherText The target of the decryption.
     * @param key        The secret key.
     * @param iv         The initialization vector.
     * @param keyUsage   The usage of the key.
     * @exception KrbApErrException
     * @exception KrbCryptoException
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int keyUsage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7])
                    .out(Krb5Debug.CRYPTO, debugPrefix + messages[21] + keyUsage);
        int confLength = CONFOUNDER_LENGTH;
        int checksumLength = CHECKSUM_LENGTH;
        // validate the arguments
        validateArguments(cipherText, key, iv, keyUsage);
        if (cipherText.length < checksumLength)
            I18NException.throwIllegalArgumentException(messages[18]);
        byte[] myIv = iv;
        if (iv == null)
            myIv = zeroIv;
        byte[] derivedEncryptionKey = null;
        byte[] derivedHmacKey = null;
        try {
            byte[] constant = new byte[5];
            putBigEndianInt(keyUsage, constant);
            int cipherLength = cipherText.length - checksumLength;
            byte[] clientChecksum = null;
            byte[] encodedDataChecksum = null; // used to compare checksums
            byte[] decryptedData = null;
            byte[] data = new byte[cipherLength];
            System.arraycopy(cipherText, 0, data, 0, cipherLength); // data to decrypt
            //
            // Compute the derived encryption key
            //
            constant[4] = USAGE_MARK_B;
            derivedEncryptionKey = deriveKey(key, constant);
            //
            // Decrypt the data
            //
            decryptedData = aesCtsCrypt(data, myIv, derivedEncryptionKey, Cipher.DECRYPT_MODE);
            //
            // Verify the client's HMAC checksum
            //
            clientChecksum = new byte[checksumLength];
            System.arraycopy(cipherText, cipherLength, clientChecksum, 0, checksumLength);
            // compute the derived HMAC key
            constant[4] = USAGE_MARK_C; // 0x55
            derivedHmacKey = deriveKey(key, constant);
            // calculate the HMAC checksum
            encodedDataChecksum = hmacSha1Truncated(decryptedData, derivedHmacKey);
            if (!MessageDigest.isEqual(encodedDataChecksum, clientChecksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                    krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[22]);
                    krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[17] + new HexDumpEncoder().encodeBuffer(clientChecksum));
                }
                throw new KrbApErrException(31); // integrity error
            }
            // remove the confounder
            if (decryptedData.length < confLength)
                throw new KrbApErrException(31, messages[20], null);
            plainText = new byte[decryptedData.length - confLength];
            System.arraycopy(decryptedData, confLength, plainText, 0, plainText.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[19]);
            }
        } catch (KrbCryptoException krb5CEx) {
            throw krb5CEx; // re-throw
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (derivedEncryptionKey != null)
                Arrays.fill(derivedEncryptionKey, (byte) 0);
            if (derivedHmacKey != null)
                Arrays.fill(derivedHmacKey, (byte) 0);
        }
    }

    /**
     * Encrypts the <code>plainText</code> byte array with a generated random 128-bit confounder prepended
     * to the <code>plainText</code> byte array, over which an HMAC checksum is computed and,
     * finally appended to the encrypted data.  The key length must be 256-bits.
     *
     * @param plainText The target of the encryption.
     * @param key       The secret key.
     * @param keyUsage  The key usage.
     * @throws KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, int keyUsage) throws KrbCryptoException {
        return encrypt(plainText, key, null, keyUsage);
    }

    /**
     * Encrypts the <code>plainText</code> byte array using AES256_CTS_HMAC_SHA1 encryption with
     * a generated random 128-bit confounder prepended to the <code>plainText</code> byte array,
     * over which an HMAC checksum computed and then appended to the encrypted data.
     * The key length must be 256 bits.
     *
     * @param plainText The target of this invocation.
     * @param key       The secret key.
     * @param iv        The initialization vector.
     * @param keyUsage  The usage for the key.
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int keyUsage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7])
                    .out(Krb5Debug.CRYPTO, debugPrefix + messages[29] + keyUsage);
        // validate the arguments
        validateArguments(plainText, key, iv, keyUsage);
        byte[] myIv = iv;
        if (iv == null)
            myIv = zeroIv;
        byte[] derivedEncryptionKey = null;
        byte[] derivedHmacKey = null;
        try {
            //
            // Derive the encryption and hmac keys
            //
            byte[] constant = new byte[5];
            putBigEndianInt(keyUsage, constant);
            // compute the derived encryption key
            constant[4] = USAGE_MARK_B; // 0xaa
            derivedEncryptionKey = deriveKey(key, constant);
            // compute the derived HMAC key
            constant[4] = USAGE_MARK_C; // 0x55
            derivedHmacKey = deriveKey(key, constant);
            //
            // Form the data to be encrypted
            //
            byte[] confounder = RandomBytes.generate(CONFOUNDER_LENGTH);
            byte[] data = new byte[confounder.length + plainText.length];
            System.arraycopy(confounder, 0, data, 0, confounder.length);
            System.arraycopy(plainText, 0, data, confounder.length, plainText.length); // original data
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[26] + confounder.length);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[27] + plainText.length);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[28] + data.length);
            }
            // Encrypt the data
            byte[] encData = aesCtsCrypt(data, myIv, derivedEncryptionKey, Cipher.ENCRYPT_MODE);
            if (Krb5Debug.on(Krb5Debug.CRYPTO))
                new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7])
                        .out(Krb5Debug.CRYPTO, debugPrefix + messages[30] + encData.length);
            // Calculate the checksum for the decrypted (non-encrypted) data
            byte[] encDataChecksum = hmacSha1Truncated(data, derivedHmacKey);
            // append the checksum to the encrypted data
            byte[] result = new byte[encData.length + encDataChecksum.length];
            System.arraycopy(encData, 0, result, 0, encData.length);
            System.arraycopy(encDataChecksum, 0, result, encData.length, encDataChecksum.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[25]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch (KrbCryptoException krb5CEx) {
            throw krb5CEx; // re-throw
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (derivedEncryptionKey != null)
                Arrays.fill(derivedEncryptionKey, (byte) 0);
            if (derivedHmacKey != null)
                Arrays.fill(derivedHmacKey, (byte) 0);
        }
    }

    /**
     * Validates the arguments.
     *
     * @param plainText The target of the validation.
     * @param key       The key to be validated.
     * @param iv        The initialization vector to be validated.
     * @param keyUsage  The key usage (not checked).
     */
    private void validateArguments(byte[] plainText, byte[] key, byte[] iv, int keyUsage) {
        if (plainText == null)
            I18NException.throwIllegalArgumentException(messages[0]);
        if (key == null)
            I18NException.throwIllegalArgumentException(messages[1]);
        if (key.length != AES256_KEY_LENGTH)
            I18NException.throwIllegalArgumentException(messages[2], new Integer[]{
                    Integer.valueOf(AES256_KEY_LENGTH), Integer.valueOf(key.length)});
        if (iv != null) {
            if (iv.length != 128 / 8)
                I18NException.throwIllegalArgumentException(messages[3], new Integer[]{
                        Integer.valueOf(128 / 8), Integer.valueOf(iv.length)});
        }
    }

    /**
     * Encrypts the <code>plainText</code>byte array using the specified <code>key</code>
     * and initialization vector <code>iv</code> in the particular JCE mode.
     *
     * @param plainText  The target of the encryption.
     * @param iv         The initialization vector.
     * @param key        The secret key.
     * @param cipherMode The constant that indicates to the Cipher class which mode to use. e.g. Cipher.ENCRYPT_MODE
     */
    public static final byte[] aesCbcCrypt(byte[] plainText, byte[] iv, byte[] key, int cipherMode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[5]); // JCE mode
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, messages[5]);
            byte[] myIv = iv;
            if (iv == null)
                myIv = zeroIv;
            cipher.init(cipherMode, secretKeySpec, new IvParameterSpec(myIv), new SecureRandom());
            byte[] cipherText = cipher.doFinal(plainText);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[8]);
            }
            return cipherText;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Encrypts the <code>plainText</code> byte array using the specified <code>key</code>
     * and initialization vector <code>iv</code> in the particular JCE mode.
     *
     * @param plainText  The target of the encryption.
     * @param iv         The initialization vector.
     * @param key        The secret key.
     * @param cipherMode The constant that indicates to the Cipher class which mode to use. e.g. Cipher.ENCRYPT_MODE
     */
    public static final byte[] aesCtsCrypt(byte[] plainText, byte[] iv, byte[] key, int cipherMode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(messages[9]); // JCE mode
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, messages[5]);
            byte[] myIv = iv;
            if (iv == null)
                myIv = zeroIv;
            cipher.init(cipherMode, secretKeySpec, new IvParameterSpec(myIv), new SecureRandom());
            byte[] cipherText = cipher.doFinal(plainText);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
                krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[8]);
            }
            return cipherText;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes an HMAC checksum and returns the first 96 bits (12 bytes) of
     * the byte array resulting from the HMAC checksum computation.
     *
     * @param plainText The target of the checksum computation.
     * @param key       The secret key to generate the checksum.
     */
    static final byte[] hmacSha1Truncated(byte[] plainText, byte[] key) throws KrbCryptoException {
        byte[] hash = null;
        byte[] truncatedHash = null;
        try {
            // initialize the MAC engine with the key
            Mac mac = Mac.getInstance(messages[10]);
            mac.init(new SecretKeySpec(key, messages[11]));
            // pass the input data to the engine, which updates (perhaps partially) the
            // HMAC value.
            mac.update(plainText);
            // complete the HMAC computation and return the output (HMAC value)
            hash = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        truncatedHash = new byte[CHECKSUM_SIZE];
        // copy out the truncated number of bytes of the check sum
        System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
        Arrays.fill(hash, (byte) 0);
        if (truncatedHash.length != CHECKSUM_SIZE)
            throw new KrbCryptoException(messages[12], new Integer[]{
                    Integer.valueOf(truncatedHash.length), Integer.valueOf(CHECKSUM_SIZE)
            });
        return truncatedHash;
    }

    /**
     * Puts a 4-byte integer <code>a</code> in big endian form in the byte array <code>b</code>.
     *
     * @param a The 4-byte integer to be converted.
     * @param b The destination of the conversion.
     */
    static final void putBigEndianInt(int a, byte[] b) {
        // copy out the bytes into the array
        b[0] = (byte) (a >>> 24);
        b[1] = (byte) (a >>> 16);
        b[2] = (byte) (a >>> 8);
        b[3] = (byte) (a);
    }

    private static final byte[] toBigEndianBytes(int i) {
        byte[] k = new byte[4];
        k[0] = (byte) (i >>> 24);
        k[1] = (byte) (i >>> 16);
        k[2] = (byte) (i >>> 8);
        k[3] = (byte) (i);
        return k;
    }

    /**
     * Computes the secret key necessary for this particular encryption type
     * from the specified password and salt. The input password must not be null.
     *
     * @param password   The password.
     * @param realm      The salt; may be null.
     * @param iterations The number of times to iterate when computing the key. Values of
     *                   1000000 or more are replaced by 4096.
     * @throws KrbCryptoException
     */
    public static final byte[] stringToKey(String password, String realm, int iterations) throws KrbCryptoException {
        if (password == null)
            I18NException.throwIllegalArgumentException(messages[16]);
        int numIterations = DEFAULT_ITERATIONS;
        if (iterations < MAX_ITERATIONS)
            numIterations = iterations;
        // For PBKDF2 salt is string,password is string - both need to be converted to byte[]
        Mac mac = null;
        try {

            mac = Mac.getInstance(messages[10]);

        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        if (EncodingPolicy.useAlternateCharset())
            charset = Charset.forName(messages[15]);
        else
            charset = Charset.forName(messages[14]);
        charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        byte[] saltByte = null;
        if (realm != null)
            saltByte = realm.getBytes(charset);
        byte[] pwdByte = password.getBytes(charset);
        //
        // Generate the key from the base key.
        // The seedLength is 32 bytes/256 bits.
        //
        // key = PBKDF2(passPhrase, saltp, iter_count)
        byte[] baseKey = pbkdf2(mac, pwdByte, saltByte, numIterations, AES256_KEY_LENGTH * 8); // 32 bytes (256 bits) key
        byte[] derivedKey = deriveKey(baseKey, kerberosConstant);
        return derivedKey;
    }

    /**
     * Computes the secret key necessary for this particular encryption type
     * from the specified passphrase without a salt. The input passPhrase must not be null.
     *
     * @param passPhrase The passphrase.
     * @throws KrbCryptoException
     */
    public static final byte[] stringToKey(String passPhrase) throws KrbCryptoException {
        return stringToKey(passPhrase, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] stringToKey(String password, String realm) throws KrbCryptoException {
        return stringToKey(password, realm, DEFAULT_ITERATIONS);
    }

    /**
     * Derives a key from the base key and the bytes of the string passed in.
     *
     * @param inputKey  The base key of the derivation.
     * @param inputData The string used to generate the derived key. All parameters must not be null.
     * @throws KrbCryptoException
     */
    public static final byte[] deriveKeyFromString(byte[] inputKey, String inputData) throws KrbCryptoException {
        if (inputData == null)
            I18NException.throwIllegalArgumentException(messages[23]); // only null is invalid
        byte[] inData = null;
        try {
            if (EncodingPolicy.useAlternateCharset())
                inData = inputData.getBytes(messages[15]);
            else
                inData = inputData.getBytes(messages[24]);
        } catch (Exception ex) {
            inData = inputData.getBytes(); // use default encoding
        }
        return deriveKey(inputKey, inData);
    }

    /**
     * Derives a key from the base key and the key usage.
     *
     * @param inputKey   The base key of the derivation.
     * @param inputUsage The usage number of the key. This is converted into a 4-byte big endian byte array.
     * @throws KrbCryptoException
     */
    public static final byte[] deriveKeyFromUsage(byte[] inputKey, int inputUsage) throws KrbCryptoException {
        return deriveKey(inputKey, toBigEndianBytes(inputUsage));
    }

    /**
     * Derives a key from the base key and the plaintext bytes passed in.
     *
     * @param baseKey        The base key of the derivation.
     * @param plainTextBytes The bytes used to generate the derived key. All parameters must not be null.
     * @throws KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] plainTextBytes) throws KrbCryptoException {
        //
        // Validate the input parameters
        //
        if (baseKey == null)
            I18NException.throwIllegalArgumentException(messages[1]);
        if (plainTextBytes == null)
            I18NException.throwIllegalArgumentException(messages[23]);
        if (baseKey.length != AES256_KEY_LENGTH)
            I18NException.throwIllegalArgumentException(messages[2], new Integer[]{
                    Integer.valueOf(AES256_KEY_LENGTH), Integer.valueOf(baseKey.length)});
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
            krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[32]);
            krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[33]);
            krb5Debug.out(Krb5Debug.CRYPTO, plainTextBytes);
        }
        byte[] nFoldBytes = null;
        byte[] cipherText;
        // !! Important:  The output of an nFold operation is a byte array the size of
        //            k but this is NOT the same as AES256_KEY_LENGTH as multiplied by 8
        //
        // nFoldBytes = NFold(plaintext) (passed-in constant is equal to Cipher.getBlockSize())
        if (plainTextBytes.length == 16) { // make the code more efficient
            nFoldBytes = new byte[16];
            System.arraycopy(plainTextBytes, 0, nFoldBytes, 0, 16);
        } else // use the nFolding algorithm
            nFoldBytes = new NFold(plainTextBytes).fold(16);
        // randomBytes = (K-block || K-block+1 || K-block+2 || . . .)
        byte[] randomBytes = new byte[KEY_LENGTH_BYTES]; // 16 + 16
        int offset = 0;
        //
        // while (offset < seedLength) do
        // {
        //    Ki+1 = E(Ki) with a zero IV
        //    randomBytes = randomBytes || Ki+1
        //    offset += 16
        // }
        //
        do {
            // Ki+1 = E(Ki)
            cipherText = aesCbcCrypt(nFoldBytes, null, baseKey, Cipher.ENCRYPT_MODE);
            if (AES256_KEY_LENGTH - offset <= 16) {
                // copy out the necessary portion of the encrypted bytes
                System.arraycopy(cipherText, 0, randomBytes, offset, (AES256_KEY_LENGTH - offset));
                break;
            } else
                System.arraycopy(cipherText, 0, randomBytes, offset, 16);
            System.arraycopy(cipherText, 0, nFoldBytes, 0, 16); // input of the next block
            offset += 16;
        } while (offset < AES256_KEY_LENGTH);
        Arrays.fill(nFoldBytes, (byte) 0); // zero out
        Arrays.fill(cipherText, (byte) 0);
        // perform random-to-key on the randomBytes
        byte[] derivedKey = new byte[AES256_KEY_LENGTH];
        System.arraycopy(randomBytes, 0, derivedKey, 0, derivedKey.length);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[6] + Thread.currentThread().getName() + messages[7]);
            krb5Debug.out(Krb5Debug.CRYPTO, debugPrefix + messages[31]);
        }
        return derivedKey;
    }

    /**
     * PBKDF2 key derivation with the given pseudo random function.
     */
    private static byte[] pbkdf2(Mac prf, byte[] password, byte[] salt, int c, int dkLen) {
        int keyLength = dkLen / 8; // key length in bytes
        byte[] dk = new byte[keyLength];
        try {
            int hLen = prf.getMacLength();
            int l = ((keyLength + hLen - 1) / hLen);
            int r = keyLength - (l - 1) * hLen;
            byte[] u = new byte[hLen];
            byte[] t = new byte[hLen];
            prf.init(new SecretKeySpec(password, prf.getAlgorithm()));
            byte[] asInt = new byte[4];
            for (int i = 1; i <= l; i++) {
                prf.update(salt);
                asInt[3] = (byte) i;
                asInt[2] = (byte) (i >> 8 & 0xff);
                asInt[1] = (byte) (i >> 16 & 0xff);
                asInt[0] = (byte) (i >> 24 & 0xff);
                prf.update(asInt);
                prf.doFinal(u, 0);
                System.arraycopy(u, 0, t, 0, u.length);
                for (int j = 2; j <= c; j++) {
                    prf.update(u);
                    prf.doFinal(u, 0);
                    for (int k = 0; k < u.length; k++) {
                        t[k] ^= u[k];
                    }
                }
                if (i == l) {
                    System.arraycopy(t, 0, dk, (i - 1) * hLen, r);
                } else {
                    System.arraycopy(t, 0, dk, (i - 1) * hLen, hLen);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(messages[4]); // should not happen
        }
        return dk;
    }

    private static char[] unmaskChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 0x3d;
        return chars;
    }

    private static String unmaskString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }
}
