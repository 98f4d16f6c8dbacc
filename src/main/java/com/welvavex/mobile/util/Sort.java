package com.welvavex.mobile.util;

import java.util.Vector;

/**
 *
 * Provide functions to sort the contents of Vector and Array.
 */
public abstract class Sort
{
	private static final int INSERTIONSORT_THRESHOLD = 7;


	/**
	 * Sorts a vector the same as Collections.sort() in java.util
	 * @param v the vector
	 * @param c comparator for evaluating the contents
	 */
	public static void sort(Vector v, Comparator c)
	{
		// Two copies because mergeSort swaps the roles of source and destination at each level,
		// and both must start with the same contents.
		Object aux[]  = new Object[v.size()];
		Object dest[] = new Object[v.size()];
		v.copyInto(aux);
		v.copyInto(dest);
		Sort.mergeSort(aux, dest, 0, dest.length, 0, c);

		// The vector is only changed after the sort finishes, so a comparator exception leaves it
		// untouched.
		v.removeAllElements();
		for (int i=0; i<dest.length; i++)
		{
			v.addElement(dest[i]);
		}
	}

	/**
	 * Sorts an array the same as Arrays.sort() in java.util
	 * @param dest the array
	 * @param c comparator for evaluating the contents
	 */
	public static void sort(Object dest[], Comparator c)
	{
		Object aux[]  = new Object[dest.length];
		System.arraycopy(dest, 0, aux, 0, dest.length);
		Sort.mergeSort(aux, dest, 0, dest.length, 0, c);
	}

	/**
	 * Src is the source array that starts at index 0 and has length elements
	 * Dest is the (possibly larger) array destination with a possible offset
	 * low is the index in dest to start sorting
	 * high is the end index in dest to end sorting
	 * off is the offset to generate corresponding low, high in src
	 */
	private static void mergeSort(Object src[], Object dest[], int low, int high, int off, Comparator c)
	{
		int length = high - low;

		// Insertion sort on smallest arrays
		if (length < INSERTIONSORT_THRESHOLD)
		{
			for (int i=low; i<high; i++)
			{
				// Swaps only when strictly greater, so equal elements keep their order.
				for (int j = i; j > low && c.compareTo(dest[j-1], dest[j]) > 0; j--)
				{
					Sort.swap(dest, j, j-1);
				}
			}
			return;
		}

		// Recursively sort halves of dest into src
		int destLow  = low;
		int destHigh = high;
		low  += off;
		high += off;
		int mid = (low + high) >> 1;
		// The halves are sorted into src with the roles reversed, so the merge below reads from
		// src.
		Sort.mergeSort(dest, src, low, mid, -off, c);
		Sort.mergeSort(dest, src, mid, high, -off, c);

		// If list is already sorted, just copy from src to dest.
		// This is an optimization that results in faster sorts for nearly ordered lists.
		int offMid = mid - 1;
		// If the last element of the left half is not above the first of the right half, the
		// halves are already in order.
		if (c.compareTo(src[offMid], src[mid]) <= 0)
		{
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i=destLow, p=low, q=mid; i<destHigh; i++)
		{
			// Takes from the left half when the right is exhausted or on a tie, which keeps the
			// sort stable.
			if ( (q >= high) || (p < mid) && (c.compareTo(src[p], src[q]) <= 0))
			{
				dest[i] = src[p++];
			}
			else
			{
				dest[i] = src[q++];
			}
		}
	}

	private static void swap(Object x[], int a, int b)
	{
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}
}
