/*
 * Checks WeightMatrix, a square matrix of pairwise ratios. set fills the reciprocal cell,
 * priorities turns the ratios into a weight vector, and isConsistent judges whether the ratios
 * agree. consistentWeightMatrix builds a matrix from a priority vector and caps ratios above 9.
 * Diagonal cells, values outside the allowed range, a size of 2 and bad priority vectors are
 * refused.
 */
package com.jaldefen.rm.algorithms.rolemining.ahp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WeightMatrixTest {

	@Test
	void prioritiesOfTheDemoMatrix() {
		WeightMatrix w = new WeightMatrix(3);
		w.set(0, 1, 5d);
		w.set(0, 2, 5d);
		w.set(1, 2, 1d);
		// Setting 5 at (0, 1) puts 1/5 at (1, 0).
		assertEquals(0.2, w.get(1, 0), 1e-12);
		// The ratios 5:1:1 fit every cell that was set, so the priorities are 5/7, 1/7 and 1/7,
		// and the matrix is consistent.
		assertArrayEquals(new double[] { 5d / 7, 1d / 7, 1d / 7 }, w.priorities(), 1e-4);
		assertTrue(w.isConsistent());
	}

	@Test
	void inconsistentMatrix() {
		WeightMatrix w = new WeightMatrix(3);
		// 0 beats 1 by 9, 1 beats 2 by 9, and 2 beats 0 by 9: the cycle cannot be consistent.
		w.set(0, 1, 9d);
		w.set(1, 2, 9d);
		w.set(2, 0, 9d);
		assertFalse(w.isConsistent());
		// A matrix with no values set is refused by priorities.
		assertThrows(RuntimeException.class, () -> new WeightMatrix(3).priorities());
	}

	@Test
	void consistentWeightMatrixRescalesRatiosAboveNine() {
		WeightMatrix w = WeightMatrix.consistentWeightMatrix(new double[] { 0.5, 0.25, 0.25 });
		// Ratios come from the vector: 0.5/0.25 = 2 and 0.25/0.25 = 1.
		assertEquals(2d, w.get(0, 1), 1e-12);
		assertEquals(1d, w.get(1, 2), 1e-12);

		WeightMatrix rescaled = WeightMatrix.consistentWeightMatrix(new double[] { 0.9, 0.05, 0.05 });
		// 0.9/0.05 = 18 is above 9, so it is rescaled to 9 with reciprocal 1/9, and the result is
		// still consistent.
		assertEquals(9d, rescaled.get(0, 1), 1e-12);
		assertEquals(1d / 9, rescaled.get(1, 0), 1e-12);
		assertTrue(rescaled.isConsistent());
	}

	@Test
	void refusedValues() {
		WeightMatrix w = new WeightMatrix(3);
		assertThrows(IllegalArgumentException.class, () -> w.set(1, 1, 1d));
		// Values of 1, 5 and 9 are accepted above, while 0.5 and 10 are refused.
		assertThrows(IllegalArgumentException.class, () -> w.set(0, 1, 0.5));
		assertThrows(IllegalArgumentException.class, () -> w.set(0, 1, 10d));
		assertThrows(RuntimeException.class, () -> new WeightMatrix(2));
		// Priority vectors whose entries sum to 0.9, or that contain a 0, are refused.
		assertThrows(IllegalArgumentException.class, () -> WeightMatrix.consistentWeightMatrix(new double[] { 0.5, 0.2, 0.2 }));
		assertThrows(IllegalArgumentException.class, () -> WeightMatrix.consistentWeightMatrix(new double[] { 0.5, 0.5, 0 }));
	}
}
