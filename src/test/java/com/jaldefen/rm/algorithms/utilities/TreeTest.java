/*
 * Checks Tree on the fixed sample tree, a one-node tree and a sub-tree. It covers edge-count
 * distances, ancestor and descendant lists in their expected order, leaf and branch tests, height,
 * and the breadth-first node listing. Unknown nodes are refused, and a null first node in distance
 * gives IllegalArgumentException. Several queries return null, not an empty collection, when there
 * is nothing to list.
 */
package com.jaldefen.rm.algorithms.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The tree of Tree.main: A holds B, C, D and L; B holds E and F; E holds G and H; D holds I; I holds J and K; J holds M; M holds N. */
class TreeTest {

	static Tree<String> tree() {
		// Each row is {child, parent} under root A, the same tree the SoD tests use.
		return new Tree<String>("A", new String[][] { { "B", "A" }, { "C", "A" }, { "D", "A" }, { "E", "B" }, { "F", "B" }, { "G", "E" },
				{ "H", "E" }, { "I", "D" }, { "J", "I" }, { "K", "I" }, { "L", "A" }, { "M", "J" }, { "N", "M" } });
	}

	@Test
	void distance() {
		Tree<String> t = tree();
		assertEquals(0, t.distance("G", "G"));
		assertEquals(3, t.distance("A", "G"));
		assertEquals(3, t.distance("G", "A"));
		assertEquals(2, t.distance("B", "G"));
		assertEquals(2, t.distance("G", "B"));
		assertEquals(3, t.distance("G", "F"));
		// Distance counts edges through the common ancestor: G–E–B–A–D–I–K is 6, and G–E–B–F is 3.
		assertEquals(6, t.distance("G", "K"));
		assertThrows(RuntimeException.class, () -> t.distance("G", "Z"));
		assertThrows(RuntimeException.class, () -> t.distance("A", "Z"));
		assertThrows(IllegalArgumentException.class, () -> t.distance(null, "A"));
	}

	@Test
	void parentsAndChildren() {
		Tree<String> t = tree();
		// Ancestors are listed from the root down to the direct parent, and the root itself gives
		// null.
		assertEquals(Arrays.asList("A", "D", "I", "J", "M"), new ArrayList<>(t.allParents("N")));
		assertEquals("M", t.directParent("N"));
		assertNull(t.allParents("A"));
		assertEquals(Arrays.asList("I", "J", "K", "M", "N"), new ArrayList<>(t.allChildren("D")));
		assertEquals(5, t.allChildren("D").size());
		// A depth of 2 keeps only the two levels below D, so M and N are left out; a depth of 0
		// throws IndexOutOfBoundsException.
		assertEquals(Arrays.asList("I", "J", "K"), new ArrayList<>(t.allChildren("D", 2)));
		assertEquals(3, t.allChildren("D", 2).size());
		assertFalse(t.allChildren("D", 2).contains("M"));
		assertThrows(IndexOutOfBoundsException.class, () -> t.allChildren("D", 0));
		assertEquals("[[I], [J, K], [M], [N]]", t.allChildrenByLevel("D").toString());
		assertEquals("[B, C, D, L]", t.directChildren("A").toString());
		assertNull(t.allChildren("K"));
		// The longest path, A–D–I–J–M–N, has 5 edges.
		assertEquals(5, t.height());
		// Nodes are listed level by level, in the order the rows were given.
		assertEquals("[A, B, C, D, L, E, F, I, G, H, J, K, M, N]", t.nodes().toString());
	}

	@Test
	void leavesAndBranches() {
		Tree<String> t = tree();
		assertTrue(t.isLeaf("K"));
		assertFalse(t.isLeaf("I"));
		assertTrue(t.isInBranch("N", "D"));
		// isInBranch counts the branch root itself as being in its own branch.
		assertTrue(t.isInBranch("D", "D"));
		assertFalse(t.isInBranch("C", "B"));
		assertFalse(t.isInBranch("B", "K"));
	}

	@Test
	void subTreeKeepsThePathsToTheRoot() {
		Tree<String> sub = tree().subTree(Arrays.asList("J", "L"));
		// The sub-tree keeps J and L plus every node on their paths to the root. Its height is 3
		// (A–D–I–J), and two sub-trees built the same way compare equal.
		assertEquals(Set.of("A", "D", "L", "I", "J"), new HashSet<>(sub.nodes()));
		assertEquals(3, sub.height());
		assertEquals(tree().subTree(Arrays.asList("J", "L")), sub);
		assertThrows(RuntimeException.class, () -> tree().subTree(Arrays.asList("Z")));
	}

	@Test
	void oneNodeTree() {
		// A null parent map gives a tree holding only the root, with height 0. Both ancestor and
		// descendant queries on that root give null.
		Tree<String> t = new Tree<String>("X", (Map<String, String>) null);
		assertEquals(0, t.height());
		assertEquals(0, t.distance("X", "X"));
		assertThrows(RuntimeException.class, () -> t.distance("X", "Y"));
		assertTrue(t.isLeaf("X"));
		assertEquals("[X]", t.nodes().toString());
		assertNull(t.allParents("X"));
		assertNull(t.allChildren("X"));
		assertEquals(t, t.subTree(Arrays.asList("X")));
	}
}
