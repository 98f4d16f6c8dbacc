package com.welvavex.mobile.security;

import com.welvavex.org.bouncycastle.crypto.CryptoException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES (CBC mode, PKCS5 padding). The cipher text is a random
 * 16 byte initialisation vector followed by the encrypted UTF-8 bytes of the string. Used for
 * encrypted query strings sent to the server and for secure settings.
 */
public class Encryptor {

	/**
	 * The AES key (the UTF-8 bytes of this 16 character string). The server replacement in
	 * stubs/replacement shares this constant to decrypt the encrypted query strings.
	 */
	public static final String SHARED_KEY = "D0gYojS5ZyWRiqFd";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Encrypts a string
	 * 
	 * @param plainText the string to encrypt
	 * @return the initialisation vector followed by the cipher text
	 * @throws CryptoException if the string cannot be encrypted
	 */
	public byte[] encryptString(String plainText) throws CryptoException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] cipherText = createCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes("UTF-8"));
			byte[] result = new byte[IV_LENGTH + cipherText.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
			return result;
		} catch (Exception e) {
			throw new CryptoException("Encryption failed: " + e.getMessage());
		}
	}

	/**
	 * Decrypts what encryptString produced
	 * 
	 * @param data the initialisation vector followed by the cipher text
	 * @return the decrypted string
	 * @throws CryptoException if the data is not valid cipher text for the key
	 */
	public String decryptString(byte[] data) throws CryptoException {
		if (data == null || data.length <= IV_LENGTH) {
			throw new CryptoException("Decryption failed: data too short");
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			byte[] plain = createCipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			throw new CryptoException("Decryption failed: " + e.getMessage());
		}
	}

	private Cipher createCipher(int mode, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(SHARED_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
