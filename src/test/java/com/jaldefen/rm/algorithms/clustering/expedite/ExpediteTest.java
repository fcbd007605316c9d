/*
 * Checks Expedite on the flat and chain samples in plain and diff-set modes, the last generate
 * argument. From the calls here, the first three arguments act as a minimum transaction count, a
 * minimum item count and a maximum cluster count (0 for none); the fifth turns juniors on and the
 * sixth picks all juniors over direct ones.
 */
package com.jaldefen.rm.algorithms.clustering.expedite;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jaldefen.rm.algorithms.clustering.Samples;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExpediteTest {

	/** Each cluster, as "transactions x items", with its juniors */
	static Map<String, Set<String>> withJuniors(Set<ExpediteCluster<String, String>> clusters) {
		Map<String, Set<String>> res = new HashMap<>();
		for (ExpediteCluster<String, String> c : clusters)
			res.put(describe(c), c.juniors() == null ? Set.of() : describe(c.juniors()));
		return res;
	}

	@Test
	void closedClustersInPlainAndDiffSetModes() {
		Set<String> closed = Set.of("[u1, u2]x[a, b, c]", "[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4]x[c, d]", "[u4, u5]x[d]");
		Expedite<String, String> expedite = Expedite.newExpedite(Samples.flat());
		assertEquals(closed, describe(expedite.generate(1, 1, 0, true, false, false, false)));
		assertEquals(closed, describe(expedite.generate(1, 1, 0, true, false, false, true)));
		// A two-item minimum keeps only abc, ab and cd.
		assertEquals(Set.of("[u1, u2]x[a, b, c]", "[u1, u2, u3]x[a, b]", "[u4]x[c, d]"), describe(expedite.generate(1, 2, 0, true, false, false, false)));
	}

	@Test
	void allOrDirectJuniors() {
		Expedite<String, String> expedite = Expedite.newExpedite(Samples.chain());
		// Each expectation must hold in both modes.
		for (boolean diffSets : new boolean[] { false, true }) {
			Map<String, Set<String>> all = withJuniors(expedite.generate(1, 1, 0, true, true, true, diffSets));
			assertEquals(Set.of("[u1, u2, u3]x[a]", "[u1, u2]x[a, b]"), all.get("[u1]x[a, b, c]"));
			assertEquals(Set.of("[u1, u2, u3]x[a]"), all.get("[u1, u2]x[a, b]"));
			assertEquals(Set.of(), all.get("[u1, u2, u3]x[a]"));
			Map<String, Set<String>> direct = withJuniors(expedite.generate(1, 1, 0, true, true, false, diffSets));
			assertEquals(Set.of("[u1, u2]x[a, b]"), direct.get("[u1]x[a, b, c]"));
			assertEquals(Set.of("[u1, u2, u3]x[a]"), direct.get("[u1, u2]x[a, b]"));
		}
	}

	@Test
	void minimumTransactionsAndMaximumClusters() {
		Expedite<String, String> expedite = Expedite.newExpedite(Samples.flat());
		// cd has one transaction: dropped, and no longer a junior of anything
		Map<String, Set<String>> clusters = withJuniors(expedite.generate(2, 1, 0, true, true, true, false));
		assertEquals(Set.of("[u1, u2]x[a, b, c]", "[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4, u5]x[d]"), clusters.keySet());
		// With cd gone, abc's juniors are ab and c only.
		assertEquals(Set.of("[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]"), clusters.get("[u1, u2]x[a, b, c]"));
		// A maximum of 2 yields exactly 2 clusters here.
		assertEquals(2, expedite.generate(1, 1, 2, true, true, false, false).size());
		assertEquals(4, expedite.generate(1, 1, 4, true, true, false, false).size());
		// No cluster of the flat sample has four items, and the result is null rather than an
		// empty set.
		assertNull(expedite.generate(1, 4, 0, true, false, false, false));
	}
}
