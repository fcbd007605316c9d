package com.jaldefen.rm.algorithms.premining;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.utilities.mersenne.MersenneTwisterFast;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * This class computes some statistics about a data set of <tt>Pair</tt>s: the Jaccard similarity between
 * transactions and between items, the minability and the entropy of the data set, together with functions that
 * combine such indices computed on parts of a data set.
 * <p>
 * The <i>transactionwise Jaccard similarity</i> is the average Jaccard similarity between the item sets of all the
 * pairs of distinct involved transactions. The <i>itemwise Jaccard similarity</i> is defined in the same way, using
 * the transaction sets of the involved items.
 * <p>
 * The <i>minability</i> is the fraction of pairs of neighbouring tuples that induce a cross-product, that is that
 * share the transaction or the item, or whose crossed tuples both belong to the data set. It can be computed exactly
 * over all the pseudo-clusters of the data set, weighting each one by its generating pairs, or estimated by random
 * sampling.
 */
public class Indices<T, I> {

  public static final String COPYRIGHT =
      "Licensed Materials - Property of Acme Corp.\n5725-T18\n(C)Copyright Acme Corp. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

  private final PairExtraSet<T, I> pairs;

  public Indices(PairExtraSet<T, I> pairs) {
    this.pairs = pairs;
  }


  public static <XT, XI> Indices<XT, XI> newIndices(PairExtraSet<XT, XI> pairs) {
    return new Indices<XT, XI>(pairs);
  }


  /**
   * Predefined value for randomized approximation of indices.
   */
  private static final int SAMPLES = 5000;


  /**
   * Given an error bound <code>epsilon</code> and a probability <code>p</code>, computes the number <code>k</code> of
   * samples for a randomized computation as <code>ceil(-ln((1 - p) / 2) / (2 epsilon<sup>2</sup>))</code>.
   * 
   * @param epsilon the allowed error.
   * @param p the required probability of success.
   * @return the number of samples.
   */
  public static int requiredSamples(double epsilon, double p) {
    // With epsilon 0.02 and p 0.96 the bound is ln(0.02) / -0.0008, about 4890.03, so 4891
    // samples. If p is 1 or epsilon is 0, the double is positive infinity, and the int cast turns
    // it into Integer.MAX_VALUE.
    return (int) Math.ceil(-1 / (2 * epsilon * epsilon) * Math.log((1 - p) / 2));
  }


  /**
   * Transactions are compared through their item sets.
   */
  private final DimensionToAnalyze<T> TRANSACTIONS_TO_ANALYZE = new DimensionToAnalyze<T>() {
    public IndexedExtraSet<T> involved() {
      return pairs.involvedTransactions();
    };


    public double jaccardSimilarity(T x1, T x2) {
      return pairs.itemsOf(x1).jaccardSimilarity(pairs.itemsOf(x2));
    }
  };

  /**
   * Items are compared through their transaction sets.
   */
  private final DimensionToAnalyze<I> ITEMS_TO_ANALYZE = new DimensionToAnalyze<I>() {
    public IndexedExtraSet<I> involved() {
      return pairs.involvedItems();
    };


    public double jaccardSimilarity(I x1, I x2) {
      return pairs.transactionsOf(x1).jaccardSimilarity(pairs.transactionsOf(x2));
    }
  };


  /**
   * Tells whether to use {@link #exactSimilarity(DimensionToAnalyze)} or
   * {@link #randomizedSimilarity(DimensionToAnalyze, int)} to compute the similarity. The difference lies in deciding
   * to compute the exact value of the similarity (useful when the data set size is small) or estimate it by a
   * randomized procedure.
   */
  private <X> double similarity(DimensionToAnalyze<X> d) {
    int i = d.involved().size();
    // The long cast keeps i * (i - 1) from overflowing int past about 46341 elements. Up to 100
    // elements (4950 pairs) the exact value is computed; from 101 elements (5050 pairs) it is
    // sampled.
    if ((long) i * (i - 1) / 2 > SAMPLES) {
      return randomizedSimilarity(d, SAMPLES);
    } else {
      return exactSimilarity(d);
    }
  }


