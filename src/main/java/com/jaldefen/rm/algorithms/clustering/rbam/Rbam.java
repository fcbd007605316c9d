/*
 * Finds clusters of transactions that share items, reading each transaction's items from the pair
 * set given at construction. generate starts with one cluster per transaction and, level by level,
 * joins clusters from the same prefix whose item sets meet, adding one transaction per level and
 * linking each new cluster to its seniors (clusters with fewer transactions). generateMaximal gets
 * its clusters from Expedite instead, wraps them and turns Expedite's juniors into senior links.
 * Both can finish in purgeClusters, which strips from each cluster the items its juniors hold and
 * removes clusters that fall below the size rule.
 */
package com.jaldefen.rm.algorithms.clustering.rbam;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.clustering.expedite.Expedite;
import com.jaldefen.rm.algorithms.clustering.expedite.ExpediteCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is an implementation of the RBAM algorithm to identify clusters.
 *
 * @param <T> data type for transaction
 * @param <I> data type for items
 */
public class Rbam<T, I> {
	
	public static final String COPYRIGHT =
		"Licensed Materials - Property of Example Vendor\n" +
		"5725-T18\n" +
		"(C)Copyright Example Vendor 2014-2016.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	
	// Hyper parameters of the algorithm
	static boolean MAINTAIN_COVERAGE = true;
	/**
	 * When false, generate uses a transaction weight of 0 and skips the final purge; together with
	 * CALC_CLUSTER_HIERARCHY it decides whether seniors are linked and whether single-cluster
	 * prefixes are kept for the next level.
	 */
	static boolean CALC_OPTIMAL_CLUSTERS = true;
	static boolean CALC_CLUSTER_HIERARCHY = true;
	
	/**
	 * Source of all transactions and their items, read by generateInitialClusters and handed to
	 * Expedite by generateMaximal.
	 */
	private final PairExtraSet<T, I> pairs;
	
	/**
	 * The counter is static, so it is shared by every Rbam instance; generate resets it and then
	 * stores the number of initial clusters, while generateMaximal never updates it.
	 */
	public static class Statistics {
		private static long initialclusterCount = 0;
		
		public static void resetAll() {
			initialclusterCount = 0L;
		}
		
		public static void resetInitialclusterCount() {
			initialclusterCount = 0;
		}
		
		public static long getInitialclusterCount() {
			return initialclusterCount;
		}
		
		public static String getSummary() {
			StringBuilder s = new StringBuilder();
			s.append("initialclusterCount: ");
			s.append(initialclusterCount);
			s.append('\n');
			return s.toString();
		}
	}
	
	public Rbam(PairExtraSet<T, I> pairs) {
		this.pairs = pairs;
	}
	
	public static <XT, XI> Rbam<XT, XI> newRbam(PairExtraSet<XT, XI> pairs) {
		return new Rbam<XT, XI>(pairs);
	}
	
	private interface ClusterChooser {
		boolean discardCluster(RbamCluster<?, ?> cluster);
	}
	
	/**
	 * Clusters built from one generator cluster; each holds the generator's transactions plus one
	 * later transaction, and is keyed by that max transaction so senior linking can find it. index
	 * is a per-level creation number compared by generate when linking seniors.
	 */
	private class Prefix implements Iterable<RbamCluster<T, I>> {
		private final Map<T, RbamCluster<T, I>> maxTransactionToCluster = new HashMap<T, RbamCluster<T, I>>();
		private final List<RbamCluster<T, I>> clusters = new ArrayList<RbamCluster<T, I>>();
		private final int index;
		
		public Prefix(int index) {
			this.index = index;
		}
		
		@Override
		public Iterator<RbamCluster<T, I>> iterator() {
			return clusters.iterator();
		}
		
		public void add(T maxTransaction, RbamCluster<T, I> cluster) {
			// A repeated key replaces the map entry, while the list keeps both clusters.
			maxTransactionToCluster.put(maxTransaction, cluster);
			clusters.add(cluster);
		}
		
		public RbamCluster<T, I> getClusterByMaxTransaction(T maxTransaction) {
			return maxTransactionToCluster.get(maxTransaction);
		}
		
		public RbamCluster<T, I> getClusterByIndex(int i) {
			return clusters.get(i);
		}
		
		public int size() {
			return clusters.size();
		}
	}
	
