package com.welvavex.org.bouncycastle.crypto;

/** 
 * interface that a message digest conforms to, extended with the
 * length of its internal buffer.
 */
public interface ExtendedDigest
    extends Digest
{
    /**
     * Return the size in bytes of the internal buffer the digest applies it's compression
     * function to.
     *
     * @return byte length of the digests internal buffer.
     */
    int getByteLength();
}