  /**
   * Averages the Jaccard similarity over every unordered pair of distinct elements. No elements
   * gives 0 and a single element gives 1, so the divisor below is never zero.
   */
  private <X> double exactSimilarity(DimensionToAnalyze<X> d) {
    Set<X> elements = d.involved();
    long elementCount = elements.size();
    if (elementCount == 0) {
      return 0;
    } else if (elementCount == 1) {
      return 1;
    } else {
      double sim = 0;
      int i = 0;
      for (X e1 : elements) {
        int j = 0;
        for (X e2 : elements) {
          // Stopping at the outer position visits each unordered pair once and skips self-pairs.
          // This relies on both loops iterating the set in the same order.
          if (j >= i)
            break;
          sim += d.jaccardSimilarity(e1, e2);
          j++;
        }

        i++;
      }
      // elementCount is a long, so n * (n - 1) / 2 cannot overflow; 35 elements give 595 pairs.
      sim /= elementCount * (elementCount - 1) / 2;
      return sim;
    }
  }


  /**
   * Estimates the mean from ordered pairs of distinct elements drawn with replacement. A samples
   * value of 0 gives 0 / 0, that is NaN.
   */
  private <X> double randomizedSimilarity(DimensionToAnalyze<X> d, int samples) {
    IndexedExtraSet<X> elements = d.involved();
    int elementsCount = elements.size();
    if (elementsCount == 0) {
      return 0;
    } else if (elementsCount == 1) {
      return 1;
    } else {
      // The fixed seed makes repeated calls on the same data return the same estimate.
      MersenneTwisterFast rnd = new MersenneTwisterFast(31L);
      double sim = 0;
      for (int i = 0; i < samples; i++) {
        int u1 = rnd.nextInt(elementsCount);
        int u2;
        // At least two elements exist here, so a distinct second index is eventually drawn.
        do {
          u2 = rnd.nextInt(elementsCount);
        } while (u1 == u2);
        sim += d.jaccardSimilarity(elements.get(u1), elements.get(u2));
      }
      sim /= samples;
      return sim;
    }
  }


  /**
   * Computes the Jaccard-similarity between transactions in the context of this data set. The implementation tries to
   * make a trade-off between efficiency and accuracy. Accordingly, if the number of pairs of transactions does not
   * exceed <code>SAMPLES</code> then the exact similarity is computed. Otherwise we compute a randomized
   * approximation of such value, taking just <code>SAMPLES</code> pairs of transactions.
   * 
   * @return the similarity between transactions in the context of this data set.
   */
  public double transactionSimilarity() {
    return similarity(TRANSACTIONS_TO_ANALYZE);
  }


  /**
   * Computes the Jaccard-similarity between transactions in the context of this data set. The implementation computes
   * the exact similarity. Be aware that this is an expensive operation.
   * 
   * @return the exact transaction similarity.
   */
  public double exactTransactionSimilarity() {
    return exactSimilarity(TRANSACTIONS_TO_ANALYZE);
  }


  /**
   * Computes the Jaccard-similarity between transactions in the context of this data set. The implementation
   * approximates such value and takes <code>samples</code> random combinations of transactions.
   * 
   * @param samples the number of combinations to use for Jaccard's similarity estimation.
   * @return the approximation of the similarity between transactions in the context of this data set.
   */
  public double randomizedTransactionSimilarity(int samples) {
    return randomizedSimilarity(TRANSACTIONS_TO_ANALYZE, samples);
  }


  /**
   * Computes the Jaccard-similarity between items in the context of this data set. The implementation tries to make a
   * trade-off between efficiency and accuracy. Accordingly, if the number of pairs of items does not exceed
   * <code>SAMPLES</code> then the exact similarity is computed. Otherwise an approximation of such value is computed,
   * using <code>SAMPLES</code> pairs of items.
   * 
   * @return the similarity between items in the context of this data set.
   */
  public double itemSimilarity() {
    return similarity(ITEMS_TO_ANALYZE);
  }


