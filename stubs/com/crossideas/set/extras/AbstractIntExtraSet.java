/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.extras;

import com.crossideas.set.extras.interfaces.ExtraSet;
import com.crossideas.set.intset.FastIntSet;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The common part of the sets that keep their elements as the non-negative int keys of a {@link FastIntSet}: the
 * order of the elements is the order of their keys.
 */
abstract class AbstractIntExtraSet<T> extends AbstractSet<T> implements ExtraSet<T>, Serializable {
	private static final long serialVersionUID = 1L;

	final FastIntSet keys;
	private final boolean readOnly;

	AbstractIntExtraSet(FastIntSet keys, boolean readOnly) {
		this.keys = keys;
		this.readOnly = readOnly;
	}

	/**
	 * @return the key of the element, or -1 when this set cannot hold it
	 */
	abstract int keyOf(Object element);

	abstract T elementOf(int key);

	/**
	 * @return a set of the same kind (and universe) holding the given keys
	 */
	abstract AbstractIntExtraSet<T> withKeys(FastIntSet newKeys, boolean newReadOnly);

	private void checkWritable() {
		if (readOnly)
			throw new UnsupportedOperationException("read-only set");
	}

	@Override
	public int size() {
		return keys.cardinality();
	}

	@Override
	public boolean contains(Object o) {
		int key = keyOf(o);
		return key >= 0 && keys.get(key);
	}

	@Override
	public boolean add(T e) {
		checkWritable();
		int key = keyOf(e);
		if (key < 0)
			throw new IllegalArgumentException("Element outside the set's universe: " + e);
		if (keys.get(key))
			return false;
		keys.set(key);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		checkWritable();
		int key = keyOf(o);
		if (key < 0 || !keys.get(key))
			return false;
		keys.clear(key);
		return true;
	}

	/**
	 * A <code>null</code> collection changes nothing.
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		return c != null && super.addAll(c);
	}

	/**
	 * A <code>null</code> collection changes nothing.
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		return c != null && super.removeAll(c);
	}

	@Override
	public void clear() {
		checkWritable();
		keys.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int next = keys.nextSetBit(0);
			private int current = -1;

			@Override
			public boolean hasNext() {
				return next >= 0;
			}

			@Override
			public T next() {
				if (next < 0)
					throw new NoSuchElementException();
				current = next;
				next = keys.nextSetBit(next + 1);
				return elementOf(current);
			}

			@Override
			public void remove() {
				if (current < 0)
					throw new IllegalStateException();
				checkWritable();
				keys.clear(current);
				current = -1;
			}
		};
	}

	@Override
	public AbstractIntExtraSet<T> clone() {
		return withKeys((FastIntSet) keys.clone(), false);
	}

	@Override
	public AbstractIntExtraSet<T> empty() {
		return withKeys(new FastIntSet(), false);
	}

	@Override
	public AbstractIntExtraSet<T> convert(Collection<?> elements) {
		AbstractIntExtraSet<T> res = empty();
		for (Object e : elements) {
			@SuppressWarnings("unchecked")
			T t = (T) e;
			res.add(t);
		}
		return res;
	}

	@Override
	public T get(int index) {
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException(String.valueOf(index));
		int key = keys.nextSetBit(0);
		for (int i = 0; i < index; i++)
			key = keys.nextSetBit(key + 1);
		return elementOf(key);
	}

	@Override
	public T last() {
		if (keys.isEmpty())
			throw new NoSuchElementException();
		return elementOf(keys.length() - 1);
	}

	@Override
	public List<T> descending() {
		List<T> res = new ArrayList<>(size());
		for (int key = keys.length() - 1; key >= 0; key = keys.previousSetBit(key - 1))
			res.add(elementOf(key));
		return res;
	}

	/**
	 * Lexicographic order of the keys: at the first difference the set with the lower key comes first, and a set
	 * comes before the longer sets that start with it.
	 */
	@Override
	public int compareTo(ExtraSet<?> other) {
		FastIntSet otherKeys = ((AbstractIntExtraSet<?>) other).keys;
		int k1 = keys.nextSetBit(0), k2 = otherKeys.nextSetBit(0);
		while (k1 >= 0 && k2 >= 0) {
			if (k1 != k2)
				return k1 < k2 ? -1 : 1;
			k1 = keys.nextSetBit(k1 + 1);
			k2 = otherKeys.nextSetBit(k2 + 1);
		}
		return k1 >= 0 ? 1 : k2 >= 0 ? -1 : 0;
	}
}
