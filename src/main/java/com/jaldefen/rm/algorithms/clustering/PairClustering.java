package com.jaldefen.rm.algorithms.clustering;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.crossideas.set.pair.Pair;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * <CODE>PairClustering</CODE> generates a set of {@link SimpleCluster} from a set of
 * (transaction, item) pairs.<br>
 *
 */
public class PairClustering <T,I> {

	static public final String COPYRIGHT = 
		"Licensed Materials - Property of Example\n" +
        "5725-T18\n" +
        "(C)Copyright Example Corp. 2014-2016.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	
	/**
	 * Static counters are shared by every PairClustering instance and reset by each generate call.
	 */
	static public class Statistics {
		private static long hashMapCheckCount = 0; 
		private static long initialclusterCount=0;
		private static long comparisonCount=0;
		
		static public void resetAll(){
			comparisonCount=0;
			initialclusterCount=0;
			hashMapCheckCount=0;
		}
		
		static public void resetHashMapCheckCount(){
			hashMapCheckCount=0;
		}
		
		static public void resetInitialclusterCount(){
			initialclusterCount=0;
		}
		
		static public void resetComparisonCount(){
			comparisonCount=0;
		}
		
		static public long getHashMapCheckCount(){
			return hashMapCheckCount;
		}
		
		static public long getInitialClusterCount(){
			return initialclusterCount;
		}
		
		static public long getComparisonCount(){
			return comparisonCount;
		}
				
		public static String getSummary(){
			StringBuilder builder = new StringBuilder();
			Formatter formatter = new Formatter(builder);
			formatter.format("hashMapCheckCount: %d\n",hashMapCheckCount);
			formatter.format("initialclusterCount: %d\n",initialclusterCount);
			formatter.format("comparisonCount: %d\n",comparisonCount);
			return builder.toString();
		}
	}
	
	private final PairExtraSet<T,I> pairs;
	private double minTransactionSimilarity; 
	private int minItemCount;
	private int minTransactionCount;
	private int maxClusterCount;
	
	private volatile boolean interrupted = false;
	
	/**
	 * Thread.interrupted() clears the thread's flag, so it is latched here. Later calls then still
	 * report the interruption.
	 */
	public boolean isInterrupted() {
		if (!interrupted && Thread.interrupted())
			interrupted=true;
		return interrupted;
	}
	
	public PairClustering(PairExtraSet<T, I> pairs) {
		super();
		this.pairs = pairs;
	}
	
	static public <XT,XI> PairClustering<XT,XI> newPairClustering(PairExtraSet<XT,XI> pairs) {
		return new PairClustering<XT,XI>(pairs);
	}

	/**
	 * Generate clusters that cover the socket with default parameter values: <ul>
	 * <li> minItemCount = 1 </li>
	 * <li> minTransactionCount = 1 </li>
	 * <li> minTransactionSimilarity = 0.0 </li>
	 * <li> maxClusterCount =  MAX_VALUE</li>
	 * </ul>
	 * 
	 * @return a set of clusters covering the socket
	 * 
	 * @see #generate(double, int, int, int, boolean)
	 */
	public Set<SimpleCluster<T,I>> generate() {
		return generate(0.0, 0, 0,0,false);
	}


