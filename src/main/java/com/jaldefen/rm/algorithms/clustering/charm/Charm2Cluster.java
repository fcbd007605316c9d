/*
 * Cluster whose identity is its item set alone: equals and hashCode use only items, which is what
 * lets Charm and Charm2 keep one result per item set in a HashMap. Transactions are either given
 * to the constructor or, when null, derived once as the union of the transactions of the starting
 * clusters in initials, then cached. Charm2 fills initials and juniors. shallowCopy and difference
 * throw.
 */
package com.jaldefen.rm.algorithms.clustering.charm;

import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.clustering.Cluster;

public class Charm2Cluster<T, I> extends Cluster<T, I> {
	
	public final static String COPYRIGHT =
			"Licensed Materials - Property of Example Vendor" + '\n' +
			"5725-T18" + '\n' +
			"(C)Copyright Example Vendor 2014-2016." + '\n' +
			"US Government Users Restricted Rights - Use, duplication or" + '\n' +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor." + '\n' +	"\n";
	
	
	/**
	 * Never null, and it fixes the cluster's hash and equality for its whole life.
	 */
	private final ExtraSet<I> items;
	// Computed lazily from the initial clusters when null
	private ExtraSet<T> transactions;

	/**
	 * The starting clusters this cluster covers; its transactions are derived from them when the
	 * field above is null.
	 */
	IndexedExtraSet<Charm2Cluster<T, I>> initials;
	/**
	 * Results whose item sets lie inside this one; it stays null unless Charm2 builds a hierarchy.
	 */
	IndexedExtraSet<Charm2Cluster<T, I>> juniors;
	
	public Charm2Cluster(
			final ExtraSet<T> transactions,
			final ExtraSet<I> items
	) {
		super();
		
		if (items == null)
			throw new NullPointerException();
		
		this.transactions = transactions;
		this.items = items;
	}
		
	@Override
	public int hashCode() {
		// Zero means not yet computed, so an item set whose hash is 0 is hashed again on every
		// call.
		if (this.hashCode == 0)
			this.hashCode = items().hashCode();
		return this.hashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Requires the exact same class, so instances of a subclass never equal this class.
		if (getClass() != o.getClass())
			return false;
		
		Charm2Cluster<?, ?> r = (Charm2Cluster<?, ?>)o;
		return items().equals(r.items());
	}

	@Override
	public ExtraSet<T> transactions() {
		if (transactions != null)
			return transactions;
		// Union of the starting clusters' own transaction fields; the first one is cloned so that
		// no starting cluster's set is changed.
		for (Charm2Cluster<T, I> c : initials) {
			if (transactions == null)
				transactions = c.transactions.clone();
			else
				transactions.addAll(c.transactions);
		}
		return transactions;
	}

	@Override
	public int transactionCount() {
		if (transactions != null)
			return transactions.size();
		// Adds up the sizes instead of building the union, which gives the union's size only
		// because Charm2 puts each transaction into exactly one starting cluster.
		int res = 0;
		for (Charm2Cluster<T, I> c : initials) {
			res += c.transactions.size();
		}
		return res;
	}

	@Override
	public ExtraSet<I> items() {
		return items;
	}

	@Override
	public int itemCount() {
		return items.size();
	}

	
	@Override
	protected Charm2Cluster<T, I> shallowCopy(ExtraSet<T> newTransactions, ExtraSet<I> newItems) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Charm2Cluster<T, I> difference(Cluster<T, I> r) {
		throw new UnsupportedOperationException();
	}
	
	public ExtraSet<Charm2Cluster<T, I>> juniors() {
		return juniors;
	}
	
	public String debugInfo() {
		StringBuilder s = new StringBuilder();
		s.append(toString()); s.append('\n');
		s.append("items.......... "); s.append(items); s.append('\n');
		// Calls transactions() so that a derived set is computed and cached before printing.
		s.append("transactions... "); s.append(transactions()); s.append('\n');
		s.append("juniors........ "); if (juniors == null || juniors.isEmpty()) s.append("empty"); else s.append(juniors); s.append('\n');
		s.append("initials....... "); if (initials == null || initials.isEmpty()) s.append("empty"); else s.append(initials); s.append('\n');
		return s.toString();
	}
}
