package com.welvavex.mobile.security;

import com.welvavex.org.bouncycastle.util.encoders.Base64;

/**
 * Encoding helpers used with digests and cipher text.
 */
public class MD5 {

	/**
	 * Encodes bytes as Base64 text
	 * 
	 * @param data the bytes to encode
	 * @return the Base64 text
	 */
	public static String toBase64(byte[] data) {
		return new String(Base64.encode(data));
	}
}
