package com.jaldefen.rm.algorithms.clustering;

import com.crossideas.set.extras.interfaces.ExtraSet;
import com.crossideas.set.pair.Pair;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A cluster represents a pair (set of transactions, set of items common to all such transactions).
 * 
 * @param T type of transaction
 * @param I type of item
 *
 */
public abstract class Cluster<T,I> {

	static public final String COPYRIGHT = 
		"Licensed Materials - Property of Example\n" +
        "5725-T18\n" +
        "(C)Copyright Example Corp. 2014-2016.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	/**
	 * Cached hash, where 0 means "not yet computed". A hash that really is 0 is recomputed on
	 * every call. The cache assumes both sets stay unchanged after the first hashCode call.
	 */
	protected int hashCode = 0;
	
	abstract public ExtraSet<T> transactions();

	public int transactionCount() {
		ExtraSet<T> transactions = transactions(); 
		return transactions==null ? 0 : transactions.size();
	}

	abstract public ExtraSet<I> items();

	public int itemCount() {
		ExtraSet<I> items = items();
		return items==null ? 0 : items.size();
	}

	abstract protected Cluster<T,I> shallowCopy(ExtraSet<T> newTransactions, ExtraSet<I> newItems);
	
	
	/**
	 * Removes the pairs of c only along a side that c fully covers, and returns null once nothing
	 * is left. Example: with items {a,b}, c.items {a,b,x}, transactions {1,2,3} and c.transactions
	 * {2}, the result has transactions {1,3}. If neither side is covered, this very instance is
	 * returned.
	 */
	public Cluster<T,I> difference(Cluster<T,I> c) {
		Cluster<T,I> newCluster = this;
		if (c.items().containsAll(items())) {
			// A null argument to shallowCopy keeps the existing set, so only the transactions
			// change here.
			newCluster = newCluster.shallowCopy(newCluster.transactions().difference(c.transactions()),null);
			if (newCluster.transactions().isEmpty())
				return null;
		}
		// This check uses the cluster already reduced by the first step, not the original.
		if (c.transactions().containsAll(transactions())) {
			newCluster = newCluster.shallowCopy(null,newCluster.items().difference(c.items()));
			if (newCluster.items().isEmpty())
				return null;
		}
		return newCluster;
	}
	
	/**
	 * Checks whether this cluster is completely contained in <code>other</code> in term of components 
	 * @param other
	 * @return <code>true</code> if the item set of the invoked cluster is a subset of the
	 * item set of <code>other</code>; <code>false</code> otherwise
	 * 
	 * @see #isSeniorOf(Cluster)
	 */
	public boolean isJuniorOf(Cluster<T, I> other) {
		if (other == null)
			return false;
		return other.items().containsAll(items());
	}

	/**
	 * Checks whether <code>other</code> is completely contained in this cluster in terms of components 
	 * @param other
	 * @return <code>true</code> if <code>other</code> is junior of this cluster; 
	 * <code>false</code> otherwise
	 * @see #isJuniorOf(Cluster)
	 */
	public boolean isSeniorOf(Cluster<T, I> other) {
		if (other == null)
			return false;
		return other.isJuniorOf(this);
	}

	/**
	 * Captures both sets when the collection is created. Later changes to what transactions() or
	 * items() return are not seen.
	 */
	private class PairCollection extends AbstractCollection<Pair<T,I>> {
		private final ExtraSet<T> transactions = transactions();
		private final ExtraSet<I> items = items();
		

		public int size() {
			// Every transaction pairs with every item: 3 transactions and 4 items give 12 pairs.
			return transactions.size() * items.size();
		}

		public Iterator<Pair<T, I>> iterator() {
			return new Iterator<Pair<T,I>>() {

				private Iterator <T> transactionIterator = transactions.iterator();
				private Iterator <I> itemIterator = items.iterator();

				private T currentTransaction = null;


				// The first clause needs non-empty items, or next() would ask an empty item
				// iterator for an element. The second clause covers the items left for the current
				// transaction.
				public boolean hasNext() {
					return transactionIterator.hasNext() && !items.isEmpty()
							|| currentTransaction != null && itemIterator.hasNext();
				}

				public Pair<T, I> next() {
					// Iteration is transaction-major. The items restart for each new transaction.
					if (currentTransaction==null || !itemIterator.hasNext()) {
						currentTransaction = transactionIterator.next();
						itemIterator = items.iterator();
					}
					return new Pair<T, I> (currentTransaction,itemIterator.next());
				}

				public void remove() {
					throw new UnsupportedOperationException ();
				}
				
			};
		}

		public boolean contains(Object o) {
			if (o==null || !(o instanceof Pair<?, ?>))
				return false;
			Pair <?,?> pair = (Pair <?,?>) o;
			return (transactions).contains(pair.transaction) && (items).contains(pair.item);
		}
		
		
	}
	