  /**
   * Computes the Jaccard-similarity between items in the context of this data set. The implementation computes exact
   * similarity. Be aware that this is an expensive operation.
   * 
   * @return the exact similarity between items in the context of this data set.
   */
  public double exactItemSimilarity() {
    return exactSimilarity(ITEMS_TO_ANALYZE);
  }


  /**
   * Computes the Jaccard-similarity between items in the context of this data set. The implementation approximates such
   * value and takes <code>samples</code> random combinations of items.
   * 
   * @param samples the number of combinations for Jaccard's similarity estimation.
   * @return the approximation of the similarity between items in the context of this data set.
   */
  public double randomizedItemSimilarity(int samples) {
    return randomizedSimilarity(ITEMS_TO_ANALYZE, samples);
  }


  /**
   * Computes this data set's minability, an approximation of how much the data set is self-similar, estimated with
   * <code>SAMPLES</code> samples.
   * 
   * @return this data set's minability.
   */
  public double minability() {
    return randomizedMinability(SAMPLES);
  }


  /**
   * Minability of the pseudo-cluster generated by the single pair p.
   */
  public double minability(Pair<T, I> p) {
    return minability(PseudoCluster.newPseudoCluster(pairs, p));
  }


  /**
   * Computes the minability of a <tt>PseudoCluster</tt>. Be aware that its actual pairs must be a subset of the
   * relation data set.
   * 
   * @param pc a PseudoCluster.
   * @return the minability of the PseudoCluster <tt>pc</tt> in the context of this relation.
   */
  public double minability(PseudoCluster<T, I> pc) {
    // Minability is the fraction of unordered pairs of neighbours that induce a cross-product. The
    // neighbours are the actual pairs of pc without its first generating pair.
    IndexedExtraSet<Pair<T, I>> neighbourhood = new IndexedExtraSet<Pair<T, I>>(pc.actualPairs(), true).universe();
    // the generating pair is excluded from the neighbourhood to analyze
    neighbourhood.remove(pc.generators().pairs().iterator().next());
    // With fewer than two neighbours there is nothing to compare, so the pseudo-cluster counts as
    // fully minable. This also keeps total above zero.
    if (neighbourhood.size() < 2)
      return 1;
    int cnt = 0, total = 0;
    int i = 0;
    for (Pair<T, I> p1 : neighbourhood) {
      int j = 0;
      for (Pair<T, I> p2 : neighbourhood) {
        if (j >= i)
          break;
        total++;
        // Two neighbours count when they share the transaction or the item, or when both crossed
        // pairs lie in the neighbourhood itself, not merely in the data set.
        if (
        /* triangle */p1.transaction.equals(p2.transaction)
            || p1.item.equals(p2.item)
            || (neighbourhood.absoluteIndexOf(new Pair<T, I>(p1.transaction, p2.item)) != null && neighbourhood
                .absoluteIndexOf(new Pair<T, I>(p2.transaction, p1.item)) != null))
          cnt++;
        j++;
      }
      i++;
    }

    return (double) cnt / total;
  }


  /**
   * Computes the exact minability of the data set, weighting the minability of each pseudo-cluster by its generating
   * pairs. <b>Be aware that this method could be slow! Use with caution!</b>
   * 
   * @return the exact minability.
   */
  public double exactMinability() {
    // An empty data set gives 0. With a single transaction or item every two pairs share it, so
    // the result is 1.
    if (pairs.isEmpty())
      return 0;
    if (oneTransactionOrItem())
      return 1;
    double minability = 0.0;
    for (PseudoCluster<T, I> pc : PseudoCluster.pseudoClustersOf(pairs)) {
      // Each pseudo-cluster is weighted by its number of generating pairs, and the sum is divided
      // by the data set size.
      minability += pc.generators().pairs().size() * minability(pc);
    }
    minability /= pairs.size();
    return minability;
  }


