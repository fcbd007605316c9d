package com.jaldefen.rm.algorithms.clustering;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.crossideas.set.extras.PairExtraSet;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PairClusteringTest {

	@Test
	void mergedClustersTakeTheUnionOfItemsAndTheIntersectionOfTransactions() {
		PairClustering<String, String> pc = PairClustering.newPairClustering(Samples.flat());
		// initial: items with the same transactions; a and d share none, so ab + d gives no cluster
		assertEquals(Set.of("[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4, u5]x[d]", "[u1, u2]x[a, b, c]", "[u4]x[c, d]"), describe(pc.generate()));
		// With the last flag true, transactions are also united, so ab and d merge even though
		// they share no transaction.
		assertEquals(Set.of("[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4, u5]x[d]", "[u1, u2, u3, u4]x[a, b, c]", "[u1, u2, u4, u5]x[c, d]",
				"[u1, u2, u3, u4, u5]x[a, b, d]"), describe(pc.generate(0, 0, 0, 0, true)));
	}

	@Test
	void similarityCountsAndMaximum() {
		PairClustering<String, String> pc = PairClustering.newPairClustering(Samples.flat());
		// only ab and c are similar enough: 2 common transactions of 4
		assertEquals(Set.of("[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4, u5]x[d]", "[u1, u2]x[a, b, c]"), describe(pc.generate(0.5, 0, 0, 0, false)));
		// The second and third arguments set the minimum transaction and item counts: c and d hold
		// one item, and cd holds one transaction.
		assertEquals(Set.of("[u1, u2, u3]x[a, b]", "[u1, u2]x[a, b, c]"), describe(pc.generate(0, 2, 2, 0, false)));
		// The fourth argument caps the number of clusters returned.
		assertEquals(4, pc.generate(0, 0, 0, 4, false).size());
		assertEquals(2, pc.generate(0, 0, 0, 2, false).size());
		// x, held by u5 alone, has too few transactions, so it does not count towards the limit
		PairClustering<String, String> xy = PairClustering
				.newPairClustering(PairExtraSet.newPairSet(new String[][] { { "u5", "x" }, { "u1", "y" }, { "u2", "y" }, { "u3", "y" } }, true));
		assertEquals(Set.of("[u1, u2, u3]x[y]"), describe(xy.generate(0.5, 2, 0, 1, false)));
		// When no cluster qualifies, the result is null rather than an empty set.
		assertNull(pc.generate(1, 4, 1, 0, false));
		// The similarity must lie between 0 and 1. Both bounds are accepted and values outside
		// them are refused.
		assertThrows(IllegalArgumentException.class, () -> pc.generate(1.5, 0, 0, 0, false));
		assertThrows(IllegalArgumentException.class, () -> pc.generate(-0.1, 0, 0, 0, false));
	}
}
