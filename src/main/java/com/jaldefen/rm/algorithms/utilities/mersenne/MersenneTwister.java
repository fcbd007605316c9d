package com.jaldefen.rm.algorithms.utilities.mersenne;

import java.util.Random;

/**
 * A {@link Random} whose bits come from the Mersenne Twister MT19937 ({@link MersenneTwisterFast}); thread-safe.
 */
public class MersenneTwister extends Random {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n" +
			                               "5725-T18\n" +
			                               "(C)Copyright Sample Vendor 2014-2016.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or\n" +
			                               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	private static final long serialVersionUID = 1L;

	// Not initialized in its declaration: Random's constructor sets it through setSeed
	private MersenneTwisterFast generator;

	public MersenneTwister() {
		super();
	}

	@Override
	public synchronized void setSeed(final long seed) {
		generator = new MersenneTwisterFast(seed);
	}

	@Override
	protected synchronized int next(final int bits) {
		return generator.nextInt() >>> (32 - bits);
	}
}