  /**
   * Computes an approximation of the data set's minability, taking <code>samples</code> random pairs from the data
   * set.
   * 
   * @param samples the number of pairs to use for estimation.
   * @return an approximation of this data set minability.
   */
  public double randomizedMinability(int samples) {
    // Empty and single transaction or item cases return the same values as exactMinability. A
    // samples value of 0 gives NaN.
    if (pairs.isEmpty())
      return 0;
    if (oneTransactionOrItem())
      return 1;
    // look-up tables from transactions to their items and from items to their transactions
    CollectionMap<T, I, IndexedExtraSet<I>> itemsOf =
        new CollectionMap<T, I, IndexedExtraSet<I>>(new IndexedExtraSet<I>(pairs.allItems(), true));
    CollectionMap<I, T, IndexedExtraSet<T>> transactionsOf =
        new CollectionMap<I, T, IndexedExtraSet<T>>(new IndexedExtraSet<T>(pairs.allTransactions(), true));
    for (Pair<T, I> p : pairs) {
      transactionsOf.putItem(p.item, p.transaction);
      itemsOf.putItem(p.transaction, p.item);
    }

    // The fixed seed makes repeated calls on the same data return the same estimate.
    MersenneTwisterFast rnd = new MersenneTwisterFast(31L);
    int cnt, total;

    for (cnt = total = 0; total < samples; total++) {
      // Each sample takes a random pair p1. The candidates are every pair whose transaction holds
      // p1's item and whose item belongs to p1's transaction.
      Pair<T, I> p1 = pairs.get(rnd.nextInt(pairs.size()));
      PairExtraSet<T, I> neighbors = pairs.empty();
      long itemCount = pairs.allItems().size();
      int[] involvedItems = itemsOf.get(p1.transaction).indices().toArray();
      for (int tx : transactionsOf.get(p1.item).indices().toArray()) {
        for (int ix : involvedItems) {
          // A candidate is addressed by pair index itemCount * tx + ix, so 6 items, transaction
          // index 2 and item index 3 give 15. itemCount is a long, so the product does not
          // overflow int.
          neighbors.indices().add(itemCount * tx + ix);
        }
      }

      // keep only the candidate neighbours that actually belong to the data set
      neighbors.retainAll(pairs);
      // p1 itself is among the candidates. More than two neighbours therefore means two distinct
      // others exist, and the draw loops below terminate.
      int neighborsSize = neighbors.size();
      /*
       * with at most two neighbours the sample always counts as a triangle
       */
      if (neighbors.size() <= 2) {
        cnt++;
      } else {
        Pair<T, I> p2, p3;
        do {
          p2 = neighbors.get(rnd.nextInt(neighborsSize));
        } while (p2.equals(p1));
        do {
          p3 = neighbors.get(rnd.nextInt(neighborsSize));
        } while (p3.equals(p1) || p3.equals(p2));

        // Here crossed pairs are checked against the whole data set, unlike
        // minability(PseudoCluster), which looks only inside the neighbourhood.
        if (induceBiclique(p2, p3)) {
          cnt++;
        }
      }
    }

    return (double) cnt / total;
  }


  /**
   * Same cross-product rule as minability(PseudoCluster), but crossed pairs are looked up in the
   * whole data set.
   */
  private boolean induceBiclique(Pair<T, I> p1, Pair<T, I> p2) {
    return /* triangle */p1.transaction.equals(p2.transaction) || p1.item.equals(p2.item)
        || (pairs.contains(p1.transaction, p2.item) && pairs.contains(p2.transaction, p1.item));
  }


  /**
   * Both callers return early on an empty set before calling this.
   */
  private boolean oneTransactionOrItem() {
    if (pairs.isEmpty())
      throw new IllegalArgumentException("empty pair set");
    return pairs.involvedTransactions().size() <= 1 || pairs.involvedItems().size() <= 1;
  }


