package com.jaldefen.rm.algorithms.clustering;

import com.crossideas.set.extras.PairExtraSet;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** Small pair sets, and the clusters of a result written as "transactions x items". */
public class Samples {

	/** The 35-transaction sample of Indices.main, Charm.main and Charm2.main. */
	private static final String[][] DEMO = { { "1", "A" }, { "2", "B" }, { "3", "C" }, { "4", "D" }, { "5", "E" }, { "6", "F" },
			{ "7", "A" }, { "7", "B" }, { "8", "A" }, { "8", "C" }, { "9", "A" }, { "9", "D" }, { "10", "A" }, { "10", "E" },
			{ "11", "A" }, { "11", "F" }, { "12", "B" }, { "12", "E" }, { "13", "B" }, { "13", "F" }, { "14", "C" }, { "14", "E" },
			{ "15", "C" }, { "15", "F" }, { "16", "D" }, { "16", "E" }, { "17", "D" }, { "17", "F" }, { "18", "A" }, { "18", "B" },
			{ "18", "C" }, { "19", "A" }, { "19", "B" }, { "19", "D" }, { "20", "A" }, { "20", "B" }, { "20", "E" }, { "21", "A" },
			{ "21", "B" }, { "21", "F" }, { "22", "A" }, { "22", "C" }, { "22", "E" }, { "23", "A" }, { "23", "C" }, { "23", "F" },
			{ "24", "A" }, { "24", "D" }, { "24", "E" }, { "25", "A" }, { "25", "D" }, { "25", "F" }, { "26", "B" }, { "26", "C" },
			{ "26", "E" }, { "27", "B" }, { "27", "C" }, { "27", "F" }, { "28", "B" }, { "28", "D" }, { "28", "E" }, { "29", "B" },
			{ "29", "D" }, { "29", "F" }, { "30", "A" }, { "30", "B" }, { "30", "C" }, { "30", "E" }, { "31", "A" }, { "31", "B" },
			{ "31", "C" }, { "31", "F" }, { "32", "A" }, { "32", "B" }, { "32", "D" }, { "32", "E" }, { "33", "A" }, { "33", "B" },
			{ "33", "D" }, { "33", "F" }, { "34", "B" }, { "34", "C" }, { "34", "D" }, { "34", "E" }, { "34", "F" }, { "35", "A" },
			{ "35", "B" }, { "35", "C" }, { "35", "D" }, { "35", "E" }, { "35", "F" } };

	/**
	 * The pair set is rebuilt on every call, so tests never share a mutable instance.
	 */
	public static PairExtraSet<String, String> demo() {
		return PairExtraSet.newPairSet(DEMO, true);
	}

	/** u1 and u2 hold a, b, c; u3 holds a, b; u4 holds c, d; u5 holds d. Closed clusters: abc, ab, c, cd, d. */
	public static PairExtraSet<String, String> flat() {
		return PairExtraSet.newPairSet(new String[][] { { "u1", "a" }, { "u1", "b" }, { "u1", "c" }, { "u2", "a" }, { "u2", "b" }, { "u2", "c" },
				{ "u3", "a" }, { "u3", "b" }, { "u4", "c" }, { "u4", "d" }, { "u5", "d" } }, true);
	}

	/** u1 holds a, b, c; u2 holds a, b; u3 holds a: a chain of clusters abc, ab, a. */
	public static PairExtraSet<String, String> chain() {
		return PairExtraSet.newPairSet(new String[][] { { "u1", "a" }, { "u1", "b" }, { "u1", "c" }, { "u2", "a" }, { "u2", "b" }, { "u3", "a" } }, true);
	}

	/**
	 * The result is built from the collections' own string forms, e.g. "[u1, u2]x[a, b, c]", so it
	 * depends on the order in which they print.
	 */
	public static String describe(Cluster<?, ?> c) {
		return c.transactions() + "x" + c.items();
	}

	public static Set<String> describe(Collection<? extends Cluster<?, ?>> clusters) {
		// A TreeSet sorts the descriptions. Clusters with equal descriptions collapse into one
		// entry, so a duplicate cluster would go unnoticed.
		Set<String> res = new TreeSet<>();
		for (Cluster<?, ?> c : clusters)
			res.add(describe(c));
		return res;
	}
}
