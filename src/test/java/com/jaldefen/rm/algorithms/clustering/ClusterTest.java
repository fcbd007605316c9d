/*
 * Checks cluster operations on the flat sample: difference, the junior and senior relation, pair
 * enumeration and the shared comparators. Every cluster draws its sets from one shared pair set,
 * so transaction and item sets compare across clusters.
 */
package com.jaldefen.rm.algorithms.clustering;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterTest {

	/**
	 * Built once and shared by every test; its transaction and item universes back all clusters
	 * below.
	 */
	static final PairExtraSet<String, String> PAIRS = Samples.flat();

	static SimpleCluster<String, String> cluster(List<String> transactions, List<String> items) {
		// Converts name lists into sets of the pair set's own universes; each name must appear in
		// Samples.flat.
		return new SimpleCluster<String, String>(PAIRS.allTransactions().convert(transactions), PAIRS.allItems().convert(items));
	}

	@Test
	void difference() {
		SimpleCluster<String, String> ab = cluster(Arrays.asList("u1", "u2", "u3"), Arrays.asList("a", "b"));
		SimpleCluster<String, String> abc = cluster(Arrays.asList("u1", "u2"), Arrays.asList("a", "b", "c"));
		// abc's items cover ab's: ab loses abc's transactions
		assertEquals("[u3]x[a, b]", describe(ab.difference(abc)));
		// ab's transactions cover abc's: abc loses ab's items
		assertEquals("[u1, u2]x[c]", describe(abc.difference(ab)));
		// d shares no transaction and no item with ab.
		SimpleCluster<String, String> d = cluster(Arrays.asList("u4", "u5"), Arrays.asList("d"));
		// With nothing in common the difference leaves d whole and equal to itself.
		assertEquals(d, d.difference(ab));
		// Removing a cluster from itself leaves nothing, reported as null rather than an empty
		// cluster.
		assertNull(ab.difference(ab));
	}

	@Test
	void hierarchyAndPairs() {
		SimpleCluster<String, String> ab = cluster(Arrays.asList("u1", "u2", "u3"), Arrays.asList("a", "b"));
		SimpleCluster<String, String> abc = cluster(Arrays.asList("u1", "u2"), Arrays.asList("a", "b", "c"));
		// ab's items are a subset of abc's and its transactions a superset, which makes ab the
		// junior.
		assertTrue(ab.isJuniorOf(abc));
		assertFalse(abc.isJuniorOf(ab));
		assertTrue(abc.isSeniorOf(ab));
		// A null partner gives false instead of an exception.
		assertFalse(ab.isSeniorOf(null));
		// 3 transactions times 2 items.
		assertEquals(6, ab.pairCount());
		// Pairs run transaction by transaction, with items in order inside each.
		List<Pair<String, String>> pairs = new ArrayList<>(ab.pairs());
		assertEquals(Arrays.asList(new Pair<>("u1", "a"), new Pair<>("u1", "b"), new Pair<>("u2", "a"), new Pair<>("u2", "b"), new Pair<>("u3", "a"),
				new Pair<>("u3", "b")), pairs);
		assertTrue(ab.pairs().contains(new Pair<>("u3", "b")));
		assertFalse(ab.pairs().contains(new Pair<>("u3", "c")));
		// Index 3 is transaction 3 / 2 = 1 (u2) and item 3 % 2 = 1 (b); index 4 gives transaction
		// 2 (u3) and item 0 (a).
		assertEquals(new Pair<>("u2", "b"), ab.pair(3));
		assertEquals(new Pair<>("u3", "a"), ab.pair(4));
	}

	@Test
	void comparators() {
		SimpleCluster<String, String> ab = cluster(Arrays.asList("u1", "u2", "u3"), Arrays.asList("a", "b"));
		SimpleCluster<String, String> c = cluster(Arrays.asList("u1", "u2", "u4"), Arrays.asList("c"));
		SimpleCluster<String, String> d = cluster(Arrays.asList("u4", "u5"), Arrays.asList("d"));
		SimpleCluster<String, String> cd = cluster(Arrays.asList("u4"), Arrays.asList("c", "d"));
		List<Cluster<?, ?>> clusters = new ArrayList<>(Arrays.asList(cd, ab, d, c));
		// Ascending by item count: c and d have 1, ab and cd have 2.
		Collections.sort(clusters, Cluster.ITEM_COMPARATOR);
		assertEquals(Arrays.asList(c, d, ab, cd), clusters);
		Collections.sort(clusters, Cluster.TRANSACTION_COMPARATOR);
		// Ascending by transaction count: cd 1, d 2, then ab and c with 3 each.
		assertEquals(Arrays.asList(cd, d, ab, c), clusters);
		Collections.sort(clusters, Cluster.AREA_COMPARATOR);
		// Ascending by area, transactions times items: d 2x1=2, cd 1x2=2, c 3x1=3, ab 3x2=6.
		assertEquals(Arrays.asList(d, cd, c, ab), clusters);
		SimpleCluster<String, String> none = cluster(Arrays.asList("u4"), Arrays.<String>asList());
		// An empty item list sorts before any nonempty one.
		assertEquals(-1, Cluster.LEXICOGRAPHIC_ITEM_COMPARATOR.compare(none, d));
		// [c, d] sorts after [c], which is its prefix.
		assertEquals(1, Cluster.LEXICOGRAPHIC_ITEM_COMPARATOR.compare(cd, c));
	}
}
