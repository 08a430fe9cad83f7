/*
 * Declares encrypt/decrypt pairs for Strings and for raw bytes, plus encryptSHA1 returning a
 * String; every method may throw Exception.
 */
package com.daldalin.walletfreenew;

public interface Encrypt {
	
	public byte[] encrypt(String clearText) throws Exception;
	public String encryptSHA1(String clearText) throws Exception;
	public String decrypt(byte[] cipherText) throws Exception;
	
	public byte[] _encrypt(byte[] clearText) throws Exception;
	public byte[] _decrypt(byte[] cipherText) throws Exception;
	
}
