/*
 * Checks Rbam's generate and generateMaximal: the clusters jointly cover every input pair, senior
 * and junior links agree in both directions, each cluster keeps only the items its juniors lack,
 * the limits on transactions per cluster and on cluster count hold, and negative arguments are
 * refused.
 */
package com.jaldefen.rm.algorithms.clustering.rbam;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Samples;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RbamTest {

	/** The pairs of Rbam.main */
	static PairExtraSet<String, String> demoSample() {
		// Letters are transactions and numbers are items here: 31 pairs over 5 transactions and 11
		// items.
		return PairExtraSet.newPairSet(new String[][] { { "C", "1" }, { "D", "2" }, { "A", "3" }, { "B", "3" }, { "A", "4" }, { "B", "4" }, { "A", "5" },
				{ "B", "5" }, { "A", "6" }, { "B", "6" }, { "C", "6" }, { "A", "7" }, { "B", "7" }, { "C", "7" }, { "D", "7" }, { "A", "8" }, { "B", "8" },
				{ "C", "8" }, { "D", "8" }, { "A", "9" }, { "B", "9" }, { "C", "9" }, { "D", "9" }, { "E", "9" }, { "A", "10" }, { "B", "10" },
				{ "D", "10" }, { "A", "11" }, { "B", "11" }, { "D", "11" }, { "E", "11" } }, true);
	}

	/** Every pair is covered, and seniors and juniors mirror each other */
	static void assertCoverageAndHierarchy(PairExtraSet<String, String> pairs, List<RbamCluster<String, String>> clusters) {
		// A set, so a pair held by several clusters counts once.
		Set<Pair<String, String>> covered = new HashSet<>();
		for (RbamCluster<String, String> c : clusters) {
			covered.addAll(c.pairs());
			for (RbamCluster<String, String> s : c.seniors()) {
				assertTrue(s.juniors().contains(c));
				// A junior holds every transaction of each of its seniors.
				assertTrue(c.transactions().containsAll(s.transactions()));
			}
			for (RbamCluster<String, String> j : c.juniors())
				assertTrue(j.seniors().contains(c));
		}
		// Equality rules out both a lost pair and a pair outside the input.
		assertEquals(pairs, covered);
	}

	@Test
	void clustersCoverEveryPair() {
		PairExtraSet<String, String> pairs = demoSample();
		// Weights 0 to 2, each run through both methods with a fresh Rbam.
		for (int transactionWeight = 0; transactionWeight <= 2; transactionWeight++) {
			assertCoverageAndHierarchy(pairs, Rbam.newRbam(pairs).generate(transactionWeight, 0, 0, 0));
			assertCoverageAndHierarchy(pairs, Rbam.newRbam(pairs).generateMaximal(transactionWeight, 0, 0));
		}
	}

	@Test
	void purgeMovesItemsToJuniors() {
		// abc, ab and a: each cluster keeps the items that its juniors lack
		Set<String> chain = Set.of("[u1]x[c]", "[u1, u2]x[b]", "[u1, u2, u3]x[a]");
		// The three clusters hold 1 + 2 + 3 = 6 pairs, exactly the six pairs of the chain sample,
		// so no pair is repeated.
		assertEquals(chain, describe(Rbam.newRbam(Samples.chain()).generate(0, 0, 0, 0)));
		assertEquals(chain, describe(Rbam.newRbam(Samples.chain()).generateMaximal(0, 0, 0)));
		// a transaction weight of 1 asks for one more item per transaction: ab, c and d cost too much
		assertEquals(Set.of("[u1, u2]x[a, b, c]", "[u3]x[a, b]", "[u4]x[c, d]", "[u5]x[d]"), describe(Rbam.newRbam(Samples.flat()).generate(1, 0, 0, 0)));
	}

	@Test
	void limitsAndRefusals() {
		Rbam<String, String> rbam = Rbam.newRbam(Samples.flat());
		for (RbamCluster<String, String> c : rbam.generate(0, 0, 2, 0))
			assertTrue(c.transactionCount() <= 2, c::toString);
		// getAsInt throws on an empty stream, so this also demands a nonempty result; with a cap
		// of 1 the largest cluster has exactly one transaction.
		assertEquals(1, rbam.generate(0, 0, 1, 0).stream().mapToInt(RbamCluster::transactionCount).max().getAsInt());
		assertEquals(4, rbam.generate(0, 0, 0, 4).size());
		// Negative values in the first two arguments are refused by both methods.
		assertThrows(IllegalArgumentException.class, () -> rbam.generate(-1, 0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> rbam.generate(0, -1, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> rbam.generateMaximal(-1, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> rbam.generateMaximal(0, -1, 0));
	}
}
