/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.extras;

import com.crossideas.set.intset.FastIntSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set over a fixed, ordered universe of distinct elements. Iteration, {@link #get(int)}, {@link #last()} and
 * {@link #descending()} follow the order of the universe, and every set derived from this one keeps its universe.
 * The boolean flag of the constructor changes no result: this stand-in has one representation.
 */
public class IndexedExtraSet<T> extends AbstractIntExtraSet<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * The elements of a universe, in order, and the index of each one.
	 */
	private static class Universe<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		private final List<T> elements = new ArrayList<>();
		private final Map<Object, Integer> indices = new HashMap<>();

		Universe(Collection<? extends T> c) {
			for (T e : c)
				if (!indices.containsKey(e)) {
					indices.put(e, elements.size());
					elements.add(e);
				}
		}
	}

	private final Universe<T> universe;

	/**
	 * Creates an EMPTY set whose universe is made of the given elements, in the order of their first position.
	 */
	public IndexedExtraSet(Collection<? extends T> universe, boolean flag) {
		super(new FastIntSet(), false);
		if (universe instanceof IndexedExtraSet && ((IndexedExtraSet<? extends T>) universe).isUniverse()) {
			@SuppressWarnings("unchecked")
			Universe<T> u = (Universe<T>) ((IndexedExtraSet<? extends T>) universe).universe;
			this.universe = u;
		} else
			this.universe = new Universe<T>(universe);
	}

	private IndexedExtraSet(Universe<T> universe, FastIntSet keys, boolean readOnly) {
		super(keys, readOnly);
		this.universe = universe;
	}

	private boolean isUniverse() {
		return size() == universe.elements.size();
	}

	@Override
	int keyOf(Object element) {
		Integer index = universe.indices.get(element);
		return index == null ? -1 : index;
	}

	@Override
	T elementOf(int key) {
		return universe.elements.get(key);
	}

	@Override
	IndexedExtraSet<T> withKeys(FastIntSet newKeys, boolean newReadOnly) {
		return new IndexedExtraSet<T>(universe, newKeys, newReadOnly);
	}

	/**
	 * @return the full set of this set's universe
	 */
	@SuppressWarnings("unchecked")
	public <X extends T> IndexedExtraSet<X> universe() {
		FastIntSet all = new FastIntSet();
		all.set(0, universe.elements.size());
		return (IndexedExtraSet<X>) withKeys(all, false);
	}

	@Override
	public IndexedExtraSet<T> clone() {
		return (IndexedExtraSet<T>) super.clone();
	}

	@Override
	public IndexedExtraSet<T> empty() {
		return (IndexedExtraSet<T>) super.empty();
	}

	@Override
	public IndexedExtraSet<T> convert(Collection<?> elements) {
		return (IndexedExtraSet<T>) super.convert(elements);
	}

	public IndexedExtraSet<T> convert(Object... elements) {
		return convert(Arrays.asList(elements));
	}

	/**
	 * @return the index of the element in the universe, or <code>null</code> when the universe lacks it
	 */
	public Integer absoluteIndexOf(Object element) {
		return universe.indices.get(element);
	}

	/**
	 * @return the indices of this set's elements in the universe
	 */
	public FastIntSet indices() {
		return (FastIntSet) keys.clone();
	}

	/**
	 * @return a read-only view of this set, still an IndexedExtraSet
	 */
	@SuppressWarnings("unchecked")
	public <X extends Collection<T>> X unmodifiable() {
		return (X) withKeys(keys, true);
	}
}
