package com.welvavex.org.bouncycastle.util.encoders;

/**
 * Base64 encoding and decoding (the standard alphabet, with padding).
 */
public class Base64
{
    /**
     * encode the input data producing a base 64 encoded byte array.
     *
     * @return a byte array containing the base 64 encoded data.
     */
    public static byte[] encode(
        byte[]    data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * decode the base 64 encoded String data - whitespace will be ignored.
     *
     * @return a byte array representing the decoded data.
     */
    public static byte[] decode(
        String    data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
