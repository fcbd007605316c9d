package com.jaldefen.rm.algorithms.premining;

import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Cluster;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.dataset.PairSets;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Models a pseudo-cluster of some pairs within the relation data set: the transactions and items involved by a set of
 * generating transactions and items. The implementation relies upon a pair data set.<br>
 * Frequency of this pseudo-cluster is defined as the ratio between the number of generating pairs and the
 * cardinality of the relation data set.
 */

public class PseudoCluster<T, I> extends SimpleCluster<T, I> {

  public static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Corp.\n5725-T18\n(C)Copyright Acme Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

  /**
   * Enable ordering amongst this class instances.
   */
  public static final Comparator<PseudoCluster<?, ?>> FREQUENCY_COMPARATOR = new Comparator<PseudoCluster<?, ?>>() {

    // Orders by ascending frequency, and falls back to area on ties so equal-frequency clusters
    // still get an order.
    public int compare(PseudoCluster<?, ?> c1, PseudoCluster<?, ?> c2) {
      int res = Double.compare(c1.frequency, c2.frequency);
      if (res == 0)
        res = Cluster.AREA_COMPARATOR.compare(c1, c2);
      return res;
    }
  };


  private final PairExtraSet<T, I> pairs;

  private final IndexedExtraSet<T> generatingTransactions;

  private final IndexedExtraSet<I> generatingItems;

  private final double frequency;


  /**
   * Pseudo-cluster generated by the single pair p: all transactions holding p.item by all items of
   * p.transaction. Its frequency is 1 / |ps|, so 90 pairs give about 0.011.
   */
  public PseudoCluster(PairExtraSet<T, I> ps, Pair<T, I> p) {
    super(ps.transactionsOf(p.item), ps.itemsOf(p.transaction));
    pairs = ps;
    generatingTransactions = ps.allTransactions().convert(new Object[] {p.transaction});
    generatingItems = ps.allItems().convert(new Object[] {p.item});
    frequency = 1.0 / ps.size();
  }


  @SuppressWarnings("unchecked")
  public IndexedExtraSet<T> transactions() {
    // The cast relies on both constructors passing IndexedExtraSet instances to super.
    return (IndexedExtraSet<T>) super.transactions();
  }


  @SuppressWarnings("unchecked")
  public IndexedExtraSet<I> items() {
    return (IndexedExtraSet<I>) super.items();
  }


  public static <XT, XI> PseudoCluster<XT, XI> newPseudoCluster(PairExtraSet<XT, XI> ps, Pair<XT, XI> p) {
    return new PseudoCluster<XT, XI>(ps, p);
  }


  private PseudoCluster(PairExtraSet<T, I> ps, IndexedExtraSet<T> generatingTransactions,
      IndexedExtraSet<I> generatingItems, IndexedExtraSet<T> involvedTransactions, IndexedExtraSet<I> involvedItems) {
    super(involvedTransactions, involvedItems);
    pairs = ps;
    this.generatingTransactions = generatingTransactions;
    this.generatingItems = generatingItems;
    // Frequency is generating transactions times generating items over the data set size. 2 by 3
    // generators in 90 pairs give 6 / 90, about 0.067.
    frequency = (double) generatingTransactions.size() * generatingItems.size() / pairs.size();
  }


  public SimpleCluster<T, I> generators() {
    return new SimpleCluster<T, I>(generatingTransactions, generatingItems);
  }


  /**
   * Returns the frequency of this cluster, that is the number of generating pairs divided by the size of the data set.
   * 
   * @return the frequency of this pseudo-cluster.
   */
  public double frequency() {
    return frequency;
  }


  public PairExtraSet<T, I> actualPairs() {
    // Pairs of the data set restricted to the involved transactions and items.
    return pairs.subSet(transactions(), items());
  }


  public int actualPairCount() {
    return actualPairs().size();
  }


  public String toString() {
    ExtraSet<T> transactions = transactions();
    ExtraSet<I> items = items();
    return String.format("(Trans=%s, Items=%s, Generators=%s)", transactions == null ? "*" : transactions,
        items == null ? "*" : items, generators().toString());
  }


  protected PseudoCluster<T, I> shallowCopy(ExtraSet<T> newTransactions, ExtraSet<I> newItems) {
    throw new UnsupportedOperationException();
  }


  /**
   * Will cause an {@link UnsupportedOperationException}.
   */
  public PseudoCluster<T, I> difference(Cluster<T, I> c) {
    throw new UnsupportedOperationException();
  }


  /**
   * Automatically computes the pseudo-clusters contained in a certain relation data set. Since this method runs a GROUP
   * BY-like clause, it does not necessarily list clusters according to any particular ordering.
   * 
   * @param pairs a <tt>PairExtraSet</tt> containing the data set whose pseudo-clusters are to be computed.
   */
  public static <XT, XI> Set<PseudoCluster<XT, XI>> pseudoClustersOf(final PairExtraSet<XT, XI> pairs) {
    // The returned set is a view over the compacted pairs: each iteration builds new PseudoCluster
    // objects, and nothing is cached.
    final PairExtraSet<PairSets.Group<XT, XI>, PairSets.Group<XI, XT>> compact = PairSets.compact(pairs, true);
    return new AbstractSet<PseudoCluster<XT, XI>>() {

      public Iterator<PseudoCluster<XT, XI>> iterator() {
        return new Iterator<PseudoCluster<XT, XI>>() {

          Iterator<Pair<PairSets.Group<XT, XI>, PairSets.Group<XI, XT>>> itr = compact.iterator();


          public boolean hasNext() {
            return itr.hasNext();
          }


          public PseudoCluster<XT, XI> next() {
            Pair<PairSets.Group<XT, XI>, PairSets.Group<XI, XT>> p = itr.next();
            // An item group's related transactions become the involved transactions, and a
            // transaction group's related items become the involved items.
            return new PseudoCluster<XT, XI>(pairs, p.transaction.group, p.item.group, p.item.related,
                p.transaction.related);
          }


          // The view is read-only.
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }


      public int size() {
        return compact.size();
      }
    };
  }
}
