package com.welvavex.org.bouncycastle.crypto;

/**
 * interface that a message digest conforms to.
 */
public interface Digest {
    /**
     * Return the name of the digest.
     * @return the algorithm name for this digest.
     */
    String getAlgorithmName();

    /**
     * Return the size of the digest's output in bytes.
     *
     * @return the number of bytes in the output of this digest.
     */
    int getDigestSize();

    /**
     * Update this buffer with a single byte
     * @param val The value to add to the buffer.
     */
    void update(byte val);

    /**
     * Update the digest with an array of data
     * @param data update the digest with the data
     * @param offset the place to start from
     * @param len the number of bytes to digest (excluding the offset)
     */
    void update(byte[] data, int offset, int len);

    /**
     * Close the digest, writing the result into the given buffer.
     * @param buffer the buffer that data is to be output into
     * @param offset where data should be written from
     * @return the number of bytes written out
     */
    int doFinal(byte[] buffer, int offset);

    /**
     * Reset the digest back to its initial state.
     */
    void reset();

}