  /**
   * Combines similarities keeping into account the elements involved in each similarity.
   * 
   * @param similarities a sequence of similarities.
   * @param elements the cardinality of the elements involved in each similarity.
   * @return the conditional similarity of the given similarities and associated cardinalities.
   */
  public static double conditionalSimilarity(Collection<Double> similarities, Collection<Integer> elements) {
    // Each similarity is weighted by its number of element pairs, e(e - 1) / 2; an e of 0 or 1
    // weighs e itself. Similarity 0.5 over 4 elements (6 pairs) and 1.0 over 1 element give (3 +
    // 1) / 7, about 0.571. All weights zero give NaN.
    if (similarities.size() != elements.size()) {
      throw new IllegalArgumentException("inconsistent collection lengths");
    }
    double res = 0;
    long elementPairsTot = 0;
    Iterator<Double> similarityIterator = similarities.iterator();
    Iterator<Integer> elementIterator = elements.iterator();
    while (similarityIterator.hasNext()) {
      // The pair count fits an int for e up to 65536. The lengths are checked above, so this
      // iterator cannot run out first.
      int e = elementIterator.next(), elementPairs =
          (e > 1) ? (int) ((long) e * (e - 1) / 2) : e;
      elementPairsTot += elementPairs;
      res += similarityIterator.next() * elementPairs;
    }
    res /= elementPairsTot;
    return res;

  }


  /**
   * Conditional similarity for more-efficient execution.
   * 
   * @see Indices#conditionalSimilarity(Collection, Collection)
   */
  public static double conditionalSimilarity(double[] similarities, int[] elements) {
    // Same weighting as the Collection version.
    if (similarities.length != elements.length) {
      throw new IllegalArgumentException("inconsistent array lengths");
    }
    double res = 0;
    long elementPairsTot = 0;
    for (int i = 0; i < similarities.length; i++) {
      int elementPairs = (elements[i] > 1) ? (int) ((long) elements[i] * (elements[i] - 1) / 2) : elements[i];
      elementPairsTot += elementPairs;
      res += similarities[i] * elementPairs;
    }
    res /= elementPairsTot;
    return res;
  }


  /**
   * Computes a mean value of minabilities of pseudo-clusters.
   * 
   * @param minabilities pseudo-clusters minabilities.
   * @param pairs pseudo-clusters pair counts.
   * @return a mean value of minabilities of pseudo-clusters, keeping into account the pseudo-clusters pairs
   *         cardinality.
   * @see Indices#conditionalMinability(double[], int[])
   */
  public static double conditionalMinability(Collection<Double> minabilities, Collection<Integer> pairs) {
    // Each minability is weighted by its pair count: 0.5 over 10 pairs and 1.0 over 30 give 35 /
    // 40 = 0.875. Zero total pairs give NaN.
    if (minabilities.size() != pairs.size()) {
      throw new IllegalArgumentException("inconsistent collection lengths");
    }
    double res = 0;
    int pairsTot = 0;
    Iterator<Double> minabilityIterator = minabilities.iterator();
    Iterator<Integer> pairIterator = pairs.iterator();
    while (minabilityIterator.hasNext()) {
      int pairCount = pairIterator.next();
      pairsTot += pairCount;
      res += minabilityIterator.next() * pairCount;
    }
    res /= pairsTot;
    return res;

  }


  /**
   * Computes a mean value of minabilities of pseudo-clusters given as arrays.
   * 
   * @param minabilities pseudo-clusters minabilities.
   * @param pairs pseudo-clusters pair counts.
   * @return a mean value of minabilities of pseudo-clusters, keeping into account the pseudo-clusters pairs
   *         cardinality.
   * @see Indices#conditionalMinability(Collection, Collection)
   */
  public static double conditionalMinability(double[] minabilities, int[] pairs) {
    // Same weighting as the Collection version.
    if (minabilities.length != pairs.length) {
      throw new IllegalArgumentException("inconsistent array lengths");
    }
    double res = 0;
    int pairsTot = 0;
    for (int i = 0; i < minabilities.length; i++) {
      pairsTot += pairs[i];
      res += minabilities[i] * pairs[i];
    }
    res /= pairsTot;
    return res;
  }