	private class Level implements Iterable<Prefix> {
		/**
		 * LinkedHashMap keeps prefixes in creation order, so generate visits them in the order
		 * their index values were given; the key is the generator cluster, null for the first
		 * level.
		 */
		private final Map<RbamCluster<T, I>, Prefix> clusterToPrefix = new LinkedHashMap<RbamCluster<T, I>, Prefix>();
		private final int index;
		
		public Level(int index) {
			this.index = index;
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			Formatter f = new Formatter(s, Locale.ENGLISH);
			f.format("Level index... %d\n", index);
			s.append("Prefixes...... ");
			if (clusterToPrefix.isEmpty()) s.append("none\n");
			else {
				boolean firstPrefix =  true;
				for (Map.Entry<RbamCluster<T, I>, Prefix> e : clusterToPrefix.entrySet()) {
					if (firstPrefix) firstPrefix = false;
					else s.append("               ");
					f.format("Prefix cluster... index: %s, cluster: %s\n", e.getValue().index, e.getKey());
					s.append("               clusters......... ");
					if (e.getValue().clusters.isEmpty()) s.append("none\n");
					else {
						boolean firstCluster = true;
						for (Map.Entry<T, RbamCluster<T, I>> ur : e.getValue().maxTransactionToCluster.entrySet()) {
							if (firstCluster) firstCluster = false;
							else s.append("                              ");
							f.format("max transaction: %s, %s\n", ur.getKey(), ur.getValue());
						}
					}
					s.append('\n');
				}
			}
			return s.toString();
		}
		
		@Override
		public Iterator<Prefix> iterator() {
			return clusterToPrefix.values().iterator();
		}
		
		public boolean isEmpty() {
			return clusterToPrefix.isEmpty();
		}
		
		public void add(RbamCluster<T, I> c, Prefix p) {
			clusterToPrefix.put(c, p);
		}
		
		public Prefix getPrefixByCluster(RbamCluster<T, I>  c) {
			return clusterToPrefix.get(c);
		}
	}
	
