package com.welvavex.mobile.util;

/**
 * Flags
 * Description: This class is used to get/set a boolean value at any speficied index (0-30) as if it is an 
 * actual array of bits and it acts as an object wrapper for the primitive integer.  
 * 
 */
public class Flags {
	/**
	 * Value when all flags are off
	 */
	public static final int ALL_FLAGS_OFF = 0;
	/**
	 * Value when all flags are on
	 */
	public static final int ALL_FLAGS_ON = 2147483647;
	
	/**
	 * The value is kept as an integer, which is 32 bits; the lower 31 bits are used as boolean values
	 */
	private int flags;
	
	/**
	 * Keeps track of the index of the next flag to be read/set when using the non-indexed methods
	 * 
	 * @see getNextFlag()
	 * @see setNextFlag()
	 */
	private int flagIndex;
	
	/**
	 * Creates a new Flags object with the value set to all zeroes
	 */
	public Flags(){
		// The no-argument form starts with every flag cleared and the sequential index at 0.
		this(Flags.ALL_FLAGS_OFF);
	}
	
	/**
	 * Creates a new Flags object with the specified intial value
	 * 
	 * @param flagValue a 32 bit value to store for this object, where each bit represents a boolean flag
	 */
	public Flags(int flagValue) {
		flags = flagValue;
		flagIndex = 0;
	}

	/**
	 * Returns the integer value represented by this object
	 * 
	 * 
	 * @return the integer value represented by this object
	 */
	public int getIntegerValue(){
		return flags;
	}
	
	/**
	 * Gets the value of the flag at the given index
	 * 
	 * @param index the index of the flag to get (0-30) 
	 * 
	 * @return if the given index is valid (0-30) then true if the bit represented by the given index is 1 and false if it is 0
	 * otherwise (if the given index is invalid) this always returns false
	 */
	public boolean getFlag(int index){
		// The index is capped at 30 so the mask stays a positive int. The sign bit is never read
		// or written, and any index outside 0-30 reads as false.
		final int maxIndex = 30;
		boolean flagValue = false;
		if(index >= 0 && index <= maxIndex){
			// Single-bit mask for the index. For example, index 3 gives 8 (binary 1000).
			final int flag = (int) MathUtil.pow(2.0, index);
			flagValue = ((flags & flag) == flag);
		}
		return flagValue;
	}
	
	/**
	 * Gets the value of the flag at the next position in order (0-30).  This is used to set/get each flag one after another as if
	 * calling a constructor to set each flag value, without specifying the index for each one.
	 * 
	 * @see resetFlagIndex()
	 * 
	 * @return the value of the flag at the next position in order (0-30)
	 */
	public boolean getNextFlag(){
		boolean flagValue = getFlag(flagIndex);
		// The index advances even past 30. After 31 calls every further read returns false until
		// resetFlagIndex is called.
		flagIndex++;
		return flagValue;
	}
	
	/**
	 * Set the value of the flag at the given index 
	 * 
	 * @param index valid indexes are 0-30.  Any other arguments will cause this method to do nothing. 
	 * @param value boolean value to be set to the 1/0 at the given index
	 */
	public void setFlag(int index, boolean value){
		final int maxIndex = 30;
		if(index >= 0 && index <= maxIndex){
			final int flag = (int) MathUtil.pow(2.0, index);
			if(value) {
			      flags |= flag; 
			} else {
			      // Clears only the bit for this index and leaves the others as they were.
			      flags &= (~ flag); 
			}			 
		} 
	}
	
	/**
	 * Set the value of the flag at the next position in order (0-30).  This is used to set/get each flag one after another as if
	 * calling a constructor to set each flag value, without specifying the index for each one.
	 * 
	 * @see resetFlagIndex()
	 * 
	 * @param value boolean value to be set to the 1/0 at the given index
	 */
	public void setNextFlag(boolean value){
		setFlag(flagIndex, value);
		// As with getNextFlag, the index keeps growing, so writes after the 31st are silently
		// dropped.
		flagIndex++;
	}
	
	/**
	 * Resets the index of the next flag to be read/set with the non-indexed methods.  Setting this back to 
	 * zero is necessary when reading/setting the flags in order.
	 * 
	 * @see setNextFlag()
	 * @see getNextFlag()
	 */
	public void resetFlagIndex(){
		flagIndex = 0;
	}
}
