package com.jaldefen.rm.algorithms.utilities;

import java.util.List;

/**
 * Tuples of 2, 3 and 4 values
 */
public class Tuple {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n" +
			                               "5725-T18\n" +
			                               "(C)Copyright Sample Vendor 2014-2016.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or\n" +
			                               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	public static class TwoTuple<A, B> {
		public final A first;
		public final B second;

		public TwoTuple(final A first, final B second) {
			this.first = first;
			this.second = second;
		}
	}

	public static class ThreeTuple<A, B, C> extends TwoTuple<A, B> {
		public final C third;

		public ThreeTuple(final A first, final B second, final C third) {
			super(first, second);
			this.third = third;
		}
	}

	public static class FourTuple<A, B, C, D> extends ThreeTuple<A, B, C> {
		public final D fourth;

		public FourTuple(final A first, final B second, final C third, final D fourth) {
			super(first, second, third);
			this.fourth = fourth;
		}
	}

	public static <A, B> TwoTuple<A, B> tuple(final A first, final B second) {
		return new TwoTuple<>(first, second);
	}

	public static <A, B, C> ThreeTuple<A, B, C> tuple(final A first, final B second, final C third) {
		return new ThreeTuple<>(first, second, third);
	}

	/**
	 * Generates a 4-tuple. The third value is taken as the type that the caller asks for, since a caller may hold it
	 * under a type variable of its own (see {@link Tree}).
	 */
	@SuppressWarnings("unchecked")
	public static <A, B, C, D> FourTuple<A, B, C, D> tuple(final A first, final B second, final Object third, final D fourth) {
		return new FourTuple<>(first, second, (C) third, fourth);
	}

	/**
	 * Converts 2-tuples into rows <code>{first, second}</code>
	 */
	public static Object[][] toBidimensionalArray(final TwoTuple<?, ?>... tuples) {
		final Object[][] res = new Object[tuples.length][];
		for (int i = 0; i < tuples.length; i++)
			res[i] = new Object[] { tuples[i].first, tuples[i].second };
		return res;
	}

	/**
	 * Converts 2-tuples into rows <code>{first, second}</code>
	 */
	public static Object[][] toBidimensionalArray(final List<? extends TwoTuple<?, ?>> tuples) {
		return toBidimensionalArray(tuples.toArray(new TwoTuple<?, ?>[tuples.size()]));
	}
}
