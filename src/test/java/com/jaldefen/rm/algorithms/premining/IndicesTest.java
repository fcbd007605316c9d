package com.jaldefen.rm.algorithms.premining;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldefen.rm.algorithms.clustering.Samples;

import org.junit.jupiter.api.Test;

class IndicesTest {

	@Test
	void demoSampleGivesTheStatedIndices() {
		Indices<String, String> indices = Indices.newIndices(Samples.demo());
		assertEquals(6.507794640198703, indices.entropy(), 1e-12);
		assertEquals(0.2754621848739502, indices.exactTransactionSimilarity(), 1e-12);
		assertEquals(0.2681296974630307, indices.exactItemSimilarity(), 1e-12);
		assertEquals(0.6410579078253216, indices.exactMinability(), 1e-12);
	}
}