	/**
	 * Generates clusters level by level, joining clusters of the same prefix that share at least one item.
	 * Clusters having fewer than 1 + itemWeight + transactionCount&times;transactionWeight items are discarded.
	 * This is BEST-EFFORT method, so mind performance!
	 * @param transactionWeight non-negative integer that specifies how many items a cluster has to contain
	 * for each of its transactions
	 * @param itemWeight non-negative integer that specifies how many items, besides the first one, a cluster
	 * has to contain
	 * @param maxTransactionCount positive integer specifying the maximum size of a cluster.
	 * If less than 1 it behaves as equal to {@link java.lang.Integer#MAX_VALUE}
	 * @param maxClusterCount positive integer specifying the maximum number of clusters to find. If less than 1 it
	 * behaves as equal to {@link java.lang.Integer#MAX_VALUE}
	 * @return the list of all generated clusters, or null if no initial cluster was found
	 * @throws IllegalArgumentException if transactionWeight or itemWeight is less than 0
	 */
	public List<RbamCluster<T, I>> generate(int transactionWeight, int itemWeight, int maxTransactionCount, final int maxClusterCount) {
		if (transactionWeight < 0) throw new IllegalArgumentException("transaction weight must be greater or equal to zero");
		if (itemWeight < 0) throw new IllegalArgumentException("item weight must be greater or equal to zero");
		// The minimum item count is 1 + itemWeight; together with the weight the rule in
		// discardCluster is items >= minimum + transactions * weight, e.g. itemWeight 0 and weight
		// 1 make a two-transaction cluster need 3 items, so one with 2 items is discarded.
		final int actualMinItemCount = (itemWeight < 0) ? 1 : 1 + itemWeight;
		
		final int actualTransactionWeight = CALC_OPTIMAL_CLUSTERS ? transactionWeight : 0;
		final int actualMaxTransactionCount = (maxTransactionCount < 1) ? Integer.MAX_VALUE : maxTransactionCount;
		final int actualMaxClusterCount = (maxClusterCount < 1) ? Integer.MAX_VALUE : maxClusterCount;
		
		// Both counters are reset on every call, so the summaries describe only the latest run.
		Statistics.resetAll();
		ExtraSet.Statistics.resetAll();
		
		ClusterChooser clusterChooser = new ClusterChooser() {
			@Override
			public boolean discardCluster(RbamCluster<?, ?> r) {
				return r.itemCount() < actualMinItemCount + r.transactionCount() * actualTransactionWeight;
			}
		};
		
		List<RbamCluster<T, I>> clusters = generateInitialClusters(clusterChooser, actualMaxClusterCount);
		Statistics.initialclusterCount = clusters.size();
		// No initial cluster yields null, not an empty list.
		if (clusters.isEmpty()) return null;
		// The limit can already be reached by single-transaction clusters, and those are returned
		// without a purge.
		if (clusters.size() >= actualMaxClusterCount) {
			return clusters;
		}
		
		// First level
		Level currentLevel = new Level(1);
		
		// Single prefix (generators of the level) containing all initial clusters
		Prefix initialPrefix = new Prefix(0);
		// The initial prefix has no generator cluster, so it is stored under a null key.
		currentLevel.add(null, initialPrefix);
		
		for (RbamCluster<T, I> r : clusters) initialPrefix.add(r.transactions().last(), r);
		
		
		levels:
		while ( !currentLevel.isEmpty() && currentLevel.index < actualMaxTransactionCount ) {
			Level newLevel = new Level(currentLevel.index + 1);
			
			// for each prefix of the current level
			int currentPrefixIndex = 0;
			for (Prefix currentPrefix : currentLevel) {
				
				// for each pair of clusters in the prefix
				for (int i = 0; i < currentPrefix.size() - 1; i++) {
					RbamCluster<T, I> ci = currentPrefix.getClusterByIndex(i);
					// A new prefix is made for every ci, so its index is consumed even if it stays
					// empty.
					Prefix newPrefix = new Prefix(currentPrefixIndex++);
					for (int j = i + 1; j < currentPrefix.size(); j++) {
						RbamCluster<T, I> cj = currentPrefix.getClusterByIndex(j);
						
						ExtraSet<I> items = ci.items().intersection(cj.items());
						
						if (items.isEmpty()) continue;
						
						T maxTransaction = cj.transactions().last();
						// ci's transactions are cloned before the new cluster's transaction set
						// gets the extra transaction.
						ExtraSet<T> transactions = ci.transactions().clone();
						transactions.add(maxTransaction);
						RbamCluster<T, I> newCluster = new RbamCluster<T, I>(transactions, items);
						
						// A discarded cluster is not put into a prefix, so nothing is built from
						// it; any cluster built from it would have no more items and at least as
						// high a threshold, so it would be discarded too.
						if (clusterChooser.discardCluster(newCluster)) continue;

						if (CALC_CLUSTER_HIERARCHY || CALC_OPTIMAL_CLUSTERS) {
							// add parents
							newCluster.addSenior(ci);
							// Besides ci and cj, each other one-smaller subset is found through
							// ci's seniors: for ci {1,2}, cj {1,3}, the new {1,2,3} gets {2,3}
							// from the prefix generated by {2}, while the prefix generated by {1}
							// is currentPrefix itself, which the index test skips so cj is not
							// added twice; a missing cluster yields null, which addSenior ignores.
							newCluster.addSenior(cj);
							for (RbamCluster<T, I>  s : ci.seniors()) {
								Prefix otherPrefix = currentLevel.getPrefixByCluster(s);
								if (otherPrefix != null && otherPrefix.index > currentPrefix.index) newCluster.addSenior(otherPrefix.getClusterByMaxTransaction(maxTransaction));
							}
						}
						
						// add to prefix
						newPrefix.add(maxTransaction, newCluster);

						// add to all clusters
						clusters.add(newCluster);
						// Compares against the raw argument, so with maxClusterCount below 1 it
						// never matches; the labeled break leaves all levels, but the purge below
						// still runs.
						if (clusters.size() == maxClusterCount) {
							break levels;
						}
					}
					// With hierarchy or optimal clusters on, any nonempty prefix is kept;
					// otherwise a single cluster has no partner to join, so at least two are
					// needed. Keying it by ci lets the next level find it through
					// getPrefixByCluster.
					if (newPrefix.size() > ( (CALC_CLUSTER_HIERARCHY || CALC_OPTIMAL_CLUSTERS) ? 0 : 1 ) ) newLevel.add(ci, newPrefix);
				}
			}
			currentLevel = newLevel;
		}
		
		// clusters was filled level by level, so it is already in increasing transaction count,
		// the order purgeClusters expects.
		if (CALC_OPTIMAL_CLUSTERS) purgeClusters(clusters, clusterChooser);
		return clusters;
	}
	
	
	public List<RbamCluster<T, I>> generateMaximal(int transactionWeight, int itemWeight, int maxClusterCount) {
		if (transactionWeight < 0) throw new IllegalArgumentException("transaction weight must be greater or equal to zero");
		if (itemWeight < 0) throw new IllegalArgumentException("item weight must be greater or equal to zero");
		
		final int actualMinItemCount = (itemWeight < 0) ? 1 : 1 + itemWeight;
		final int actualMinTransactionCount = 1;
		final int actualTransactionWeight = transactionWeight;
		
		final int actualMaxClusterCount = (maxClusterCount < 1) ? Integer.MAX_VALUE : maxClusterCount;
		
		
		// With MAINTAIN_COVERAGE on, Expedite is asked for clusters with at least one item, so
		// weak clusters reach purgeClusters, which decides by coverage whether to drop them.
		Set<ExpediteCluster<T, I>> expediteClusters = new Expedite<T, I>(pairs).generate(
				actualMinTransactionCount,		// min cluster transactions
				MAINTAIN_COVERAGE ? 1 : actualMinItemCount,		// min cluster items
				actualMaxClusterCount,		// max cluster count
				true,				// calculate transactions
				true,				// calculate juniors
				false,				// direct juniors only
				false);				// no diff sets
		
		if (expediteClusters == null || expediteClusters.isEmpty()) return null;
		
		// Maps expedite clusters in improved clusters and set seniors
		HashMap<ExpediteCluster<T, I>, RbamCluster<T, I>> expediteClusterToRbamCluster = new HashMap<ExpediteCluster<T, I>, RbamCluster<T, I>>(Math.max((int)(expediteClusters.size() / .75f) + 1, 16));
		
		for (ExpediteCluster<T, I> r : expediteClusters) {
			expediteClusterToRbamCluster.put(r, new RbamCluster<T, I>(r.transactions(), r.items()));
		}
		// Each Expedite junior of r gets r's wrapper as a senior; addSenior records the link on
		// both sides.
		for (ExpediteCluster<T, I> r : expediteClusters) {
			Collection<ExpediteCluster<T, I>> juniors = r.juniors();
			if (juniors == null || juniors.isEmpty()) continue;
			
			for (ExpediteCluster<T, I> j : juniors) {
				RbamCluster<T, I> cj = expediteClusterToRbamCluster.get(j);
				RbamCluster<T, I> rr = expediteClusterToRbamCluster.get(r);
				if (cj != null && rr != null) cj.addSenior(rr);
			}
		}
		
		// Checks if the result has to be filtered
		final List<RbamCluster<T, I>> clusters = new LinkedList<RbamCluster<T, I>>(expediteClusterToRbamCluster.values());
		// Sorted with TRANSACTION_COUNT_COMPARATOR so the purge visits clusters in the order it
		// expects.
		Collections.sort(clusters, RbamCluster.TRANSACTION_COUNT_COMPARATOR);
		
		ClusterChooser clusterChooser = new ClusterChooser() {
			@Override
			public boolean discardCluster(RbamCluster<?, ?> c) {
				return c.itemCount() < actualMinItemCount + c.transactionCount() * actualTransactionWeight;
			}
		};
		
		purgeClusters(clusters, clusterChooser);
		return clusters;
	}
	
