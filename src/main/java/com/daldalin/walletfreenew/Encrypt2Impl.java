/*
 * Encrypts and decrypts text values with AES in CBC mode under a 128-bit key derived from the
 * master password by PBKDF2 with HMAC-SHA1 and 10000 iterations. encryptSHA1 must run first,
 * because it sets the key field that encrypt, decrypt and their byte forms all share; it returns a
 * hex SHA-1 digest of the password. Each encrypted value carries its own random 16-byte IV in
 * front of the cipher text, and _decrypt reads that IV back from the front.
 */
package com.daldalin.walletfreenew;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of software version 2: AES/CBC with a key derived from the password (PBKDF2) and a
 * random IV in front of each value. encryptSHA1 gives the stored password hash and sets the key.
 */
public class Encrypt2Impl implements Encrypt {
	private static final String CHARSET = "UTF-8";
	private static final byte[] SALT = "com.daldalin.walletfreenew".getBytes();
	private static final int IV_LENGTH = 16;

	SecretKeySpec key = null;

	public String encryptSHA1(String clearText) throws Exception {
		// Salt, iteration count and key length together fix the key, so changing any of them means
		// values already encrypted with this class no longer decrypt.
		PBEKeySpec spec = new PBEKeySpec(clearText.toCharArray(), SALT, 10000, 128);
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		key = new SecretKeySpec(k, "AES");
		// The returned hash is taken from the plain password bytes, not from the derived key; the
		// 20-byte SHA-1 becomes 40 lowercase hex characters.
		return EncryptImpl.hex(MessageDigest.getInstance("SHA-1").digest(clearText.getBytes(CHARSET)));
	}

	public byte[] encrypt(String clearText) throws Exception {
		return _encrypt(clearText.getBytes(CHARSET));
	}

	public String decrypt(byte[] cipherText) throws Exception {
		return new String(_decrypt(cipherText), CHARSET);
	}

	public byte[] _encrypt(byte[] clearText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(clearText);
		// The output is the IV followed by the cipher text. For example, a 5-byte value pads to
		// one 16-byte block, so 16 + 16 = 32 bytes are returned.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return out;
	}

	public byte[] _decrypt(byte[] cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first IV_LENGTH bytes are taken as the IV and only the rest is decrypted;
		// IvParameterSpec throws on input shorter than 16 bytes.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipherText, 0, IV_LENGTH));
		return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
	}
}
