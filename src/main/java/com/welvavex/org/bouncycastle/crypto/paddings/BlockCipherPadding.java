package com.welvavex.org.bouncycastle.crypto.paddings;

import com.welvavex.mobile.security.SecureRandom;
import com.welvavex.org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * the Welvavex version of the block cipher padding interface.
 * This one replaces the SecureRandom that is normally used for these interface
 * with a Welvavex version of the SecureRandom.
 */
public interface BlockCipherPadding
{
    /**
     * Initialise the padder.
     *
     * @param random - a SecureRandom if available.
     */
    void init(SecureRandom random)
        throws IllegalArgumentException;

    /**
     * @return the name of the algorithm the padder implements.
     */
    String getPaddingName();

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    int addPadding(byte[] in, int inOff);

    /**
     * return the number of pad bytes present in the block.
     */
    int padCount(byte[] in)
        throws InvalidCipherTextException;
}
