/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.extras;

import com.crossideas.set.intset.FastIntSet;

/**
 * An ExtraSet of the non-negative ints of a {@link FastIntSet}, in ascending order.
 */
public class IntegerExtraSet extends AbstractIntExtraSet<Integer> {
	private static final long serialVersionUID = 1L;

	public IntegerExtraSet(FastIntSet ints) {
		super(ints, false);
	}

	@Override
	int keyOf(Object element) {
		return element instanceof Integer && (Integer) element >= 0 ? (Integer) element : -1;
	}

	@Override
	Integer elementOf(int key) {
		return key;
	}

	@Override
	IntegerExtraSet withKeys(FastIntSet newKeys, boolean newReadOnly) {
		return new IntegerExtraSet(newKeys);
	}
}
