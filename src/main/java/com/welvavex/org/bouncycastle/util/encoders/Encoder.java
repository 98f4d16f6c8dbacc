package com.welvavex.org.bouncycastle.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * the interface for encode/decode mechanisms to be implemented for use in the toString and parse
 * methods.
 */
public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException;
    
    int decode(byte[] data, int off, int length, OutputStream out)
        throws IOException;

    int decode(String data, OutputStream out)
        throws IOException;
}
