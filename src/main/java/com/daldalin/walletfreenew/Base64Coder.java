package com.daldalin.walletfreenew;

import android.util.Base64;

/**
 * Base64 for the pictures written as text (export, image fields).
 */
public class Base64Coder {

	public static char[] encode(byte[] in, int offset, int length) {
		return Base64.encodeToString(in, offset, length, Base64.NO_WRAP).toCharArray();
	}
}
