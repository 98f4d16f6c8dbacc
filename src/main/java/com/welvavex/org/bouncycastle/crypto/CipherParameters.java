package com.welvavex.org.bouncycastle.crypto;

/**
 * marker interface for the parameters passed to a cipher.
 */
public interface CipherParameters {
}
