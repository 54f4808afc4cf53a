/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived from a password by
 * PBKDF2 over a random 8-byte salt. Output is Base64 of an 8-byte ASCII marker, then the salt,
 * then the ciphertext. decrypt reads the salt back to rebuild the same key. The one-argument
 * overloads use a built-in password constant.
 */
package cz.quararia.platform.security.authn.internal;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SimpleEncryptionTool {

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPH_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] RES_PREFIX = "Salted__".getBytes();
    private static final int SALT_LENGTH = 8;
    private static final String SECRET = "U2FsdGVkX19jrg+FR+SgV5nG6ulKFh+SvsegRXSV5kc=\\n"; // built-in default password

    public static String encrypt(String data) {
	return encrypt(data, SECRET);
    }

    public static String encrypt(String data, String password) {
	byte[] salt = null;
	Key secret = null;
	byte[] enc;
	try {
	    salt = getSalt();
	    secret = getKey(password, salt);
	    Cipher cipher = Cipher.getInstance(CIPH_ALGORITHM);
	    cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(
		    secret.getEncoded()));
	    enc = cipher.doFinal(data.getBytes());
	} catch (Exception e) {
	    throw new RuntimeException("lkjflkdsj", e);
	}
	// Layout example: 5 bytes of data pad to one 16-byte AES block, so the result is 8 + 8 + 16 =
	// 32 bytes, which Base64 turns into 44 characters.
	byte[] result = new byte[RES_PREFIX.length + salt.length + enc.length];
	System.arraycopy(RES_PREFIX, 0, result, 0, RES_PREFIX.length);
	System.arraycopy(salt, 0, result, RES_PREFIX.length, salt.length);
	System.arraycopy(enc, 0, result, RES_PREFIX.length + salt.length,
		enc.length);
	return Base64.encodeBase64String(result);
    }

    public static String decrypt(String data) {
	return decrypt(data, SECRET);
    }

    public static String decrypt(String data, String password) {
	byte[] raw = Base64.decodeBase64(data);
	byte[] salt = new byte[SALT_LENGTH];
	// The marker bytes are skipped, not compared; decoded input shorter than 16 bytes makes this
	// copy throw IndexOutOfBoundsException outside the try block, so it is not wrapped.
	System.arraycopy(raw, RES_PREFIX.length, salt, 0, SALT_LENGTH);
	byte[] enc = new byte[raw.length - RES_PREFIX.length - SALT_LENGTH];
	System.arraycopy(raw, RES_PREFIX.length + SALT_LENGTH, enc, 0, enc.length);
	Key secret = getKey(password, salt);
	try {
	    Cipher cipher = Cipher.getInstance(CIPH_ALGORITHM);
	    cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(
		    secret.getEncoded()));
	    return new String(cipher.doFinal(enc));
	} catch (Exception e) {
	    throw new RuntimeException("lkjflkdsj", e);
	}
    }

    public static boolean isEncrypted(String data) {
	if (!Base64.isBase64(data)) {
	    return false;
	}
	// Eight marker bytes encode to 12 Base64 characters ending in padding; the first 10 depend
	// only on the marker, so they match the start of any encrypt output whatever salt follows.
	return data.startsWith(Base64.encodeBase64String(RES_PREFIX).substring(0, 10));
    }

    private static byte[] getSalt() throws NoSuchAlgorithmException {
	Random r = SecureRandom.getInstanceStrong();
	byte[] salt = new byte[SALT_LENGTH];
	r.nextBytes(salt);
	return salt;
    }

    private static Key getKey(String password, byte[] salt) {
	SecretKeyFactory factory;
	try {
	    factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
	    // 1000 iterations and a 128-bit length give an AES-128 key; the same password and salt
	    // always give the same key.
	    KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000,
		    128);
	    return new SecretKeySpec(factory.generateSecret(spec).getEncoded(),
		    "AES");
	} catch (Exception e) {
	    throw new RuntimeException("blabla", e);
	}
    }
}
