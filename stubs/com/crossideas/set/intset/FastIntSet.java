/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.intset;

import java.util.BitSet;

/**
 * A set of non-negative ints, kept as bits.
 */
public class FastIntSet extends BitSet {
	private static final long serialVersionUID = 1L;

	/**
	 * @return the ints of this set, in ascending order
	 */
	public int[] toArray() {
		return stream().toArray();
	}
}