	// Checks each cluster in the list in increasing number of transactions and deletes the
	// ones that have become insignificant
	private void purgeClusters(List<RbamCluster<T, I>> clusters, ClusterChooser chooser) {
		// scanning clusters to remove insignificant items and clusters
		Iterator<RbamCluster<T, I>> iterator = clusters.iterator();
		// Iterator.remove is used so clusters can be dropped during the scan; juniors are visited
		// later, so their items are still whole when a cluster subtracts them.
		while (iterator.hasNext()) {
			RbamCluster<T, I> c = iterator.next();
			
			// removing from cluster items that are in the juniors
			for (RbamCluster<T, I> j : c.juniors()) c.items().removeAll(j.items());
			
			// Every item is also held by a junior, so the cluster adds nothing and is removed.
			if (c.itemCount() == 0) {
				deleteCluster(c);
				iterator.remove();
			} else if (chooser.discardCluster(c)) {
				// Coverage rule: with transactions {1,2,3} and seniors {1,2} and {3}, nothing
				// remains and the cluster goes; with only senior {1,2}, transaction 3 remains and
				// it is kept.
				if (MAINTAIN_COVERAGE) {
					// kept unless its transactions are all covered by its seniors
					ExtraSet<T> transactions = c.transactions().clone();
					for (RbamCluster<T, I>  s : c.seniors()) {
						transactions.removeAll(s.transactions());
					}
					if (transactions.isEmpty()) {
						deleteCluster(c);
						iterator.remove();
					}
				} else {
					deleteCluster(c);
					iterator.remove();
				}
			}
		}
	}
	
