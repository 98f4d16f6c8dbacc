package com.welvavex.mobile.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes text for a URL query (application/x-www-form-urlencoded) without checked exceptions.
 */
public class URLEncoder {

	/**
	 * Encodes the text's UTF-8 bytes.
	 */
	public static String encode(String s) {
		return encode(s, "UTF-8");
	}

	/**
	 * Encodes the text's bytes in the given character encoding; letters, digits and ".-*_" stay,
	 * a space becomes "+", every other byte becomes "%XX". An unknown encoding falls back to UTF-8.
	 */
	public static String encode(String s, String enc) {
		try {
			return java.net.URLEncoder.encode(s, enc);
		} catch (UnsupportedEncodingException e) {
			try {
				return java.net.URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				// Every Java platform supports UTF-8.
				throw new RuntimeException(e2.toString());
			}
		}
	}
}