  /**
   * Multiplying a natural log by 1 / ln 2 gives log base 2, so lb(8) = 3.
   */
  private static final double inverseOfLb2 = 1 / Math.log(2);


  private static double lb(double x) {
    return Math.log(x) * inverseOfLb2;
  }


  /**
   * Computes the summand of a term of the entropy equation, that is
   * <code> - p(x) * lb p(x)  </code>
   * which turns out to be <code>0</code> for
   * <code>p</code> <code>0</code> and <code> 1 </code>.
   * @param p the probability of a given event.
   * @return <code> - p(x) * lb p(x)  </code>.
   */
  private static double entropySummand(double p) {
    // p of 0 is special-cased because 0 * log(0) is NaN in doubles; p of 1 returns an exact 0. For
    // p = 0.5 the summand is 0.5.
    return (p == 0d || p == 1d) ? 0d : -(p * lb(p));
  }

  /**
   * Computes the entropy of this data set, defined as :
   * <code>
   * <br> <br> &sum;<sub>p &isin; P</sub> -(p(p) &times; lb(p(p)) )
   * </code>
   * <br>
   * where <code> P </code> is the set of pseudo-clusters generated by the <code> pairs </code>.
   * @return the entropy of the dataset.
   */
  public double entropy() {
    // Each pseudo-cluster adds -f lb f of its frequency f, so four pseudo-clusters of frequency
    // 0.25 give 2 bits.
    double entropy = 0;
    for (PseudoCluster<T, I> r : PseudoCluster.pseudoClustersOf(pairs)) {
      entropy += entropySummand(r.frequency());
    }
    return entropy;
  }


  /**
   * Combines entropies of set of pairs keeping into account the pair sets cardinalities.
   * 
   * @param entropies a sequence of entropies.
   * @param pairs the cardinality of the pairs involved in each entropy computation.
   * @return the conditional entropy of the given entropies and associated cardinalities.
   */
  public static double conditionalEntropy(Collection<Double> entropies, Collection<Integer> pairs) {
    // Each entropy is weighted by its pair count. Zero total pairs give NaN.
    if (entropies.size() != pairs.size()) {
      throw new IllegalArgumentException("inconsistent collection lengths");
    }
    double res = 0;
    int pairsTot = 0;
    Iterator<Double> entropyItr = entropies.iterator();
    Iterator<Integer> pairItr = pairs.iterator();
    while (entropyItr.hasNext()) {
      int pairCount = pairItr.next();
      pairsTot += pairCount;
      res += entropyItr.next() * pairCount;
    }
    res /= pairsTot;
    return res;
  }


  /**
   * Computes the entrustability of a data set given its entropy and the conditional entropy obtained by splitting the
   * data set into smaller data sets, as <code>1 - conditionalEntropy / globalEntropy</code>, or <code>1</code> when
   * the global entropy is <code>0</code>.
   * 
   * @param globalEntropy the entropy of the data set.
   * @param conditionalEntropy the conditional entropy of the smaller data sets obtained by splitting the original one.
   * @return the entrustability of the above entities.
   */
  public static double entrustability(double globalEntropy, double conditionalEntropy) {
    // A zero global entropy returns 1 rather than dividing by zero. Global 2 and conditional 0.5
    // give 0.75.
    return (globalEntropy == 0) ? 1 : 1 - conditionalEntropy / globalEntropy;
  }


  /**
   * Computes the entrustability of a data set given its entropy and the entropies obtained by partitioning the data
   * set into smaller data sets.
   * 
   * @param globalEntropy the entropy of the data set.
   * @param entropies the entropy of the smaller data sets obtained by partitioning the original one.
   * @param pairs the number of pairs involved in <code> entropies </code>
   * @return the entrustability of the above entities.
   * @see #entrustability(double, double)
   * @see #conditionalEntropy(Collection, Collection)
   */
  public static double entrustability(double globalEntropy, Collection<Double> entropies, Collection<Integer> pairs) {
    return entrustability(globalEntropy, conditionalEntropy(entropies, pairs));
  }


