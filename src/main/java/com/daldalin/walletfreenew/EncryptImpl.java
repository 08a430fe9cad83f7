/*
 * Encrypts and decrypts text values with AES in ECB mode, keyed by the first 16 bytes of a SHA-256
 * digest of the password. encryptSHA1 sets the key field shared by the other methods and returns
 * the hex SHA-1 of the password, so it has to be called before any encrypt or decrypt.
 */
package com.daldalin.walletfreenew;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the databases written before software version 2: AES keyed by a digest of the
 * password. encryptSHA1 gives the stored password hash and sets the key.
 */
public class EncryptImpl implements Encrypt {
	private static final String CHARSET = "UTF-8";

	SecretKeySpec key = null;

	/**
	 * Each byte becomes two lowercase hex digits. Masking with 0xff stops negative bytes from
	 * sign-extending, so the byte -1 gives "ff"; an empty array gives "".
	 */
	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public String encryptSHA1(String clearText) throws Exception {
		byte[] pass = clearText.getBytes(CHARSET);
		// Cutting the 32-byte SHA-256 digest down to 16 bytes gives an AES-128 key.
		key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(pass), 16), "AES");
		return hex(MessageDigest.getInstance("SHA-1").digest(pass));
	}

	public byte[] encrypt(String clearText) throws Exception {
		return _encrypt(clearText.getBytes(CHARSET));
	}

	public String decrypt(byte[] cipherText) throws Exception {
		return new String(_decrypt(cipherText), CHARSET);
	}

	public byte[] _encrypt(byte[] clearText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(clearText);
	}

	public byte[] _decrypt(byte[] cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(cipherText);
	}
}