	public Collection<Pair<T,I>> pairs() {
		return new PairCollection();
	}
	
	/**
	 * Uses the same transaction-major order as the iterator. With 4 items, index 9 gives
	 * transaction 2 and item 1. Returns null if either set is empty.
	 */
	public Pair<T,I> pair(int index) {
		ExtraSet<T> transactions = transactions();
		ExtraSet<I> items = items();
		int transactionCount = transactions.size();
		int itemCount = items.size();
		if (transactionCount==0 || itemCount==0)
			return null;
		return new Pair<T,I> (
				transactions.get(index / itemCount),
				items.get(index % itemCount));
	}

	public int pairCount() {
		return itemCount() * transactionCount();
	}

	public String toString() {
		ExtraSet<T> transactions = transactions();
		ExtraSet<I> items = items();
		return String.format("(Trans=%s, Items=%s)",
				transactions==null? "*" : transactions,
				items==null? "*": items);
	}

	public int hashCode() {
		if (hashCode==0) {
			int itemsHash = items().hashCode();
			// (h << 5) - h equals 31 * h.
			hashCode = ((itemsHash << 5) - itemsHash + transactions().hashCode());
		}
		return hashCode;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this==obj)
			return true;
		if (!(obj instanceof Cluster))
			return false;
		Cluster<?,?> other = (Cluster<?,?>) obj;
		// Differing hashes short-circuit only when both sides have already cached one.
		if (hashCode!=0 && other.hashCode!=0 && hashCode != other.hashCode) {
			return false;
		}
		return transactions().equals(other.transactions()) && items().equals(other.items());
	}
	
	/**
	 * Order by transaction-count * item-count, then by {@link #ITEM_COMPARATOR}
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> AREA_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			int pairCount1 = c1.transactionCount() * c1.itemCount();
			int pairCount2 = c2.transactionCount() * c2.itemCount();
			int res = (pairCount1 < pairCount2 ? -1:pairCount1==pairCount2?0:1);
			if (res == 0)
				res = Cluster.ITEM_COMPARATOR.compare(c1,c2); 
			return res;
		}
	};
	
	/**
	 * Order by: item-count, lexicographic item order
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> ITEM_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			int res = ITEM_COUNT_COMPARATOR.compare(c1,c2);
			if (res == 0)
				res = LEXICOGRAPHIC_ITEM_COMPARATOR.compare(c1,c2); 
			return res;
		}
	};
	
	
	/**
	 * Order by item-count only; does not guarantee strict ordering!
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> ITEM_COUNT_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			return c1.itemCount() - c2.itemCount();
		}
	};
	
	/**
	 * Order by: transaction-count, lexicographic transaction order
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> TRANSACTION_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			int res = TRANSACTION_COUNT_COMPARATOR.compare(c1,c2);
			if (res == 0)
				res = LEXICOGRAPHIC_TRANSACTION_COMPARATOR.compare(c1,c2); 
			return res;
		}
	};
	
	/**
	 * Order by transaction-count only; does not guarantee strict ordering!
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> TRANSACTION_COUNT_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			return c1.transactionCount() - c2.transactionCount();
		}
	};
	
	/**
	 * Order by lexicographic item order; null or empty item sets come first
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> LEXICOGRAPHIC_ITEM_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		
		/**
		 * Order by item
		 */
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			ExtraSet<?> items1 = c1.items();
			ExtraSet<?> items2 = c2.items();
			// A null item set and an empty one are treated as equal.
			if ((items1==null || items1.isEmpty()) && (items2==null || items2.isEmpty()))
				return 0;
			if (items1 ==null || items1.isEmpty())
				return -1;
			if (items2==null || items2.isEmpty())
				return 1;
			return items1.compareTo(items2);
		}
	};

	/**
	 * Order by lexicographic transaction order
	 * We assume transactions can be compared
	 */
	@SuppressWarnings("rawtypes")
	static public final Comparator<Cluster<?,?>> LEXICOGRAPHIC_TRANSACTION_COMPARATOR =
	new Comparator<Cluster<?,?>>() {
		
		/**
		 * Order by transaction
		 */
		public int compare(Cluster<?,?> c1, Cluster<?,?> c2) {
			ExtraSet<?> transactions1 = c1.transactions();
			ExtraSet<?> transactions2 = c2.transactions();
			if ((transactions1==null || transactions1.isEmpty()) && (transactions2==null || transactions2.isEmpty()))
				return 0;
			if (transactions1 ==null || transactions1.isEmpty())
				return -1;
			if (transactions2==null || transactions2.isEmpty())
				return 1;
			return transactions1.compareTo(transactions2);
		}
	};
}