	/**
	 * Generate clusters that cover the socket
	 * 
	 * @param minTransactionSimilarity each transaction of the resulting clusters must be <em>similar</em> to any other transaction to some minimum degree (Jaccard similarity).
	 * @param minTransactionCount each cluster must have at least this minimum number of transactions
	 * @param minItemCount each cluster must have at least this minimum number of items
	 * @param maxClusterCount the generation of clusters is stopped as soon as this number of clusters is reached.
	 * @param transactionUnion if <code>true</code>, merged clusters get the union of the transactions instead of their intersection
	 * @return a set of clusters covering the socket
	 * 
	 * @see #generate()
	 * @see #isInterrupted()
	 */
	public Set<SimpleCluster<T,I>> generate(
			double minTransactionSimilarity,
			int minTransactionCount,
			int minItemCount,
			int maxClusterCount,
			boolean transactionUnion) {
		// Clears a latch left by a previous run, so that run cannot stop this one.
		interrupted = false;
		if (minTransactionSimilarity < 0 || minTransactionSimilarity > 1)
			throw new IllegalArgumentException("Illegal similarity value: " + minTransactionSimilarity);
		this.minTransactionSimilarity = minTransactionSimilarity;
		this.minTransactionCount = minTransactionCount<1 ? 1 : minTransactionCount;
		this.minItemCount = minItemCount<1 ? 1 :minItemCount;
		// Values below 1 mean no limit, just as values below 1 for the two minimums mean 1.
		this.maxClusterCount = maxClusterCount < 1 ? Integer.MAX_VALUE : maxClusterCount; 
		List<SimpleCluster<T,I>> initialClusters = generateInitialClusters();
		// Returns null, not an empty set, when there are no pairs.
		if (initialClusters==null || initialClusters.isEmpty())
			return null;
		Set<SimpleCluster<T,I>> allClusters = new HashSet<SimpleCluster<T,I>>(); 
		for (SimpleCluster<T,I> c: initialClusters) {
			// Undersized initial clusters stay in initialClusters as merge inputs but are not
			// returned themselves.
			if (c.transactionCount()>= this.minTransactionCount &&  c.itemCount() >= this.minItemCount)
				allClusters.add(c);
		}
		ExtraSet.Statistics.resetAll();
		Statistics.resetAll();
		Statistics.initialclusterCount = initialClusters.size();
		// Jaccard similarity 1 needs identical transaction sets. Initial clusters already have
		// distinct transaction sets, so merging cannot add anything.
		if (minTransactionSimilarity==1d || allClusters.size() >= this.maxClusterCount)
			return allClusters;
		Statistics.comparisonCount = 0;
		
		for (int i=0; i<initialClusters.size()-1; i++) {
			SimpleCluster<T,I> c1 = initialClusters.get(i);
			if (isInterrupted())
				return allClusters;
			for (int j=i+1;j<initialClusters.size();j++) {
				SimpleCluster<T,I> c2 = initialClusters.get(j);
				Statistics.comparisonCount++;
				ExtraSet<T> newTransactions = null;
				int c1TransSize = c1.transactions().size();
				int c2TransSize = c2.transactions().size();
				// upper bound of the Jaccard similarity of the two transaction sets
				double similarityUpperBound;
				// Jaccard similarity is at most min/max of the set sizes: sizes 2 and 8 cap it at
				// 0.25. This pruning avoids computing the intersection.
				if (c1TransSize < c2TransSize)
					similarityUpperBound = (double) c1TransSize / (double) c2TransSize;
				else
					similarityUpperBound = (double) c2TransSize / (double) c1TransSize;
				if (similarityUpperBound < this.minTransactionSimilarity) {
					continue; //prune
				}
				// A merged cluster can never have more items or transactions than the two inputs
				// together, so pairs that fall short are skipped.
				if (c1.transactionCount() + c2.transactionCount() < this.minTransactionCount ||
						c1.itemCount() + c2.itemCount() < this.minItemCount) {
					continue;
				}
				
				newTransactions = c1.transactions().intersection(c2.transactions());
				int intersectionSize = newTransactions.size();
				// Jaccard similarity is |A∩B| / (|A| + |B| - |A∩B|): sizes 3 and 5 sharing 2 give
				// 2/6 ≈ 0.33.
				double similarity = (double) intersectionSize / (double) (c1TransSize + c2TransSize - intersectionSize);
				
				if (similarity >= minTransactionSimilarity) {
					// Items are always unioned. Transactions are intersected unless
					// transactionUnion is set.
					ExtraSet<I> newItems = c1.items().union(c2.items());
					if (newItems.size()<this.minItemCount)
						continue;
					if (transactionUnion) {
						newTransactions = c1.transactions().union(c2.transactions());
					}
					if (newTransactions.size()<this.minTransactionCount)
						continue;
					SimpleCluster<T,I> newCluster = new SimpleCluster<T, I>(newTransactions,newItems);
					Statistics.hashMapCheckCount++;
					// Duplicates make add return false, so they never count toward
					// maxClusterCount.
					if (allClusters.add(newCluster) && allClusters.size()==maxClusterCount)
						return allClusters;
				}
			}
		}
		// Null rather than an empty set, as for no pairs.
		return allClusters.isEmpty() ? null : allClusters;
	}

	private List<SimpleCluster<T, I>> generateInitialClusters() {
		List<SimpleCluster<T, I>> initialClusters = new ArrayList<SimpleCluster<T,I>> ();
		// Maps each item to the set of transactions containing it.
		CollectionMap<I, T, IndexedExtraSet<T>> itemTransactions = CollectionMap.newCollectionMap(new IndexedExtraSet<T>(pairs.allTransactions(),true));
		for (Pair<T, I> pair: pairs) {
			itemTransactions.putItem(pair.item, pair.transaction);
		}
		CollectionMap<IndexedExtraSet<T>, I, IndexedExtraSet<I>> transactionGroupingToItems = CollectionMap.newCollectionMap(new IndexedExtraSet<I>(pairs.allItems(),true));
		// Inverts the map, grouping items that share exactly the same transaction set. Each group
		// becomes one initial cluster.
		transactionGroupingToItems.mapValueToKeys(itemTransactions);
		int validCount = 0;
		for (Map.Entry<IndexedExtraSet<T>,IndexedExtraSet<I>> e: transactionGroupingToItems.entrySet()) {
			// Only when similarity is 1 are undersized groups dropped here, since no merging
			// follows. Otherwise they are kept as merge inputs.
			if (minTransactionSimilarity == 1 && (e.getKey().size()<minTransactionCount || e.getValue().size()<minItemCount))
				continue;
			initialClusters.add(new SimpleCluster<T, I>(e.getKey(),e.getValue()));
			if (e.getKey().size()>=minTransactionCount && e.getValue().size()>=minItemCount)
				validCount++;
			// Stops once maxClusterCount groups meet both minimums. Groups not yet visited never
			// become initial clusters.
			if (validCount == maxClusterCount)
				return initialClusters;			
		}
		return initialClusters;
	}

}
