/*
 * Finds clusters of items shared by groups of transactions. It first groups every involved
 * transaction by its exact item set, making one initial cluster per distinct set. It then
 * intersects clusters pairwise, depth first, keeping each new item set once in a HashSet.
 * Optionally it links each cluster to the initial clusters that contain it and builds a junior
 * hierarchy, in parallel and level by level. Finally it drops clusters below the minimum
 * transaction count. generate stores the run settings in fields that the private helpers read, so
 * every run must start there.
 */
package com.jaldefen.rm.algorithms.clustering.expedite;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.utilities.TaskPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Expedite<T, I> {

    // Constants and other static data

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * General statistics collected while the algorithm runs.
     */
    public static class Statistics {

        /**
         * These counters are static, so every Expedite instance shares them, and each generate
         * call resets them. hashMapCheckCount counts every non-null intersection offered to the
         * cluster set, duplicates included. initialclusterCount holds the number of initial
         * clusters of the last run.
         */
        private static long hashMapCheckCount = 0l;
        private static long initialclusterCount = 0l;

        public static void resetAll() {
            initialclusterCount = 0;
            hashMapCheckCount = 0;
        }

        public static void resetHashMapCheckCount() {
            hashMapCheckCount = 0;
        }

        public static void resetInitialclusterCount() {
            initialclusterCount = 0;
        }

        public static long getHashMapCheckCount() {
            return hashMapCheckCount;
        }

        public static long getInitialClusterCount() {
            return initialclusterCount;
        }

        public static String getSummary() {
            StringBuilder s = new StringBuilder();
            Formatter f = new Formatter(s);
            f.format("hashMapCheckCount: %d\n", hashMapCheckCount);
            f.format("initialclusterCount: %d\n", initialclusterCount);
            return s.toString();
        }
    }

    // Inner classes

    private class AllJuniorsCalculator implements Runnable {
        private ExpediteCluster<T, I> cluster;

        public AllJuniorsCalculator(ExpediteCluster<T, I> cluster) {
            this.cluster = cluster;
        }

        @Override
        public void run() {
            // Starts null so that the first initial cluster's juniors seed the intersection. It
            // stays null only when the cluster has no initial clusters, and replaceJuniors then
            // stores that null.
            ExtraSet<ExpediteCluster<T, I>> juniors = null;
            // The clusters below this one are those lying below every initial cluster that
            // contains it. For example, initials with juniors {X, Y, C} and {Y, C} give {Y, C},
            // and removing C itself leaves {Y}.
            for (ExpediteCluster<T, I> initial : cluster.getInitialClusters()) {
                if (juniors == null)
                    juniors = initial.juniors().clone();
                else
                    juniors.retainAll(initial.juniors());
            }
            if (juniors != null) // necessary check
                juniors.remove(cluster);
            cluster.replaceJuniors(juniors);
        }
    }

    private class DirectJuniorsCalculator implements Runnable {
        private ExpediteCluster<T, I> cluster;

        public DirectJuniorsCalculator(ExpediteCluster<T, I> cluster) {
            this.cluster = cluster;
        }

        @Override
        public void run() {
            ExtraSet<ExpediteCluster<T, I>> allJuniors = cluster.juniors();
            if (allJuniors == null || allJuniors.isEmpty())
                return;

            ExtraSet<ExpediteCluster<T, I>> directJuniors = allJuniors.clone();
            // A junior that is itself below another junior is not direct. For example, if juniors
            // {X, Y} and X has juniors {Y}, removing X's juniors leaves {X}.
            for (ExpediteCluster<T, I> j : allJuniors.descending())
                if (directJuniors.contains(j)) { // j may already have been removed as a junior
                                                 // of another junior
                    ExtraSet<ExpediteCluster<T, I>> grandJuniors = j.juniors();
                    if (grandJuniors != null && !grandJuniors.isEmpty()) // necessary check
                        directJuniors.removeAll(j.juniors());
                }
            cluster.replaceJuniors(directJuniors);
        }
    }

    private final PairExtraSet<T, I> pairs;

    /**
     * These are set by each generate call and read by the private helpers.
     */
    private int minTransactionCount;
    private int minItemCount;
    private int maxClusterCount;
    private boolean calcTransactions;
    private boolean calcJuniors;
    private boolean calcAllJuniors;
    private boolean useDiffSets;

    private volatile boolean interrupted = false;

    public Expedite(PairExtraSet<T, I> pairs) {
        this.pairs = pairs;
    }

    public static <XT, XI> Expedite<XT, XI> newExpedite(PairExtraSet<XT, XI> pairs) {
        return new Expedite<>(pairs);
    }

    /**
     * Thread.interrupted() clears the thread's flag, so the first true result is latched in the
     * field. Later checks in the same run still see it.
     */
    public boolean isInterrupted() {
        if (!interrupted && Thread.interrupted())
            interrupted = true;
        return interrupted;
    }

    public Set<ExpediteCluster<T, I>> generate() {
        // Uses minimums of 1, no cluster cap, and neither transactions nor juniors.
        return generate(1, 1, 0, false, false, false, false);
    }

    public Set<ExpediteCluster<T, I>> generate(int minTransactionCount, int minItemCount, int maxClusterCount, boolean transactionsCalcEnabled, boolean juniorCalcEnabled, boolean allJuniorsEnabled, boolean diffRepresentEnabled) {
        interrupted = false;
        // Minimums below 1 are raised to 1, and a cap below 1 means no cap at all.
        this.minTransactionCount = minTransactionCount < 1 ? 1 : minTransactionCount;
        this.minItemCount = minItemCount < 1 ? 1 : minItemCount;
        this.maxClusterCount = maxClusterCount < 1 ? Integer.MAX_VALUE : maxClusterCount;
        this.calcTransactions = transactionsCalcEnabled;
        this.calcJuniors = juniorCalcEnabled;
        this.calcAllJuniors = allJuniorsEnabled;
        this.useDiffSets = diffRepresentEnabled;

        List<ExpediteCluster<T, I>> initialClusters = generateInitialClusters();
        // Returns null, not an empty set, when no item group reaches minItemCount.
        if (initialClusters == null || initialClusters.isEmpty())
            return null;

        Set<ExpediteCluster<T, I>> allClusters = new HashSet<ExpediteCluster<T, I>>(initialClusters);

        ExtraSet.Statistics.resetAll();
        Statistics.resetAll();

        Statistics.initialclusterCount = initialClusters.size();

        // generateInitialClusters stops at the cap, so this branch runs with exactly
        // maxClusterCount clusters and expansion could add none.
        if (initialClusters.size() >= this.maxClusterCount) {
            calculateTransactionsAndHierarchy(initialClusters, allClusters);
            return allClusters;
        }

        expandPrefix(initialClusters, allClusters);

        calculateTransactionsAndHierarchy(initialClusters, allClusters);

        return allClusters;
    }

    /**
     * Sorts the level by item count, then intersects each cluster with every later one. New
     * clusters not yet in allClusters form the next level, which is expanded recursively before
     * moving to the next i. For example, {a,b,c}, {a,b,d} and {a,c,d} give the level [{a,b},
     * {a,c}], which in turn gives {a}.
     */
    private void expandPrefix(List<ExpediteCluster<T, I>> prefix, Set<ExpediteCluster<T, I>> allClusters) {
        if (isInterrupted())
            return;

        // The sort reorders the caller's list in place, including the initial cluster list.
        Collections.sort(prefix, ExpediteCluster.ITEM_COUNT_COMPARATOR);

        for (int i = 0; i < prefix.size() - 1; i++) {
            List<ExpediteCluster<T, I>> newPrefix = new ArrayList<>();
            for (int j = i + 1; j < prefix.size(); j++)
                if (!prefix.get(i).items().equals(prefix.get(j).items())) {
                    ExpediteCluster<T, I> newCluster = prefix.get(i).intersection(prefix.get(j), minItemCount);
                    if (newCluster != null) {
                        Statistics.hashMapCheckCount++;
                        if (allClusters.add(newCluster)) {
                            newPrefix.add(newCluster);
                            if (allClusters.size() == maxClusterCount)
                                return;
                        }
                    }
                }
            // A single new cluster has no partner to intersect with.
            if (newPrefix.size() > 1)
                expandPrefix(newPrefix, allClusters);
            if (allClusters.size() == maxClusterCount)
                return;
        }
    }

    private void calculateTransactionsAndHierarchy(List<ExpediteCluster<T, I>> initialClusters, Set<ExpediteCluster<T, I>> allClusters) {
        // With neither option set, no initial-cluster links are made and the transaction-count
        // filter below is skipped.
        if (!calcTransactions && !calcJuniors)
            return;

        if (allClusters == null || allClusters.isEmpty())
            throw new RuntimeException("Empty cluster set");
        if (initialClusters == null || initialClusters.isEmpty())
            throw new RuntimeException("Empty initial cluster set");

        List<ExpediteCluster<T, I>> sorted = new ArrayList<ExpediteCluster<T, I>>(allClusters);
        // Sorted by ascending item count. The breaks on item count below and the descending walks
        // depend on this order.
        Collections.sort(sorted, ExpediteCluster.ITEM_COUNT_COMPARATOR);

        // The universe and the empty set over the same index act as templates that are cloned once
        // per cluster.
        ExtraSet<ExpediteCluster<T, I>> sortedClusters = new IndexedExtraSet<ExpediteCluster<T, I>>(sorted, false).universe();

        ExtraSet<ExpediteCluster<T, I>> emptyJuniors = sortedClusters.empty();
        ExtraSet<ExpediteCluster<T, I>> emptyInitials = new IndexedExtraSet<ExpediteCluster<T, I>>(initialClusters, false);
        for (ExpediteCluster<T, I> initial : initialClusters)
            for (ExpediteCluster<T, I> junior : sorted) {
                // A cluster with as many items as the initial cluster or more cannot be its strict
                // junior. Because the list is ascending, the rest of the list cannot be a junior
                // either.
                if (junior.itemCount() >= initial.itemCount())
                    break;
                if (junior.isJuniorOf(initial)) {
                    ExtraSet<ExpediteCluster<T, I>> initials = junior.getInitialClusters();
                    if (initials == null) {
                        initials = emptyInitials.clone();
                        junior.setInitialClusters(initials);
                    }
                    initials.add(initial);
                    if (calcJuniors) {
                        ExtraSet<ExpediteCluster<T, I>> juniors = initial.juniors();
                        if (juniors == null) {
                            juniors = emptyJuniors.clone();
                            initial.replaceJuniors(juniors);
                        }
                        juniors.add(junior);
                    }
                }
            }

        if (calcJuniors) {
            TaskPool tp = new TaskPool();
            // Each non-initial cluster's juniors are recomputed from its initial clusters, which
            // are not rewritten in this pass.
            for (ExpediteCluster<T, I> r : sorted)
                if (!r.isInitial())
                    tp.execute(new AllJuniorsCalculator(r));
            if (isInterrupted()) {
                tp.killAndShutdown();
                return;
            }
            tp.shutdown();

            if (!calcAllJuniors) {
                tp = new TaskPool();
                // Starts at 0 so that the first cluster always counts as a level change.
                int currItemCount = 0;
                // Works from the largest item count down, waiting whenever the count changes. A
                // task reads the full junior sets of smaller clusters, so those sets must not be
                // replaced by their own direct sets until every larger cluster's task has
                // finished.
                for (ExpediteCluster<T, I> r : sortedClusters.descending()) {
                    if (r.itemCount() != currItemCount) {
                        currItemCount = r.itemCount();
                        if (isInterrupted()) {
                            tp.killAndShutdown();
                            return;
                        }
                        tp.waitForCompletion();
                    }
                    tp.execute(new DirectJuniorsCalculator(r));
                }
                if (isInterrupted()) {
                    tp.killAndShutdown();
                    return;
                }
                tp.shutdown();
            }
        }

        // A removed cluster can only appear in the junior sets of clusters with more items, so the
        // descending walk stops at the first cluster that is not larger. Iterating the separate
        // sorted list keeps the removals from allClusters from disturbing the loop.
        if (minTransactionCount > 1)
            for (ExpediteCluster<T, I> c : sorted)
                if (c.transactionCount() < minTransactionCount) {
                    allClusters.remove(c);
                    if (calcJuniors)
                        for (ExpediteCluster<T, I> c1 : sortedClusters.descending()) {
                            if (c1.itemCount() <= c.itemCount())
                                break;
                            ExtraSet<ExpediteCluster<T, I>> juniors = c1.juniors();
                            if (juniors != null)
                                juniors.remove(c); // drop the removed cluster from c1's juniors
                        }
                }
    }

    private List<ExpediteCluster<T, I>> generateInitialClusters() {
        List<ExpediteCluster<T, I>> initialClusters = new ArrayList<>();

        // Maps each distinct item set to the transactions having exactly that set.
        CollectionMap<ExtraSet<I>, T, IndexedExtraSet<T>> itemGroupingToTransactions = CollectionMap.newCollectionMap(pairs.allTransactions().empty());
        if (calcTransactions) {
            for (T transaction : pairs.involvedTransactions())
                itemGroupingToTransactions.putItem(pairs.itemsOf(transaction), transaction);
        } else {
            // Without transaction tracking, every item set maps to one shared empty set, so the
            // map serves only to collect the distinct item sets.
            IndexedExtraSet<T> emptySet = pairs.allTransactions().empty();
            for (T transaction : pairs.involvedTransactions())
                itemGroupingToTransactions.put(pairs.itemsOf(transaction), emptySet);
        }

        for (Map.Entry<ExtraSet<I>, IndexedExtraSet<T>> e : itemGroupingToTransactions.entrySet()) {
            ExtraSet<I> items = e.getKey();
            ExtraSet<T> transactions = e.getValue();
            if (items.size() < minItemCount)
                continue;
            ExpediteCluster<T, I> r = new ExpediteCluster<>(items, useDiffSets);
            if (calcTransactions)
                r.replaceTransactions(transactions);
            initialClusters.add(r);
            // Stops once the cap is reached, which generate relies on when it skips expansion.
            if (initialClusters.size() == maxClusterCount)
                break;
        }
        return initialClusters;
    }
}
