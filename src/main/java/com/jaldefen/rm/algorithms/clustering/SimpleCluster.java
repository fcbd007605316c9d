/*
 * Holds a cluster's transaction and item sets as fixed, non-null references and returns them
 * unchanged; shallowCopy builds a new cluster that reuses whichever set is passed as null, so
 * Cluster.difference can replace one side only.
 */
package com.jaldefen.rm.algorithms.clustering;

import com.crossideas.set.extras.interfaces.ExtraSet;

public class SimpleCluster<T,I> extends Cluster<T, I> {

	static public final String COPYRIGHT = 
		"Licensed Materials - Property of Example\n" +
        "5725-T18\n" +
        "(C)Copyright Example Corp. 2014-2016.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	final private ExtraSet<T> transactions;
	final private ExtraSet<I> items;
	
	public SimpleCluster(ExtraSet<T> transactions, ExtraSet<I> items) {
		super();
		// Both sets are required because Cluster's hashCode, equals and difference dereference
		// them without null checks.
		if (items == null || transactions==null)
			throw new NullPointerException();
		this.transactions = transactions;
		this.items = items;
	}

	@Override
	public ExtraSet<I> items() {
		return items;
	}

	@Override
	public ExtraSet<T> transactions() {
		return transactions;
	}
	
	@Override
	protected SimpleCluster<T, I> shallowCopy(ExtraSet<T> newTransactions, ExtraSet<I> newItems) {
		// A null argument keeps this cluster's own set, so difference passing (newTransactions,
		// null) shares the item set with the original.
		return new SimpleCluster<T, I>(
				newTransactions==null?transactions:newTransactions,
						newItems==null?items:newItems);
	}

}
