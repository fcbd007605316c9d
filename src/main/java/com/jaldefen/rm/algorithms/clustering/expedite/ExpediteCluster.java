/*
 * Represents one cluster as an item set plus the record of how it was derived. Initial clusters
 * store their full item set and their own transactions. Clusters made by intersection keep a link
 * to the prefix cluster they came from. In diff mode they store only the items removed relative to
 * that prefix, and the full set is rebuilt on demand by walking the prefix chain. A derived
 * cluster's transactions come from the initial clusters that Expedite records on it. Equality and
 * hashing go by the full item set, so a HashSet keeps one cluster per set.
 */
package com.jaldefen.rm.algorithms.clustering.expedite;

import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.clustering.Cluster;

import java.util.Formatter;
import java.util.Locale;

public class ExpediteCluster<T, I> extends Cluster<T, I> {

    // Constants and other static data

    public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private ExpediteCluster<T, I> prefix; // non-initial: the cluster this one was intersected from
    private ExtraSet<T> transactions; // initial: supporting transactions
    private ExtraSet<I> items; // if diffSets: non-initial: deleted items based on prefixCluster;
    // else: all items
    private int itemCount; // if diffSets: initial: this is the number of items -- calculated for
    // non-initial clusters
    // else: all items
    private ExtraSet<ExpediteCluster<T, I>> juniors; // (non-)initial: all the clusters divided from this cluster
    private ExtraSet<ExpediteCluster<T, I>> initialClusters; // non-initial: initial clusters this cluster divided from

    private boolean isDiffEnabled;

    // Constructors

    public ExpediteCluster(ExtraSet<I> items, boolean isDiffRepresentEnabled) {
        // An empty set is allowed in diff mode, where it means the intersection removed no items
        // from the prefix.
        if (items == null || (items.isEmpty() && !isDiffRepresentEnabled))
            throw new NullPointerException("Empty item set");

        isDiffEnabled = isDiffRepresentEnabled;

        this.items = items;
        this.itemCount = items.size();
        this.prefix = null;
        this.transactions = null;
        this.juniors = null;
        this.initialClusters = null;
    }