	private void deleteCluster(RbamCluster<T, I> c) {
		// linking seniors and junior
		for (RbamCluster<T, I> s : c.seniors()) {
			for (RbamCluster<T, I> j : c.juniors()) {
				boolean isGrandSenior = false;
				for (RbamCluster<T, I> js : j.seniors()) {
					isGrandSenior = (js != c) && js.transactions().containsAll(s.transactions());
					if (isGrandSenior) break;
				}
				if (!isGrandSenior) j.addSenior(s);
			}
		}
		
		// linking items to seniors
		for (RbamCluster<T, I> s : c.seniors()) s.items().addAll(c.items());
		
		// removing from seniors
		for (RbamCluster<T, I> s : c.seniors()) s.juniors().remove(c);
		
		// removing from juniors
		for (RbamCluster<T, I> j : c.juniors()) j.seniors().remove(c);
	}
	
	private List<RbamCluster<T, I>> generateInitialClusters(ClusterChooser clusterChooser, int maxClusters) {
		List<RbamCluster<T, I>> initialClusters = new LinkedList<RbamCluster<T, I>>();
		
		// An empty set of the same kind as the pair set's transactions, cloned once per
		// transaction.
		ExtraSet<T> emptyTransactions = pairs.allTransactions().empty();
		for (T u : pairs.allTransactions()) {
			ExtraSet<T> transactions = emptyTransactions.clone();
			transactions.add(u);
			
			ExtraSet<I> items = pairs.itemsOf(u).clone();
			
			RbamCluster<T, I> r = new RbamCluster<T, I>(transactions, items);
			// With MAINTAIN_COVERAGE on, every transaction gets a cluster whatever its size, since
			// coverage is judged later; otherwise the size rule filters here.
			if (MAINTAIN_COVERAGE || !clusterChooser.discardCluster(r)) {
				initialClusters.add(r);
				if (initialClusters.size() == maxClusters) break;
			}
		}
		return initialClusters;
	}
	
	/**
	 * Prints, without throwing, every mismatch between the senior and junior links and the direct
	 * seniors found by brute force.
	 */
	private static <T, I> void checkHierarchy(Collection<RbamCluster<T, I>> clusters) {
		if (clusters == null || clusters.isEmpty()) return;
		
		// testing consistency of seniors and juniors
		for (RbamCluster<T, I> r : clusters) {
			for (RbamCluster<T, I>  s : r.seniors()) {
				if (!s.juniors().contains(r)) {
					System.out.println("**********");
					System.out.println("Inconsistency:");
					System.out.println(r);
					System.out.println(s);
				}
			}
			for (RbamCluster<T, I>  j : r.juniors()) {
				if (!j.seniors().contains(r)) {
					System.out.println("**********");
					System.out.println("Inconsistency:");
					System.out.println(r);
					System.out.println(j);
				}
			}
		}

		List<RbamCluster<T, I> > sortedClusters = new ArrayList<RbamCluster<T, I> >(clusters);
		Collections.sort(sortedClusters, RbamCluster.TRANSACTION_COUNT_COMPARATOR);
		
		CollectionMap<RbamCluster<T, I> , RbamCluster<T, I> , ExtraSet<RbamCluster<T, I> >> allSeniors =
				CollectionMap.newCollectionMap(new IndexedExtraSet<RbamCluster<T, I> >(sortedClusters, true));
		
		for (RbamCluster<T, I> c : sortedClusters) {
			for (RbamCluster<T, I> d : sortedClusters) {
				// The list is sorted in increasing transaction count, so once d is not smaller no
				// later d can be a senior.
				if (c.transactionCount() <= d.transactionCount()) break;
				
				if (c.transactions().containsAll(d.transactions())) allSeniors.putItem(c, d);
			}
		}
		
		// checking all seniors
		for (Map.Entry<RbamCluster<T, I> , ExtraSet<RbamCluster<T, I> >> e : allSeniors.entrySet()) {
			RbamCluster<T, I> r = e.getKey();
			
			ExtraSet<RbamCluster<T, I> > direct = e.getValue().clone();
			// Seniors of seniors are removed, leaving direct ones: for {1,2,3} with seniors {1}
			// and {1,2}, {1} is a senior of {1,2}, so only {1,2} stays.
			for (RbamCluster<T, I>  s : direct.descending()) if (direct.contains(s)) direct.removeAll(allSeniors.get(s));
			
			Collection<RbamCluster<T, I> > seniors = r.seniors();
			
			// Any difference in emptiness, size or members between linked and direct seniors
			// prints both lists.
			if ( (seniors.isEmpty() ^ direct.isEmpty())
					|| seniors.size() != direct.size()
					|| !direct.containsAll(seniors)
            ) {
				System.out.println("**********");
				System.out.println("Errors in seniors of cluster " + r);
				System.out.println("Correct:");
				if (direct.isEmpty()) System.out.println("\tnone!");
				else for (RbamCluster<T, I> c : direct) System.out.println("\t" + c);
				System.out.println("Wrong:");
				if (seniors.isEmpty()) System.out.println("\tnone!");
				else for (RbamCluster<T, I> w : seniors) System.out.println("\t" + w);
			}
		}
	}
	
