/*
 * Generates 32-bit pseudo-random values with MT19937 over a 624-word state array. The constructor
 * runs init_by_array on the seed's two halves and leaves mti at N. So the first nextInt() call
 * regenerates the whole array before tempering a word, and each later run of 624 outputs triggers
 * another regeneration. nextInt(int) builds bounded values on nextInt().
 */
package com.jaldefen.rm.algorithms.utilities.mersenne;

/**
 * The Mersenne Twister MT19937 pseudo-random generator (Matsumoto and Nishimura, 1998), not synchronized.
 */
public class MersenneTwisterFast {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n" +
			                               "5725-T18\n" +
			                               "(C)Copyright Sample Vendor 2014-2016.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or\n" +
			                               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	private static final int N = 624;
	private static final int M = 397;
	private static final int MATRIX_A = 0x9908b0df;
	private static final int UPPER_MASK = 0x80000000;
	private static final int LOWER_MASK = 0x7fffffff;

	private final int[] mt = new int[N];
	private int mti;

	/**
	 * Seeds the generator with the two 32-bit halves of the seed (MT19937's init_by_array)
	 */
	public MersenneTwisterFast(final long seed) {
		// The low half goes first, then the high half. A seed that fits in 32 bits still gives a
		// two-word key whose second word is zero.
		final int[] key = { (int) seed, (int) (seed >>> 32) };
		mt[0] = 19650218;
		for (mti = 1; mti < N; mti++)
			mt[mti] = 1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti;
		int i = 1, j = 0;
		for (int k = Math.max(N, key.length); k > 0; k--) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1664525)) + key[j] + j;
			i++;
			j++;
			if (i >= N) {
				mt[0] = mt[N - 1];
				i = 1;
			}
			if (j >= key.length)
				j = 0;
		}
		for (int k = N - 1; k > 0; k--) {
			mt[i] = (mt[i] ^ ((mt[i - 1] ^ (mt[i - 1] >>> 30)) * 1566083941)) - i;
			i++;
			if (i >= N) {
				mt[0] = mt[N - 1];
				i = 1;
			}
		}
		// The top bit is set so the state can never be all zero, as in the reference algorithm.
		mt[0] = UPPER_MASK;
	}

	/**
	 * @return the next 32 random bits
	 */
	public int nextInt() {
		// This holds after construction and after each 624 outputs.
		if (mti >= N) {
			for (int k = 0; k < N; k++) {
				final int y = (mt[k] & UPPER_MASK) | (mt[(k + 1) % N] & LOWER_MASK);
				mt[k] = mt[(k + M) % N] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : MATRIX_A);
			}
			mti = 0;
		}
		int y = mt[mti++];
		y ^= y >>> 11;
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= y >>> 18;
		return y;
	}

	/**
	 * @param n the bound, positive
	 * @return a uniformly distributed int in [0, n)
	 */
	public int nextInt(final int n) {
		if (n <= 0)
			throw new IllegalArgumentException("n must be positive: " + n);
		// A power of two takes the top bits: for n = 4, (4 * x) >> 31 with x in [0, 2^31) gives 0
		// to 3.
		if ((n & -n) == n)
			return (int) ((n * (long) (nextInt() >>> 1)) >> 31);
		int bits, val;
		// bits - val + (n - 1) overflows to a negative value only when bits falls in the last,
		// incomplete block of n. Those draws are retried so every remainder is equally likely.
		do {
			bits = nextInt() >>> 1;
			val = bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}
}
