/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.pair;

import java.io.Serializable;
import java.util.Objects;

/**
 * A (transaction, item) pair.
 */
public class Pair<T, I> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final T transaction;
	public final I item;

	public Pair(T transaction, I item) {
		this.transaction = transaction;
		this.item = item;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(transaction, other.transaction) && Objects.equals(item, other.item);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(transaction) + Objects.hashCode(item);
	}

	@Override
	public String toString() {
		return "(" + transaction + ", " + item + ")";
	}
}
