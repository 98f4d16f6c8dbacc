/*
 * Stand-in for the licence verification library (com.android.vending.licensing), whose licence
 * server can't be had: only the members this project calls. It always refuses: a check ends in
 * dontAllow(), never in allow().
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates with AES under a key made from the salt, the package name and the device id.
 */
public class AESObfuscator implements Obfuscator {

	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	public AESObfuscator(final byte[] salt, final String packageName, final String deviceId) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update(String.valueOf(packageName).getBytes("UTF-8"));
			digest.update(String.valueOf(deviceId).getBytes("UTF-8"));
			final byte[] bytes = new byte[16];
			System.arraycopy(digest.digest(), 0, bytes, 0, bytes.length);
			key = new SecretKeySpec(bytes, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String obfuscate(final String original) {
		if (original == null) {
			return null;
		}
		try {
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(original.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String unobfuscate(final String obfuscated) {
		if (obfuscated == null) {
			return null;
		}
		try {
			final Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), "UTF-8");
		} catch (GeneralSecurityException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
