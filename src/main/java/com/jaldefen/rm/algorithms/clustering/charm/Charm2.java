/*
 * Mines closed item sets as Charm does, but first merges transactions with identical item sets
 * into shared starting clusters. Each result is tracked by the set of starting clusters it covers,
 * its initials, and its transactions are derived on demand by Charm2Cluster. generate builds and
 * indexes the starting clusters and runs the recursive charmExtend into a map keyed by item set.
 * On request it then links each result to the results whose item sets lie inside its own, its
 * juniors, and can keep only the direct links. checkHierarchy recomputes juniors by brute force
 * and prints any mismatch.
 */
package com.jaldefen.rm.algorithms.clustering.charm;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Charm2<T, I> {
	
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
		 * Counts the distinct starting clusters, one per item set, that the last generate call
		 * found.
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


	
	private final PairExtraSet<T, I> pairs;
		
	public Charm2(PairExtraSet<T, I> pairs) {
		this.pairs = pairs;
	}
	
	public static <XT, XI> Charm2<XT, XI> newCharm(PairExtraSet<XT, XI> pairs) {
		return new Charm2<>(pairs);
	}
	
	/**
	 * Minimum of one item and no hierarchy, so every result's juniors stays null.
	 */
	public Set<Charm2Cluster<T, I>> generate() {
        return generate(1, false, false);
    }

    public Set<Charm2Cluster<T, I>> generate(int minItemCount, boolean hierarchy, boolean direct) {
		if (minItemCount <= 0) minItemCount = 1;
		
		// First used to merge transactions by item set, then cleared and reused to collect the
		// results.
		Map<Charm2Cluster<T, I>, Charm2Cluster<T, I>> allClusters = new HashMap<Charm2Cluster<T, I>, Charm2Cluster<T, I>>();

		// Group transactions sharing the same item set into initial clusters
		for (final T t : pairs.involvedTransactions()) {
			final ExtraSet<I> items = pairs.itemsOf(t);
			if (items.size() >= minItemCount) {
				// A fresh candidate with an empty transaction set serves as the lookup key and is
				// stored only when no cluster with these items exists yet. Example: two
				// transactions both holding exactly {A,B} end up in one starting cluster that
				// holds both.
				Charm2Cluster<T, I> newCluster = new Charm2Cluster<>(pairs.allTransactions().empty(), items);
				Charm2Cluster<T, I> existingCluster = allClusters.get(newCluster);
				if (existingCluster == null) {
					existingCluster = newCluster;
					allClusters.put(newCluster, newCluster);
				}
				existingCluster.transactions().add(t);
			}
		}
		
		// Indexed set over the starting clusters; every initials set used later is built from it
		// through convert, empty or clone.
		IndexedExtraSet<Charm2Cluster<T, I>> initials = new IndexedExtraSet<Charm2Cluster<T, I>>(allClusters.keySet(), false).universe();
		
		for (Charm2Cluster<T, I> c : initials) {
			// Gives each starting cluster its own initials set; charmExtend combines these sets to
			// describe each result.
			c.initials = initials.convert(c);
		}
		// Starting clusters stay reachable through initials, so the map can be emptied and reused
		// for results only.
		allClusters.clear();
		
		
		// Reset statistics
		ExtraSet.Statistics.resetAll();
		Statistics.resetAll();
		
		// Algorithm
		Statistics.initialClusterCount = initials.size();
		// Starts with an empty prefix and the full list of starting clusters; results are written
		// into allClusters.
		charmExtend(initials.empty(), new LinkedList<>(initials), allClusters, minItemCount);
		
		// Build hierarchy? 
		if (!hierarchy)
			return allClusters.keySet();
		
		List<Charm2Cluster<T, I>> sorted = new ArrayList<>(allClusters.keySet());
		Collections.sort(sorted, Collections.reverseOrder(Charm2Cluster.ITEM_COUNT_COMPARATOR));
		// Every juniors set is built from this indexed set over all results.
		IndexedExtraSet<Charm2Cluster<T, I>> juniors = new IndexedExtraSet<Charm2Cluster<T, I>>(sorted, false);
		
		// First pass: each starting cluster i collects every result j whose initials include it,
		// meaning every result whose transactions include i's transactions.
		for (Charm2Cluster<T, I> j : sorted)
			for (Charm2Cluster<T, I> i : j.initials)
				if (i != j) {
					if (i.juniors == null)
						i.juniors = juniors.empty();
					i.juniors.add(j);
				}
		
		// Second pass: a result's juniors become the results that cover all of its starting
		// clusters, minus itself. Covering more transactions means sharing fewer items, so these
		// are the results whose item sets lie inside its own; for example, {A,B,C} gets {A,B} and
		// {A}.
		for (Charm2Cluster<T, I> c : sorted)
			for (Charm2Cluster<T, I> i : c.initials) {
				if (c.juniors == null) {
					// The first starting cluster seeds the set with a copy, so later intersections
					// never change that starting cluster's own juniors. c is removed because it
					// covers its own initials.
					c.juniors = i.juniors.clone(); c.juniors.remove(c);
				}
				else
					c.juniors.retainAll(i.juniors);
			}
		
		// Drops every junior that is also a junior of another junior, which leaves the direct
		// links. Example: with {A}, {A,B} and {A,B,C}, {A} is dropped from {A,B,C}'s juniors
		// because it is a junior of {A,B}.
		if (direct) {
			for (Charm2Cluster<T, I> c : sorted)
				for (Charm2Cluster<T, I> j : c.juniors)
					c.juniors.removeAll(j.juniors);
		}

		return allClusters.keySet();
    }
	
	/**
	 * Same search as Charm.charmExtend, with prefixInitials in place of transactions.
	 * prefixInitials holds the starting clusters whose transactions contain every item of the
	 * clusters in prefixClusters.
	 */
	private void charmExtend(
			final IndexedExtraSet<Charm2Cluster<T, I>> prefixInitials,
			final LinkedList<Charm2Cluster<T, I>> prefixClusters,
			final Map<Charm2Cluster<T, I>, Charm2Cluster<T, I>> allClusters,
			final int minItemCount
	) {
		Collections.sort(prefixClusters, Charm2Cluster.ITEM_COUNT_COMPARATOR);
		
		while (!prefixClusters.isEmpty()) {
			Charm2Cluster<T, I> c1 = prefixClusters.pollFirst();
			
			LinkedList<Charm2Cluster<T, I>> newPrefixClusters = new LinkedList<Charm2Cluster<T, I>>();
			// Cloned so that additions for c1 do not reach the prefix shared by c1's siblings at
			// this level.
			IndexedExtraSet<Charm2Cluster<T, I>> newPrefixInitials = prefixInitials.clone();
			newPrefixInitials.addLastOf(c1.initials);
			
			Iterator<Charm2Cluster<T, I>> prefixClusterIterator = prefixClusters.iterator();
			while (prefixClusterIterator.hasNext()) {
				final Charm2Cluster<T, I> c2 = prefixClusterIterator.next();
				// The equal and superset cases come before the intersection and skip the size
				// check, because c1's item set, whether starting or intersected, already meets
				// minItemCount.
				if (c1.items().equals(c2.items())) {
					newPrefixInitials.addLastOf(c2.initials);
					prefixClusterIterator.remove();
				}
				else if (c2.items().containsAll(c1.items())) {
					newPrefixInitials.addLastOf(c2.initials);
				}
				else {
					ExtraSet<I> newItems = c1.items().intersection(c2.items());
					if (newItems != null && newItems.size() >= minItemCount) {
						// The child has no transactions, only the same initials set object as c2,
						// so its transactions are derived only if someone asks for them.
						Charm2Cluster<T, I> c = new Charm2Cluster<T, I>(null, newItems); c.initials = c2.initials;
						newPrefixClusters.add(c);
					}
				}
			}
			
			// Transactions stay null here and are derived from newPrefixInitials on first use.
			Charm2Cluster<T, I> newCluster = new Charm2Cluster<T, I>(null, c1.items());
			newCluster.initials = newPrefixInitials;
			Statistics.hashMapCheckCount++;
			Charm2Cluster<T, I> existingCluster = allClusters.get(newCluster);
			// Keeps an existing result only when its initials already cover the new ones;
			// otherwise it removes the old entry first, so the map's key object is also replaced.
			if (existingCluster == null || ! existingCluster.initials.containsAll(newCluster.initials)) {
				allClusters.remove(newCluster);
				allClusters.put(newCluster, newCluster);
			}
			
			if (! prefixClusters.isEmpty())
				charmExtend(newPrefixInitials, newPrefixClusters, allClusters, minItemCount);
		}
	}
	
	/**
	 * Recomputes each cluster's direct juniors by subset tests and prints every cluster whose
	 * stored juniors differ. It can match only the output of generate with both hierarchy and
	 * direct set to true.
	 */
	private static <T, I> void checkHierarchy(final Collection<Charm2Cluster<T, I>> clusters) {
		if (clusters == null || clusters.isEmpty())
			return;
		
		List<Charm2Cluster<T, I>> sorted = new ArrayList<>(clusters);
		// The inner loop below stops at the first j that is not smaller than c, so it needs this
		// sort to put smaller item counts first.
		Collections.sort(sorted, Charm2Cluster.ITEM_COUNT_COMPARATOR);
		
		// Maps each cluster to every cluster whose item set is a proper subset of its own.
		CollectionMap<Charm2Cluster<T, I>, Charm2Cluster<T, I>, ExtraSet<Charm2Cluster<T, I>>> allJuniors = CollectionMap.newCollectionMap(new IndexedExtraSet<Charm2Cluster<T, I>>(sorted, false));
		for (Charm2Cluster<T, I> c : sorted)
			for (Charm2Cluster<T, I> j : sorted) {
				if (c.itemCount() > j.itemCount()) {
					if (c.items().containsAll(j.items()))
						allJuniors.putItem(c, j);
				}
				else
					break;
			}
		for (Map.Entry<Charm2Cluster<T, I>, ExtraSet<Charm2Cluster<T, I>>> e : allJuniors.entrySet()) {
			Charm2Cluster<T, I> r = e.getKey();
			ExtraSet<Charm2Cluster<T, I>> direct = e.getValue().clone();
			// Walks the candidates in descending order and strips the juniors of each one still
			// present, so only juniors not reachable through another junior remain.
			for (Charm2Cluster<T, I> j : direct.descending())
				if (direct.contains(j))
					direct.removeAll(allJuniors.get(j));
			Collection<Charm2Cluster<T, I>> juniors = r.juniors();
			// Reports a mismatch when exactly one set is empty, the sizes differ, or a stored
			// junior is missing from the computed set.
			if ((juniors.isEmpty() ^ direct.isEmpty()) || juniors.size() != direct.size() || ! direct.containsAll(juniors)) {
				System.out.println("**********");
				System.out.println("Errors in juniors of cluster " + r);
				System.out.println("Correct:");
				if (direct.isEmpty())
					System.out.println("\tnone!");
				else
					for (Charm2Cluster<T, I> c : direct)
						System.out.println("\t" + c);
				System.out.println("Wrong:");
				if (juniors.isEmpty())
					System.out.println("\tnone!");
				else
					for (Charm2Cluster<T, I> w : juniors)
						System.out.println("\t" + w);
			}
		}
	}
	
	/**
	 * Demo run on fixed (transaction, item) pairs; it prints the sorted results and then each
	 * result's debug details.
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
		
		Charm2<String, String> c = Charm2.newCharm(PairExtraSet.newPairSet(as, true));
		Set<Charm2Cluster<String, String>> clusters = c.generate();

		System.out.println();
		System.out.println("Final list of clusters: " + clusters.size());
		List<Charm2Cluster<String, String>> sorted = new ArrayList<>(clusters);
		Collections.sort(sorted, Charm2Cluster.ITEM_COMPARATOR);
		for (int i = 0; i < sorted.size(); i++)
			System.out.println("" + (i + 1) + ") " + sorted.get(i));
		// debugInfo makes each result derive and cache its transactions from its initials.
		for (int i = 0; i < sorted.size(); i++)
			System.out.println("" + (i + 1) + ") " + sorted.get(i).debugInfo());
	}
}
