package com.welvavex.org.bouncycastle.crypto.prng;

/**
 * the interface for the random number generator that is not a 
 * java.util.random base class. This one is used for building generators
 * more like the ones in the BC library.
 */
public interface RandomGenerator
{
    /**
     * Add more seed material to the generator.
     *
     * @param seed a byte array to be mixed into the generator's state.
     */
    void addSeedMaterial(byte[] seed);

    /**
     * Add more seed material to the generator.
     *
     * @param seed a long value to be mixed into the generator's state.
     */
    void addSeedMaterial(long seed);

    /**
     * Fill byte array with random values.
     *
     * @param bytes array to be filled.
     */
    void nextBytes(byte[] bytes);

    /**
     * Fill byte array with random values.
     *
     * @param bytes array to receive bytes.
     * @param start index to start filling at.
     * @param len length of segment to fill.
     */
    void nextBytes(byte[] bytes, int start, int len);
}
