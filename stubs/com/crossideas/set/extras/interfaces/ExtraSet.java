/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.extras.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A set whose elements have an order; sets of the same kind compare lexicographically in that order.
 * Set operations return new sets and leave this one as it is.
 */
public interface ExtraSet<T> extends Set<T>, Cloneable, Comparable<ExtraSet<?>> {

	/**
	 * Counts the set operations (intersection, union, difference, Jaccard similarity) done since the last reset.
	 */
	class Statistics {
		private static final AtomicLong intersections = new AtomicLong();
		private static final AtomicLong unions = new AtomicLong();
		private static final AtomicLong differences = new AtomicLong();
		private static final AtomicLong similarities = new AtomicLong();

		public static void resetAll() {
			intersections.set(0);
			unions.set(0);
			differences.set(0);
			similarities.set(0);
		}

		public static String summary() {
			return "intersectionCount: " + intersections + "\nunionCount: " + unions + "\ndifferenceCount: " + differences
					+ "\njaccardSimilarityCount: " + similarities + "\n";
		}
	}

	ExtraSet<T> clone();

	/**
	 * @return an empty set of the same kind
	 */
	ExtraSet<T> empty();

	/**
	 * @return a set of the same kind holding the given elements
	 */
	ExtraSet<T> convert(Collection<?> elements);

	/**
	 * @return the element at the given position in this set's order
	 */
	T get(int index);

	T last();

	/**
	 * @return the elements in reverse order, as a snapshot: this set may change while it is walked
	 */
	List<T> descending();

	default ExtraSet<T> intersection(Collection<?> c) {
		Statistics.intersections.incrementAndGet();
		ExtraSet<T> res = empty();
		for (T e : this)
			if (c.contains(e))
				res.add(e);
		return res;
	}

	/**
	 * @param c the other elements; <code>null</code> gives a copy of this set
	 */
	default ExtraSet<T> union(Collection<? extends T> c) {
		Statistics.unions.incrementAndGet();
		ExtraSet<T> res = clone();
		res.addAll(c);
		return res;
	}

	default ExtraSet<T> difference(Collection<?> c) {
		Statistics.differences.incrementAndGet();
		ExtraSet<T> res = empty();
		for (T e : this)
			if (!c.contains(e))
				res.add(e);
		return res;
	}

	/**
	 * Adds the last element of another set.
	 */
	default boolean addLastOf(ExtraSet<? extends T> other) {
		return add(other.last());
	}

	default double jaccardSimilarity(ExtraSet<?> other) {
		Statistics.similarities.incrementAndGet();
		int common = 0;
		for (Object e : other)
			if (contains(e))
				common++;
		int all = size() + other.size() - common;
		return all == 0 ? 1d : (double) common / all;
	}

	default boolean containsAny(Collection<?> c) {
		return containsAtLeast(c, 1);
	}

	/**
	 * @return whether at least <code>n</code> elements of <code>c</code> are in this set
	 */
	default boolean containsAtLeast(Collection<?> c, int n) {
		int found = 0;
		if (n <= 0)
			return true;
		for (Object e : c)
			if (contains(e) && ++found >= n)
				return true;
		return false;
	}

	default Collection<ExtraSet<T>> powerSet() {
		return powerSet(0, size());
	}

	/**
	 * @return the subsets whose size lies in [minSize, maxSize], smaller ones first
	 */
	default Collection<ExtraSet<T>> powerSet(int minSize, int maxSize) {
		List<T> elements = new ArrayList<>(this);
		List<ExtraSet<T>> res = new ArrayList<>();
		for (int k = Math.max(minSize, 0); k <= Math.min(maxSize, elements.size()); k++) {
			int[] chosen = new int[k];
			for (int i = 0; i < k; i++)
				chosen[i] = i;
			while (true) {
				ExtraSet<T> subset = empty();
				for (int i : chosen)
					subset.add(elements.get(i));
				res.add(subset);
				int i = k - 1;
				while (i >= 0 && chosen[i] == elements.size() - k + i)
					i--;
				if (i < 0)
					break;
				chosen[i]++;
				for (int j = i + 1; j < k; j++)
					chosen[j] = chosen[j - 1] + 1;
			}
		}
		return res;
	}

	/**
	 * @return the number of subsets whose size lies in [minSize, maxSize]
	 */
	default long powerSetSize(int minSize, int maxSize) {
		long res = 0;
		long binomial = 1; // size choose k
		for (int k = 0; k <= Math.min(maxSize, size()); k++) {
			if (k >= minSize)
				res += binomial;
			binomial = binomial * (size() - k) / (k + 1);
		}
		return res;
	}
}