  /**
   * Internal class for minimizing the modeling of transactions and items analyses.
   */
  private static interface DimensionToAnalyze<X> {
    public IndexedExtraSet<X> involved();


    public double jaccardSimilarity(X x1, X x2);
  }


  public static void main(String[] args) {
    String[][] data = {{"1", "A"}, {"2", "B"}, {"3", "C"}, {"4", "D"}, {"5", "E"}, {"6", "F"}, {"7", "A"}, {"7", "B"},
        {"8", "A"}, {"8", "C"}, {"9", "A"}, {"9", "D"}, {"10", "A"}, {"10", "E"}, {"11", "A"}, {"11", "F"}, {"12", "B"},
        {"12", "E"}, {"13", "B"}, {"13", "F"}, {"14", "C"}, {"14", "E"}, {"15", "C"}, {"15", "F"}, {"16", "D"},
        {"16", "E"}, {"17", "D"}, {"17", "F"}, {"18", "A"}, {"18", "B"}, {"18", "C"}, {"19", "A"}, {"19", "B"},
        {"19", "D"}, {"20", "A"}, {"20", "B"}, {"20", "E"}, {"21", "A"}, {"21", "B"}, {"21", "F"}, {"22", "A"},
        {"22", "C"}, {"22", "E"}, {"23", "A"}, {"23", "C"}, {"23", "F"}, {"24", "A"}, {"24", "D"}, {"24", "E"},
        {"25", "A"}, {"25", "D"}, {"25", "F"}, {"26", "B"}, {"26", "C"}, {"26", "E"}, {"27", "B"}, {"27", "C"},
        {"27", "F"}, {"28", "B"}, {"28", "D"}, {"28", "E"}, {"29", "B"}, {"29", "D"}, {"29", "F"}, {"30", "A"},
        {"30", "B"}, {"30", "C"}, {"30", "E"}, {"31", "A"}, {"31", "B"}, {"31", "C"}, {"31", "F"}, {"32", "A"},
        {"32", "B"}, {"32", "D"}, {"32", "E"}, {"33", "A"}, {"33", "B"}, {"33", "D"}, {"33", "F"}, {"34", "B"},
        {"34", "C"}, {"34", "D"}, {"34", "E"}, {"34", "F"}, {"35", "A"}, {"35", "B"}, {"35", "C"}, {"35", "D"},
        {"35", "E"}, {"35", "F"}};
    Indices<String, String> indx = Indices.newIndices(PairExtraSet.newPairSet(data, true));
    System.out.println("Default transaction similarity: " + indx.transactionSimilarity());
    System.out.println("Default item similarity: " + indx.itemSimilarity());
    System.out.println("Default minability: " + indx.minability() + "\n");

    // The printed "must be" values let a run be checked by eye against known results for this data
    // set.
    System.out.println("Entropy: " + indx.entropy() + " (it must be 6.507794640198703)\n");

    System.out.println("Exact transaction similarity: " + indx.exactTransactionSimilarity()
        + " (it must be 0.2754621848739502)");
    System.out.println("Exact item similarity: " + indx.exactItemSimilarity() + " (it must be 0.2681296974630307)");
    System.out.println("Exact minability: " + indx.exactMinability() + " (it must be 0.6410579078253216)\n");

    System.out.println("Randomized transaction similarity: "
        + indx.randomizedTransactionSimilarity(SAMPLES));
    System.out.println("Randomized item similarity: " + indx.randomizedItemSimilarity(SAMPLES));
    System.out.println("Randomized minability: " + indx.randomizedMinability(SAMPLES));

    double epsilon = .02, p = .96;
    int k = Indices.requiredSamples(epsilon, p);
    System.out.format(Locale.ENGLISH, "\nParameters... epsilon=%f, p=%f --> k=%d\n", epsilon, p, k);
  }

}