	public static void main(String[] args) {
		String[][] pairs = {
			{ "C", "1"},
			{ "D", "2"},
			
			{ "A", "3"},
			{ "B", "3"},
			
			{ "A", "4"},
			{ "B", "4"},
			
			{ "A", "5"},
			{ "B", "5"},
			
			{ "A", "6"},
			{ "B", "6"},
			{ "C", "6"},
			
			{ "A", "7"},
			{ "B", "7"},
			{ "C", "7"},
			{ "D", "7"},
			
			{ "A", "8"},
			{ "B", "8"},
			{ "C", "8"},
			{ "D", "8"},
			
			{ "A", "9"},
			{ "B", "9"},
			{ "C", "9"},
			{ "D", "9"},
			{ "E", "9"},
			
			{ "A", "10"},
			{ "B", "10"},
			{ "D", "10"},
			
			{ "A", "11"},
			{ "B", "11"},
			{ "D", "11"},
			{ "E", "11"}
		};
		
		int transactionWeight = 0;
		int itemWeight = 0;
		
		Rbam<String, String> rbam = Rbam.newRbam(PairExtraSet.newPairSet(pairs, true));
		
		// With weight 1 and item weight 0, a cluster needs one item more than its transaction
		// count.
		transactionWeight = 1;
		System.out.println("Generating clusters");
		List<RbamCluster<String, String> > clusters = rbam.generate(transactionWeight, itemWeight, 0, 0);
		System.out.println(clusters.size() + "\n");
		System.out.println(ExtraSet.Statistics.summary());
		System.out.println(Statistics.getSummary());
		checkHierarchy(clusters);
		
		System.out.println("Generating maximal clusters");
		List<RbamCluster<String, String> > maximalClusters = rbam.generateMaximal(transactionWeight, itemWeight, 0);
		System.out.println(maximalClusters.size() + "\n");
		System.out.println(ExtraSet.Statistics.summary());
		System.out.println(Expedite.Statistics.getSummary());
		checkHierarchy(maximalClusters);
		
		System.out.println();

		// Both lists are sorted with the same comparator and walked in step, printing pairs that
		// differ as clusters or in their seniors or juniors; the walk stops at the end of the
		// shorter list.
		Collections.sort(clusters, RbamCluster.TRANSACTION_COMPARATOR);
		Collections.sort(maximalClusters, RbamCluster.TRANSACTION_COMPARATOR);
		
		Iterator<RbamCluster<String, String> > itr = clusters.iterator();
		Iterator<RbamCluster<String, String> > itrMax = maximalClusters.iterator();
		while (itr.hasNext() && itrMax.hasNext()) {
			RbamCluster<String, String>  c = itr.next();
			RbamCluster<String, String>  cMax = itrMax.next();
			if (!c.equals(cMax)
					|| c.seniors().size() != cMax.seniors().size() || !c.seniors().containsAll(cMax.seniors())
					|| c.juniors().size() != cMax.juniors().size() || !c.juniors().containsAll(cMax.juniors())) {
				System.out.println("Different clusters!");
				System.out.println("\toriginal: " + c);
				System.out.println("\timproved: " + cMax);
				System.out.println();
			}
		}
		System.out.println("ORIGINAL: ");
		for (RbamCluster<String, String>  r : clusters) System.out.println(r);
		System.out.println("\nIMPROVED: ");
		for (RbamCluster<String, String>  r : maximalClusters) System.out.println(r);
	}
}
