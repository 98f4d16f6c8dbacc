package com.welvavex.org.bouncycastle.util.encoders;

/**
 * the interface for the encode/decode information for a hex/base64 encoder/decoder.
 */
public interface Translator
{
    int getEncodedBlockSize();

    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    int getDecodedBlockSize();

    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
