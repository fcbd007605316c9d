/*
 * Checks Indices, built from a set of transaction–item pairs, against pinned values on the demo
 * sample. It shows when the similarity indices switch from exact to sampled computation, and that
 * sampled results repeat and stay within 0.02 of the exact ones. It also covers the single-pair
 * minability, one-transaction and empty inputs, and the static functions that combine per-part
 * values by weights.
 */
package com.jaldefen.rm.algorithms.premining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Samples;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IndicesTest {

	@Test
	void demoSampleGivesTheStatedIndices() {
		Indices<String, String> indices = Indices.newIndices(Samples.demo());
		// The four constants are pinned to 1e-12, so they act as regression values for
		// Samples.demo(); any change in how the indices are computed shows up here.
		assertEquals(6.507794640198703, indices.entropy(), 1e-12);
		assertEquals(0.2754621848739502, indices.exactTransactionSimilarity(), 1e-12);
		assertEquals(0.2681296974630307, indices.exactItemSimilarity(), 1e-12);
		assertEquals(0.6410579078253216, indices.exactMinability(), 1e-12);
	}

	/** n transactions: transaction i holds item i % 2 and item 10 + i % 3 */
	static PairExtraSet<String, String> transactions(int n) {
		// Each transaction takes two rows of {transaction, item}, so the array holds 2n pairs. For
		// example, t3 holds i1 (3 % 2) and i10 (10 + 3 % 3). For n of 3 or more the items are
		// always i0, i1, i10, i11 and i12, five in all.
		Object[][] rows = new Object[2 * n][];
		for (int i = 0; i < n; i++) {
			rows[2 * i] = new Object[] { "t" + i, "i" + i % 2 };
			rows[2 * i + 1] = new Object[] { "t" + i, "i" + (10 + i % 3) };
		}
		return PairExtraSet.newPairSet(rows, true);
	}

	@Test
	void similarityTurnsRandomizedAbove5000PairsOfElements() {
		// 100 transactions make 4950 pairs, 101 make 5050
		Indices<String, String> exact = Indices.newIndices(transactions(100));
		// 100 transactions give 100·99/2 = 4950 pairs, which is not above 5000, so
		// transactionSimilarity must match the exact value bit for bit (delta 0).
		assertEquals(exact.exactTransactionSimilarity(), exact.transactionSimilarity(), 0);
		Indices<String, String> randomized = Indices.newIndices(transactions(101));
		// 101 transactions give 101·100/2 = 5050 pairs, so transactionSimilarity must equal the
		// sampled value with 5000 samples exactly. The following assertNotEquals proves that
		// sampling really took place, and the 0.02 check bounds its error.
		assertEquals(randomized.randomizedTransactionSimilarity(5000), randomized.transactionSimilarity(), 0);
		assertNotEquals(randomized.exactTransactionSimilarity(), randomized.transactionSimilarity());
		assertEquals(randomized.exactTransactionSimilarity(), randomized.transactionSimilarity(), 0.02);
		// 5 items: always exact
		assertEquals(randomized.exactItemSimilarity(), randomized.itemSimilarity(), 0);
	}

	@Test
	void randomizedIndicesRepeatAndComeNearTheExactOnes() {
		Indices<String, String> indices = Indices.newIndices(Samples.demo());
		// Two calls with the same sample count give identical results, so the sampling is
		// repeatable and tests can compare its output with delta 0.
		assertEquals(indices.randomizedTransactionSimilarity(5000), indices.randomizedTransactionSimilarity(5000), 0);
		assertEquals(indices.exactTransactionSimilarity(), indices.randomizedTransactionSimilarity(5000), 0.02);
		assertEquals(indices.exactItemSimilarity(), indices.randomizedItemSimilarity(5000), 0.02);
		// On the demo sample, minability() must equal the sampled minability with 5000 samples
		// exactly, yet still lie within 0.02 of the exact value.
		assertEquals(indices.minability(), indices.randomizedMinability(5000), 0);
		assertEquals(indices.exactMinability(), indices.minability(), 0.02);
	}

	@Test
	void minabilityOfAPairAndOfTrivialSets() {
		// u4 x c: its neighbours u1 x c, u2 x c and u4 x d; only u1 x c and u2 x c share their item
		assertEquals(1d / 3, Indices.newIndices(Samples.flat()).minability(new Pair<>("u4", "c")), 1e-12);
		assertEquals(1, Indices.newIndices(Samples.flat()).minability(new Pair<>("u5", "d")), 1e-12);
		// With a single transaction holding a and b, exact minability, sampled minability (only 10
		// samples) and exact transaction similarity all give exactly 1.
		Indices<String, String> oneTransaction = Indices.newIndices(PairExtraSet.newPairSet(new String[][] { { "t", "a" }, { "t", "b" } }, true));
		assertEquals(1, oneTransaction.exactMinability(), 0);
		assertEquals(1, oneTransaction.randomizedMinability(10), 0);
		assertEquals(1, oneTransaction.exactTransactionSimilarity(), 0);
		// On an empty pair set each index must be exactly 0; a NaN from dividing by zero would
		// fail these checks.
		Indices<String, String> empty = Indices.newIndices(PairExtraSet.newPairSet(new String[0][], true));
		assertEquals(0, empty.exactMinability(), 0);
		assertEquals(0, empty.minability(), 0);
		assertEquals(0, empty.exactItemSimilarity(), 0);
		assertEquals(0, empty.entropy(), 0);
	}

	@Test
	void conditionalFunctions() {
		// similarities weigh by pairs of elements: 4 elements make 6 pairs, 1 element counts 1
		assertEquals(4d / 7, Indices.conditionalSimilarity(Arrays.asList(0.5, 1.0), Arrays.asList(4, 1)), 1e-12);
		assertEquals(4d / 7, Indices.conditionalSimilarity(new double[] { 0.5, 1.0 }, new int[] { 4, 1 }), 1e-12);
		// minabilities and entropies weigh by pairs
		assertEquals(7d / 8, Indices.conditionalMinability(Arrays.asList(0.5, 1.0), Arrays.asList(2, 6)), 1e-12);
		assertEquals(7d / 8, Indices.conditionalMinability(new double[] { 0.5, 1.0 }, new int[] { 2, 6 }), 1e-12);
		assertEquals(7d / 8, Indices.conditionalEntropy(Arrays.asList(0.5, 1.0), Arrays.asList(2, 6)), 1e-12);
		// The expected 1 − 7/16 is the weighted mean 7/8 halved and taken from 1, with first
		// argument 2. With first argument 0 the expected result is 1.
		assertEquals(1 - 7d / 16, Indices.entrustability(2, Arrays.asList(0.5, 1.0), Arrays.asList(2, 6)), 1e-12);
		assertEquals(1, Indices.entrustability(0, 0.5), 0);
		// 4891 agrees with ceil(ln(2/(1 − 0.96)) / (2·0.02²)) = ceil(4890.03).
		assertEquals(4891, Indices.requiredSamples(0.02, 0.96));
		// A value list shorter than its weight list is refused in both list and array forms.
		assertThrows(IllegalArgumentException.class, () -> Indices.conditionalSimilarity(Arrays.asList(0.5), Arrays.asList(1, 2)));
		assertThrows(IllegalArgumentException.class, () -> Indices.conditionalSimilarity(new double[1], new int[2]));
		assertThrows(IllegalArgumentException.class, () -> Indices.conditionalMinability(Arrays.asList(0.5), Arrays.asList(1, 2)));
		assertThrows(IllegalArgumentException.class, () -> Indices.conditionalMinability(new double[1], new int[2]));
		assertThrows(IllegalArgumentException.class, () -> Indices.conditionalEntropy(Arrays.asList(0.5), Arrays.asList(1, 2)));
	}
}