    @Override
    protected ExpediteCluster<T, I> shallowCopy(ExtraSet<T> newTransactions, ExtraSet<I> newItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExpediteCluster<T, I> difference(Cluster<T, I> r) {
        throw new UnsupportedOperationException();
    }

    // Instance methods

    ExpediteCluster<T, I> intersection(ExpediteCluster<T, I> c, int minItemCount) {
        if (c == null)
            throw new NullPointerException("Cannot intersect a null cluster");

        ExtraSet<I> newClusterItems = null;
        int newClusterItemCount = 0;
        if (isDiffEnabled) {
            // In diff mode, two non-initial clusters reaching this method were intersected from
            // the same cluster, so the new diff is c's diff minus this cluster's diff. For
            // example, with parent {a,b,c,d}, this cluster's diff {d} and c's diff {c}, the new
            // diff is {c} and the count is 3 - 1 = 2, giving {a,b}.
            newClusterItems = isInitial() ? items.difference(c.items) : c.items.difference(items);
            newClusterItemCount = itemCount - newClusterItems.size();
        } else {
            newClusterItems = items.intersection(c.items);
            newClusterItemCount = newClusterItems.size();
        }
        if (newClusterItemCount < minItemCount)
            return null;
        ExpediteCluster<T, I> newCluster = new ExpediteCluster<T, I>(newClusterItems, isDiffEnabled);
        // The stored diff is relative to this cluster, so it becomes the prefix.
        newCluster.prefix = this;
        if (isDiffEnabled) // we have calculated itemCount, no need to calculate it dynamically as
                           // "items()"
            newCluster.itemCount = newClusterItemCount;
        return newCluster;
    }

    void setInitialClusters(ExtraSet<ExpediteCluster<T, I>> initialClusters) {
        this.initialClusters = initialClusters;
    }

    ExtraSet<ExpediteCluster<T, I>> getInitialClusters() {
        return initialClusters;
    }

    // Public methods

    @Override
    public ExtraSet<I> items() {
        // Each non-initial level removes its diff from whatever its prefix returns, and the
        // recursion ends at the initial cluster's clone. The cost therefore grows with the depth
        // of the prefix chain.
        if (!isDiffEnabled)
            return items;
        if (isInitial())
            return items.clone();
        ExtraSet<I> ps = prefix.items();
        if (items != null && !items.isEmpty())
            ps.removeAll(items);
        return ps;
    }

    @Override
    public int itemCount() {
        return itemCount;
    }

    boolean isInitial() {
        return prefix == null;
    }

    @Override
    public ExtraSet<T> transactions() {
        // Initial clusters have no recorded initial clusters and answer with their own
        // transactions. A derived cluster unions the transactions of every initial cluster
        // containing it.
        if (initialClusters == null) { // not calculated; first or next is initial cluster
            if (transactions == null)
                throw new NullPointerException(); // impossible state
            return transactions;
        } else { // calculated; non-initial cluster
            ExtraSet<T> allTransactions = null;
            for (ExpediteCluster<T, I> c : initialClusters)
                allTransactions = c.transactions.union(allTransactions);
            if (transactions != null)
                allTransactions = transactions.union(allTransactions);
            return allTransactions;
        }
    }

    @Override
    public int transactionCount() {
        if (initialClusters == null) { // not calculated; first or next is initial cluster
            if (transactions == null)
                throw new NullPointerException(); // impossible state
            return transactions.size();
        } else { // calculated; non-initial cluster
            // Initial clusters group transactions by exact item set, so their transaction sets are
            // disjoint and the sum equals the size of the union. For example, initial clusters
            // with 3 and 2 transactions give 5.
            int allTransactionCount = 0;
            for (ExpediteCluster<T, I> c : initialClusters)
                allTransactionCount += c.transactions.size();
            if (transactions != null)
                allTransactionCount += transactions.size();
            return allTransactionCount;
        }
    }

    void replaceTransactions(ExtraSet<T> ts) {
        // Only initial clusters own transactions, and derived ones compute theirs.
        if (!isInitial())
            throw new RuntimeException("Transactions can only be set to initial clusters");
        this.transactions = ts;
    }

    @Override
    public int hashCode() { // Cached
        // The hash is cached, with 0 meaning not yet computed. It must be first computed after
        // intersection has set prefix, because in diff mode items() depends on it.
        if (hashCode == 0)
            hashCode = items().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object o) { // to be used in java.util.HashSet
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ExpediteCluster<?, ?> r = (ExpediteCluster<?, ?>) o;
        // The item count is compared first, as a cheap test before both full item sets are
        // rebuilt.
        return itemCount == r.itemCount && items().equals(r.items());
    }

    public String debugInfo() {
        StringBuilder s = new StringBuilder();
        Formatter f = new Formatter(s, Locale.ENGLISH);
        s.append(this.toString());
        s.append("\n\titems.. ");
        // Prints both the full item set and the stored set, which in diff mode is only the diff.
        f.format("%d %s (diff: %d %s)", itemCount(), items().toString(), items.size(), items.toString());
        s.append("\n\ttransactions........ ");
        ExtraSet<T> allTransactions = transactions();
        if (allTransactions == null || allTransactions.isEmpty())
            s.append("empty");
        else
            f.format("%d %s", allTransactions.size(), allTransactions.toString());
        s.append("\n\tjuniors...... ");
        if (juniors == null || juniors.isEmpty())
            s.append("empty");
        else
            f.format("%d %s", juniors.size(), juniors);
        s.append("\n\tinit clusters... ");
        if (initialClusters == null || initialClusters.isEmpty())
            s.append("empty");
        else
            f.format("%d %s", initialClusters.size(), initialClusters);
        s.append("\n\tprefix... ");
        s.append(prefix);
        s.append("\n\titemCount.... ");
        s.append(itemCount);
        return s.toString();
    }

    public ExtraSet<ExpediteCluster<T, I>> juniors() {
        return juniors;
    }

    void replaceJuniors(ExtraSet<ExpediteCluster<T, I>> js) {
        juniors = js;
    }
}
