package com.welvavex.mobile.util;

import java.util.Vector;

/**
 * A Vector that can also keep its elements sorted as they are added.
 */
public class AdvancedVector extends Vector {

	/**
	 * Inserts the object after every element that does not come after it, so a vector kept sorted by
	 * this method stays sorted and equal elements keep the order they were added in.
	 * 
	 * @param o the object to add
	 * @param c the order of the elements
	 */
	public synchronized void addElementSorted(Object o, Comparator c) {
		// Binary search for the first element that comes after o.
		int low = 0;
		int high = size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (c.compareTo(elementAt(mid), o) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		insertElementAt(o, low);
	}
}
