/*
 * Mines closed item sets from transaction/item pairs. generate builds one starting cluster per
 * transaction that has enough items, then charmExtend polls clusters one at a time. Each polled
 * cluster takes in the transactions of later clusters whose item sets contain its own, and the
 * overlaps it cannot absorb go into a child list that is searched recursively. Results go into a
 * map keyed by item set, so each item set is stored once, under the cluster with the widest
 * transaction set seen. The nested Statistics counters are static, shared by every instance, and
 * reset at the start of each generate.
 */
package com.jaldefen.rm.algorithms.clustering.charm;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Charm<T, I> {
	
	public final static String COPYRIGHT =
			"Licensed Materials - Property of Example Vendor" + '\n' +
			"5725-T18" + '\n' +
			"(C)Copyright Example Vendor 2014-2016." + '\n' +
			"US Government Users Restricted Rights - Use, duplication or" + '\n' +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor." + '\n' +	"\n";
	
	
	// Collects statistics information 
	static public class Statistics {
		/**
		 * Counts the allClusters lookups that charmExtend made during the last generate call.
		 */
		private static long hashMapCheckCount = 0;
		/**
		 * Counts the starting clusters that the last generate call passed to charmExtend.
		 */
		private static long initialClusterCount = 0;
		
		public static void resetAll() {
			initialClusterCount = 0;
			hashMapCheckCount = 0;
		}
		public static void resetHashMapCheckCount() { hashMapCheckCount = 0; }
		public static void resetInitialClusterCount() { initialClusterCount = 0; }
		public static long getHashMapCheckCount() { return hashMapCheckCount; }
		public static long getInitialClusterCount() { return initialClusterCount; }
		public static String getSummary() {
			StringBuffer s = new StringBuffer();
			s.append("hashMapCheckCount: "); s.append(hashMapCheckCount); s.append('\n');
			s.append("initialClusterCount: "); s.append(initialClusterCount); s.append('\n');
			return s.toString();
		}
	}


	
	/**
	 * Source of the transaction/item pairs; only generate reads it.
	 */
	private final PairExtraSet<T, I> pairs;
		
	public Charm(PairExtraSet<T, I> pairs) {
		this.pairs = pairs;
	}
	
	public static <XT, XI> Charm<XT, XI> newCharm(PairExtraSet<XT, XI> pairs) {
		return new Charm<>(pairs);
	}
	
	/**
	 * Same as generate(1): every transaction with at least one item becomes a starting cluster.
	 */
	public Set<Charm2Cluster<T, I>> generate() {
        return generate(1);
    }

    public Set<Charm2Cluster<T, I>> generate(int minItemCount) {
		// Zero or negative values become 1, so a transaction with an empty item set never
		// qualifies.
		if (minItemCount <= 0) minItemCount = 1;
		
		LinkedList<Charm2Cluster<T, I>> initialClusters = new LinkedList<Charm2Cluster<T, I>>();
		
		// Each qualifying transaction becomes its own starting cluster, so two transactions with
		// identical items start apart and are joined later by the equal-items branch of
		// charmExtend.
		for (final T t : pairs.involvedTransactions()) {
			final ExtraSet<I> items = pairs.itemsOf(t);
			if (items.size() >= minItemCount)
				initialClusters.add(
						new Charm2Cluster<>(pairs.allTransactions().convert(t), items)
				);
		}
		
		
		// Reset statistics
		ExtraSet.Statistics.resetAll();
		// Both the library's set counters and this class's counters are cleared, so the figures
		// cover this run only.
		Statistics.resetAll();
		
		// Algorithm
		Statistics.initialClusterCount = initialClusters.size();
		final Map<Charm2Cluster<T, I>, Charm2Cluster<T, I>> allClusters = new HashMap<Charm2Cluster<T, I>, Charm2Cluster<T, I>>();
		// The prefix starts as an empty set built from pairs.allTransactions(), the same source
		// used for each starting cluster's transactions; allClusters is filled in place.
		charmExtend(pairs.allTransactions().empty(), initialClusters, allClusters, minItemCount);

		// The key set is a live view of the map, and each key is the same object as its value.
		return allClusters.keySet();
    }
	
	/**
	 * Handles one level of the search: prefixTransactions holds transactions already known to
	 * contain the items of every cluster in prefixClusters. Each polled cluster is stored before
	 * its children are searched. The list passed in is sorted and then emptied.
	 */
	private void charmExtend(
			final ExtraSet<T> prefixTransactions,
			final LinkedList<Charm2Cluster<T, I>> prefixClusters,
			final Map<Charm2Cluster<T, I>, Charm2Cluster<T, I>> allClusters,
			final int minItemCount
	) {
		// The sort decides which cluster is polled first, and so which member of each compared
		// pair plays c1.
		Collections.sort(prefixClusters, Charm2Cluster.ITEM_COUNT_COMPARATOR);
		
		while (prefixClusters.size() > 0) {
			Charm2Cluster<T, I> c1 = prefixClusters.pollFirst();
			
			LinkedList<Charm2Cluster<T, I>> newPrefixClusters = new LinkedList<Charm2Cluster<T, I>>();
			// Cloned so that adding c1's transactions does not change the prefix shared by c1's
			// siblings at this level.
			ExtraSet<T> newPrefixTransactions = prefixTransactions.clone(); 
			newPrefixTransactions.addLastOf(c1.transactions());
			
			Iterator<Charm2Cluster<T, I>> prefixClusterIterator = prefixClusters.iterator();
			while (prefixClusterIterator.hasNext()) {
				final Charm2Cluster<T, I> c2 = prefixClusterIterator.next();
				// The intersection is the item set of a possible child; when it is null or below
				// minItemCount, c2 is skipped for this c1.
				ExtraSet<I> newItems = c1.items().intersection(c2.items());
				if (newItems != null && newItems.size() >= minItemCount)
					if (c1.items().equals(c2.items())) {
						newPrefixTransactions.addLastOf(c2.transactions());
						prefixClusterIterator.remove();
					}
					else if (c2.items().containsAll(c1.items())) {
						// c2's items contain c1's, so each of c2's transactions also holds every
						// item of c1. c2 stays in the list because its larger item set still needs
						// its own cluster. Example: c1 {A} and c2 {A,B} give {A} the transactions
						// of {A,B}.
						newPrefixTransactions.addLastOf(c2.transactions());
					}
					else if (c1.items().containsAll(c2.items())) {
						// TODO: it never happens?!
						System.out.println("IT NEVER HAPPPENS BECAUSE OF SORTING!");
						// c2's items lie inside c1's: c2 continues only as a child under c1 with
						// its own transactions, and it leaves this level.
						newPrefixClusters.add(new Charm2Cluster<T, I>(c2.transactions(), newItems));
						prefixClusterIterator.remove();
					}
					else {
						// Partial overlap: a child with the shared items and c2's transactions is
						// searched below c1. Example: c1 {A,B} and c2 {A,C} give child {A}
						// carrying c2's transactions.
						newPrefixClusters.add(new Charm2Cluster<T, I>(c2.transactions(), newItems));
					}
			}
			
			// Clusters compare by item set only, so this lookup finds any earlier cluster with
			// c1's items, whatever its transactions.
			Charm2Cluster<T, I> newCluster = new Charm2Cluster<T, I>(newPrefixTransactions, c1.items()); 
			Statistics.hashMapCheckCount++;
			Charm2Cluster<T, I> existingCluster = allClusters.get(newCluster); 
			// Replaces the stored cluster only when it lacks some of the new transactions;
			// otherwise the earlier cluster is kept.
			if (existingCluster == null || ! existingCluster.transactions().containsAll(newCluster.transactions())) {
				// The remove is needed because HashMap.put with an equal key keeps the old key
				// object, and generate returns the key set.
				allClusters.remove(newCluster);
				allClusters.put(newCluster, newCluster);
			}
			
			if (! prefixClusters.isEmpty())
				charmExtend(newPrefixTransactions, newPrefixClusters, allClusters, minItemCount);
		}
	}
	
	/**
	 * Demo run on a fixed list of (transaction, item) string pairs; it prints the resulting
	 * clusters sorted by ITEM_COMPARATOR.
	 */
	public static void main(String[] args) {
		String[][] as = {	
				{"1", "A"}, {"2", "B"}, {"3", "C"}, {"4", "D"}, {"5", "E"}, {"6", "F"}, {"7", "A"}, {"7", "B"}, {"8", "A"}, {"8", "C"}, 
				{"9", "A"}, {"9", "D"}, {"10", "A"}, {"10", "E"}, {"11", "A"}, {"11", "F"}, {"12", "B"}, {"12", "E"}, {"13", "B"}, {"13", "F"}, 
				{"14", "C"}, {"14", "E"}, {"15", "C"}, {"15", "F"}, {"16", "D"}, {"16", "E"}, {"17", "D"}, {"17", "F"}, {"18", "A"}, {"18", "B"}, 
				{"18", "C"}, {"19", "A"}, {"19", "B"}, {"19", "D"}, {"20", "A"}, {"20", "B"}, {"20", "E"}, {"21", "A"}, {"21", "B"}, {"21", "F"}, 
				{"22", "A"}, {"22", "C"}, {"22", "E"}, {"23", "A"}, {"23", "C"}, {"23", "F"}, {"24", "A"}, {"24", "D"}, {"24", "E"}, {"25", "A"}, 
				{"25", "D"}, {"25", "F"}, {"26", "B"}, {"26", "C"}, {"26", "E"}, {"27", "B"}, {"27", "C"}, {"27", "F"}, {"28", "B"}, {"28", "D"}, 
				{"28", "E"}, {"29", "B"}, {"29", "D"}, {"29", "F"}, {"30", "A"}, {"30", "B"}, {"30", "C"}, {"30", "E"}, {"31", "A"}, {"31", "B"}, 
				{"31", "C"}, {"31", "F"}, {"32", "A"}, {"32", "B"}, {"32", "D"}, {"32", "E"}, {"33", "A"}, {"33", "B"}, {"33", "D"}, {"33", "F"}, 
				{"34", "B"}, {"34", "C"}, {"34", "D"}, {"34", "E"}, {"34", "F"}, {"35", "A"}, {"35", "B"}, {"35", "C"}, {"35", "D"}, {"35", "E"}, {"35", "F"}
		};
		
		Charm<String, String> c = Charm.newCharm(PairExtraSet.newPairSet(as, true));
		Set<Charm2Cluster<String, String>> clusters = c.generate();

		System.out.println();
		System.out.println("Final list of clusters: " + clusters.size());
		List<Charm2Cluster<String, String>> sorted = new ArrayList<>(clusters);
		Collections.sort(sorted, Charm2Cluster.ITEM_COMPARATOR);
		for (int i = 0; i < sorted.size(); i++)
			System.out.println("" + (i + 1) + ") " + sorted.get(i));
	}
}
