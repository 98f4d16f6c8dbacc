package com.welvavex.mobile.security;

/**
 * The application's source of random bytes for cryptography, handed to paddings and used for
 * the initialisation vectors of Encryptor.
 */
public class SecureRandom extends java.security.SecureRandom {
}
