package com.welvavex.mobile.util;

/**
 * Orders two objects for the sorting helpers (Sort, AdvancedVector).
 */
public interface Comparator {

	/**
	 * @return a negative number when o1 comes before o2, 0 when they rank the same, a positive number
	 *         when o1 comes after o2.
	 */
	public int compareTo(Object o1, Object o2);
}
