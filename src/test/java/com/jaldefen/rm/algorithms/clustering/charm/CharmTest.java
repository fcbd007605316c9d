/*
 * Runs both closed-cluster miners, Charm and Charm2, on the shared samples and checks that they
 * agree: 37 clusters on the demo data, the five closed clusters of the flat sample, the same
 * result under a two-item minimum, and for Charm2 the junior sets in all and direct modes.
 */
package com.jaldefen.rm.algorithms.clustering.charm;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldefen.rm.algorithms.clustering.Samples;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CharmTest {

	@Test
	void closedClustersOfTheDemoSample() {
		assertEquals(37, Charm.newCharm(Samples.demo()).generate().size());
		assertEquals(37, Charm2.newCharm(Samples.demo()).generate().size());
		Set<String> closed = Set.of("[u1, u2]x[a, b, c]", "[u1, u2, u3]x[a, b]", "[u1, u2, u4]x[c]", "[u4]x[c, d]", "[u4, u5]x[d]");
		assertEquals(closed, describe(Charm.newCharm(Samples.flat()).generate()));
		assertEquals(closed, describe(Charm2.newCharm(Samples.flat()).generate()));
	}

	@Test
	void minimumItemCount() {
		Set<String> twoItems = Set.of("[u1, u2]x[a, b, c]", "[u1, u2, u3]x[a, b]", "[u4]x[c, d]");
		// A two-item minimum drops [u1, u2, u4]x[c] and [u4, u5]x[d].
		assertEquals(twoItems, describe(Charm.newCharm(Samples.flat()).generate(2)));
		assertEquals(twoItems, describe(Charm2.newCharm(Samples.flat()).generate(2, false, false)));
	}

	@Test
	void charm2JuniorsAllOrDirect() {
		Map<String, Set<String>> all = new HashMap<>(), direct = new HashMap<>();
		// With the third flag false each cluster lists every cluster below it; with true, only its
		// nearest juniors.
		for (Charm2Cluster<String, String> c : Charm2.newCharm(Samples.chain()).generate(1, true, false))
			all.put(describe(c), describe(c.juniors()));
		for (Charm2Cluster<String, String> c : Charm2.newCharm(Samples.chain()).generate(1, true, true))
			direct.put(describe(c), describe(c.juniors()));
		assertEquals(Set.of("[u1, u2]x[a, b]", "[u1, u2, u3]x[a]"), all.get("[u1]x[a, b, c]"));
		// abc reaches a only through ab, so a is not a direct junior of abc.
		assertEquals(Set.of("[u1, u2]x[a, b]"), direct.get("[u1]x[a, b, c]"));
		assertEquals(Set.of("[u1, u2, u3]x[a]"), direct.get("[u1, u2]x[a, b]"));
		// The bottom of the chain has no juniors and reports an empty set, not null.
		assertEquals(Set.of(), direct.get("[u1, u2, u3]x[a]"));
	}
}
