/*
 * Stand-in for the com.crossideas.set library, which no registry serves: a small working
 * replacement holding only the members that com.jaldefen.rm.algorithms calls.
 */
package com.crossideas.set.extras;

import com.crossideas.set.pair.Pair;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of (transaction, item) pairs over fixed universes of transactions and items. The pair (t, i) has the index
 * <code>transactionIndex * allItems().size() + itemIndex</code>, and pairs iterate in the order of their indices.
 * The boolean flags change no result: this stand-in has one representation.
 */
public class PairExtraSet<T, I> extends AbstractSet<Pair<T, I>> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IndexedExtraSet<T> transactions;
	private final IndexedExtraSet<I> items;
	private final TreeSet<Long> indices = new TreeSet<>();

	/**
	 * Creates a set of the given pairs, whose universes are their transactions and items.
	 */
	public PairExtraSet(Collection<? extends Pair<T, I>> pairs, boolean flag) {
		List<T> ts = new ArrayList<>();
		List<I> is = new ArrayList<>();
		for (Pair<T, I> p : pairs) {
			ts.add(p.transaction);
			is.add(p.item);
		}
		transactions = new IndexedExtraSet<T>(ts, flag).universe();
		items = new IndexedExtraSet<I>(is, flag).universe();
		addAll(pairs);
	}

	private PairExtraSet(PairExtraSet<T, I> sameUniverses) {
		transactions = sameUniverses.transactions;
		items = sameUniverses.items;
	}

	/**
	 * @param rows the pairs, each one as <code>{transaction, item}</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T, I> PairExtraSet<T, I> newPairSet(Object[][] rows, boolean flag) {
		List<Pair<T, I>> pairs = new ArrayList<>(rows.length);
		for (Object[] row : rows)
			pairs.add(new Pair<T, I>((T) row[0], (I) row[1]));
		return new PairExtraSet<T, I>(pairs, flag);
	}

	public static <T, I> PairExtraSet<T, I> newPairSet(Collection<? extends Pair<T, I>> pairs, boolean flag) {
		return new PairExtraSet<T, I>(pairs, flag);
	}

	private long indexOf(Object transaction, Object item) {
		Integer t = transactions.absoluteIndexOf(transaction);
		Integer i = items.absoluteIndexOf(item);
		return t == null || i == null ? -1 : (long) t * items.size() + i;
	}

	private Pair<T, I> pairOf(long index) {
		return new Pair<T, I>(transactions.elementOf((int) (index / items.size())), items.elementOf((int) (index % items.size())));
	}

	/**
	 * @return all the transactions of the universe
	 */
	public IndexedExtraSet<T> allTransactions() {
		return transactions.clone();
	}

	/**
	 * @return all the items of the universe
	 */
	public IndexedExtraSet<I> allItems() {
		return items.clone();
	}

	/**
	 * @return the transactions of at least one pair of this set
	 */
	public IndexedExtraSet<T> involvedTransactions() {
		IndexedExtraSet<T> res = transactions.empty();
		for (long index : indices)
			res.keys.set((int) (index / items.size()));
		return res;
	}

	/**
	 * @return the items of at least one pair of this set
	 */
	public IndexedExtraSet<I> involvedItems() {
		IndexedExtraSet<I> res = items.empty();
		for (long index : indices)
			res.keys.set((int) (index % items.size()));
		return res;
	}

	/**
	 * @return a new set of the items paired with the transaction
	 */
	public IndexedExtraSet<I> itemsOf(T transaction) {
		IndexedExtraSet<I> res = items.empty();
		Integer t = transactions.absoluteIndexOf(transaction);
		if (t != null) {
			long first = (long) t * items.size();
			for (long index : indices.subSet(first, first + items.size()))
				res.keys.set((int) (index - first));
		}
		return res;
	}

	/**
	 * @return a new set of the transactions paired with the item
	 */
	public IndexedExtraSet<T> transactionsOf(I item) {
		IndexedExtraSet<T> res = transactions.empty();
		Integer i = items.absoluteIndexOf(item);
		if (i != null)
			for (long index : indices)
				if (index % items.size() == i)
					res.keys.set((int) (index / items.size()));
		return res;
	}

	public Pair<T, I> get(int index) {
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException(String.valueOf(index));
		Iterator<Long> itr = indices.iterator();
		for (int i = 0; i < index; i++)
			itr.next();
		return pairOf(itr.next());
	}

	public boolean add(T transaction, I item) {
		long index = indexOf(transaction, item);
		if (index < 0)
			throw new IllegalArgumentException("Pair outside the set's universes: " + transaction + ", " + item);
		return indices.add(index);
	}

	@Override
	public boolean add(Pair<T, I> p) {
		return add(p.transaction, p.item);
	}

	public boolean contains(T transaction, I item) {
		return indices.contains(indexOf(transaction, item));
	}

	@Override
	public boolean contains(Object o) {
		return o instanceof Pair && indices.contains(indexOf(((Pair<?, ?>) o).transaction, ((Pair<?, ?>) o).item));
	}

	@Override
	public boolean remove(Object o) {
		return o instanceof Pair && indices.remove(indexOf(((Pair<?, ?>) o).transaction, ((Pair<?, ?>) o).item));
	}

	@Override
	public Iterator<Pair<T, I>> iterator() {
		final Iterator<Long> itr = indices.iterator();
		return new Iterator<Pair<T, I>>() {
			@Override
			public boolean hasNext() {
				return itr.hasNext();
			}

			@Override
			public Pair<T, I> next() {
				return pairOf(itr.next());
			}

			@Override
			public void remove() {
				itr.remove();
			}
		};
	}

	@Override
	public int size() {
		return indices.size();
	}

	/**
	 * @return an empty set with the same universes
	 */
	public PairExtraSet<T, I> empty() {
		return new PairExtraSet<T, I>(this);
	}

	/**
	 * @return a set with the same universes holding the given pairs
	 */
	public PairExtraSet<T, I> convert(Collection<? extends Pair<T, I>> pairs) {
		PairExtraSet<T, I> res = empty();
		res.addAll(pairs);
		return res;
	}

	public PairExtraSet<T, I> intersection(Collection<?> c) {
		return select(c, true);
	}

	public PairExtraSet<T, I> difference(Collection<?> c) {
		return select(c, false);
	}

	private PairExtraSet<T, I> select(Collection<?> c, boolean inside) {
		PairExtraSet<T, I> res = empty();
		for (Pair<T, I> p : this)
			if (c.contains(p) == inside)
				res.add(p);
		return res;
	}

	/**
	 * @return the pairs of this set whose transaction and item are among the given ones
	 */
	public PairExtraSet<T, I> subSet(Collection<?> someTransactions, Collection<?> someItems) {
		PairExtraSet<T, I> res = empty();
		for (Pair<T, I> p : this)
			if (someTransactions.contains(p.transaction) && someItems.contains(p.item))
				res.add(p);
		return res;
	}

	/**
	 * @return the live set of the pair indices: a change to it changes this set
	 */
	public Set<Long> indices() {
		return indices;
	}
}
