package com.jaldefen.rm.algorithms.utilities;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Tree representing a hierarchy
 * @param <N> Dimension class
 */
public class Tree<N> implements Serializable {
	public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor\n" +
			                               "5725-T18\n" +
			                               "(C)Copyright Sample Vendor 2014-2016.\n" +
			                               "US Government Users Restricted Rights - Use, duplication or\n" +
			                               "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";

	private static final long serialVersionUID = -4583401107461761419L;

	/**
	 * Map of a dimension to its parent
	 */
	private final Map<N, N> nodeToParent;

	/**
	 * Root dimension
	 */
	private final N root;

	/**
	 * Maximum distance of any leaf from the root
	 */
	private int height;

	/**
	 * Map of a dimension to the collection of all its parents
	 */
	protected transient CollectionMap<N, N, ExtraSet<N>> nodeToAllParents;

	/**
	 * Map of a dimension to its collection of descendants by levels
	 */
	protected transient CollectionMap<N, ExtraSet<N>, List<ExtraSet<N>>> nodeToAllChildren;

	/**
	 * Collection of all the dimensions included in the tree
	 */
	private transient ExtraSet<N> nodes;

	/**
	 * Generates a tree
	 * @param root The top node to the tree
	 * @param nodeToParent Map of nodes to parents in the tree
	 */
	public Tree(final N root, final Map<N, N> nodeToParent) {
		// A null or empty map is accepted and gives a single-node tree of height 0.
		if (root == null)
			throw new IllegalArgumentException("Missing root");
		// The map is kept by reference, not copied. Later edits to it reach the derived data only
		// after computeOtherData runs again.
		this.nodeToParent = nodeToParent;
		this.root = root;
		computeOtherData();
	}

	/**
	 * Generates a tree
	 * @param root The top node to the tree
	 * @param nodeToParent Pairs (2-tuples) representing nodes and their respective parents in the tree
	 */
	@SuppressWarnings("unchecked")
	public Tree(final N root, final Tuple.TwoTuple<N, N>... nodeToParent) {
		this(root, (N[][]) (Object[][]) Tuple.toBidimensionalArray(nodeToParent));
	}

	/**
	 * Generates a tree
	 * @param root The top node to the tree
	 * @param nodeToParent Pairs (2-arrays) collection representing nodes and their respective parents in the tree. Nodes in position 0 and parents in position 1.
	 */
	public Tree(final N root, final N[]... nodeToParent) {
		if (nodeToParent == null)
			throw new IllegalArgumentException("Missing hierarchy");
		// Only the first pair's length is checked. Index 0 is the node and index 1 its parent, and
		// a repeated node keeps its last parent.
		if (nodeToParent[0].length != 2)
			throw new IllegalArgumentException("Wronh data");
		if (root == null)
			throw new IllegalArgumentException("Missing root");
		// Sizing keeps the map under the default 0.75 load factor. For example, 13 pairs gives 13
		// / 0.75 + 1 = 18, which beats the minimum of 16.
		this.nodeToParent = new HashMap<>(Math.max((int) (nodeToParent.length / 0.75F) + 1, 16));
		for (N[] t : nodeToParent)
			this.nodeToParent.put(t[0], t[1]);
		this.root = root;
		computeOtherData();
	}

	/**
	 * Copy constructor. Does not clone arguments.
	 * @param tree The tree to copy.
	 */
	public Tree(Tree<N> tree) {
		// All maps and sets are shared, so both trees see the same structures.
		nodeToParent = tree.nodeToParent;
		root = tree.root;
		height = tree.height;
		nodeToAllParents = tree.nodeToAllParents;
		nodeToAllChildren = tree.nodeToAllChildren;
		nodes = tree.nodes;
	}

	/**
	 * Restores the internal status after a deserialization
	 */
	public void adjustAfterSerialization() {
		// The transient fields are null after default deserialization while height is kept. Call
		// this before any query that reads parents or children.
		computeOtherData();
	}

	/**
	 * Computes the auxiliary data of a this object
	 */
	private void computeOtherData() {
		final Tuple.FourTuple<CollectionMap<N, N, ExtraSet<N>>, CollectionMap<N, ExtraSet<N>, List<ExtraSet<N>>>, ExtraSet<N>, Integer> t = computeAllParentsAndChildren();
		nodeToAllParents = t.first;
		nodeToAllChildren = t.second;
		nodes = t.third;
		height = t.fourth.intValue();
	}

	/**
	 * Computes: <ul> <li>A map of a dimension to the collection of all its parents</li> <li>A map of a dimension to its collection of descendants</li> <li>The collection of all the
	 * dimensions included in the tree</li> <li>The maximum distance of any leaf from the root</li>
	 * @param <C> Collection implementation type to use
	 * @return A tuple containing respectively: <ul> <li>A map of a dimension to the collection of all its parents</li> <li>A map of a dimension to its collection of descendants</li> <li>The
	 *         collection of all the dimensions included in the tree</li> <li>The maximum distance of any leaf from the root</li></ul>
	 */
	@SuppressWarnings("unchecked")
	private <C extends Collection<N>> Tuple.FourTuple<CollectionMap<N, N, C>, CollectionMap<N, C, List<C>>, C, Integer> computeAllParentsAndChildren() {
		// With no hierarchy the maps stay null and height is 0, which is why public methods test
		// height == 0 before using them.
		if (nodeToParent == null || nodeToParent.isEmpty())
			return Tuple.tuple(null, null, new IndexedExtraSet<>(Arrays.asList(root), true).<N>universe(), 0);

		final CollectionMap<N, N, C> resNodeToAllParents = CollectionMap.newCollectionMap(new LinkedList<N>());
		final CollectionMap<N, C, List<C>> resNodeToAllChildren = CollectionMap.newCollectionMap(new ArrayList<C>());
		int resHeight = 0;
		N nextParent;
		List<C> children;
		LinkedList<N> parents;
		int distance;
		// The root is skipped, so any mapping given for the root itself is never followed.
		for (final N node : nodeToParent.keySet()) {
			if (node.equals(root))
				continue;
			parents = new LinkedList<>();
			distance = 0;
			nextParent = node;
			// Every key must reach the root, or an exception is thrown. distance counts the steps
			// taken so far.
			while (!nextParent.equals(root)) {
				nextParent = nodeToParent.get(nextParent);
				if (nextParent == null)
					throw new RuntimeException(node + " does not have a path toward root");
				distance++;
				// A repeated ancestor means a cycle, which would otherwise make this walk endless.
				if (parents.contains(nextParent))
					throw new RuntimeException("Loop found at node " + nextParent);
				// addFirst leaves the list root-first, ending with the direct parent; distance()
				// relies on that order.
				parents.addFirst(nextParent);
				children = resNodeToAllChildren.get(nextParent);
				if (children == null)
					resNodeToAllChildren.put(nextParent, children = new ArrayList<>(distance));
				// The ancestor's level list is padded so that index distance-1 exists. Index k
				// holds descendants k+1 steps below. With B->A, E->B, F->B, G->E, H->E, B ends
				// with levels [{E,F}, {G,H}].
				for (int i = children.size(); i < distance; i++)
					children.add((C) new ArrayList<N>());
				children.get(distance - 1).add(node);
			}
			// The height is the longest path from any node to the root.
			resHeight = Math.max(resHeight, distance);
			if (!parents.isEmpty())
				resNodeToAllParents.put(node, parents);
		}
		// This holds the root, then its descendants level by level, which covers every node once
		// and puts shallower nodes first.
		final List<N> nodeList = new ArrayList<>();
		nodeList.add(root);
		// The guard is needed because at height 0 the root has no children entry.
		if (resHeight > 0)
			for (final Collection<N> tmp : resNodeToAllChildren.get(root))
				for (final N node : tmp)
					nodeList.add(node);
		// All sets are rebuilt over one shared universe and made unmodifiable.
		final IndexedExtraSet<N> allNodes = new IndexedExtraSet<>(nodeList, true).<N>universe();
		for (final Map.Entry<N, C> e : resNodeToAllParents.entrySet())
			if (e.getValue() != null)
				e.setValue(allNodes.convert(e.getValue()).<C>unmodifiable());
		for (final Map.Entry<N, List<C>> e : resNodeToAllChildren.entrySet())
			if (e.getValue() != null)
				for (int i = 0; i < e.getValue().size(); i++)
					e.getValue().set(i, allNodes.convert(e.getValue().get(i)).<C>unmodifiable());
		return Tuple.tuple(resNodeToAllParents, resNodeToAllChildren, allNodes, resHeight);
	}

	/**
	 * Returns an approximation to the distance between two nodes on the tree
	 * @param node1 First node
	 * @param node2 Second node
	 * @return The distance between two nodes, defined as the sum of the following values: <ul> <li>If the second node is a child or the parent of the first, or if the first node is a leaf
	 *         and the second is not, it's the number of steps from node2 to node1</li> <li>Otherwise it's the cumulative number of steps from each node to the first shared parent</li>
	 * @throws IllegalArgumentException if at least one of the nodes passed as parameters is null
	 * @throws RuntimeException if at least one of the nodes is non-null but it's not a node of the tree
	 */
	public int distance(final N node1, final N node2) {
		if (node1 == null || node2 == null)
			throw new IllegalArgumentException();
		// A single-node tree holds only the root.
		if (height == 0) {
			if (root.equals(node1) && root.equals(node2))
				return 0;
			throw new RuntimeException("nodes not in the tree");
		}
		if (node1.equals(node2))
			return 0;
		final ExtraSet<N> parents1 = nodeToAllParents.get(node1);
		final ExtraSet<N> parents2 = nodeToAllParents.get(node2);
		// The parent count equals the node's depth; it is zero for the root and for nodes not in
		// the tree.
		final int parent1cnt = parents1 == null ? 0 : parents1.size();
		final int parent2cnt = parents2 == null ? 0 : parents2.size();
		// From the root, the distance is the other node's depth.
		if (root.equals(node1))
			if (parent2cnt == 0)
				throw new RuntimeException("node not in the tree: " + node2);
			else
				return parent2cnt;
		if (root.equals(node2))
			if (parent1cnt == 0)
				throw new RuntimeException("node not in the tree: " + node1);
			else
				return parent1cnt;
		if (parent1cnt == 0)
			throw new RuntimeException("node not in the tree: " + node1);
		if (parent2cnt == 0)
			throw new RuntimeException("node not in the tree: " + node2);
		// This counts the common prefix of the two root-first ancestor lists.
		int sharedLevels = 1; // 1st level is root in both cases
		final int maxShareableLevels = Math.min(parent1cnt, parent2cnt);
		final Iterator<N> parents1itr = parents1.iterator(), parents2itr = parents2.iterator();
		// The root entry is skipped because it is already counted.
		parents1itr.next();
		parents2itr.next();
		while (sharedLevels < maxShareableLevels)
			if (parents1itr.next().equals(parents2itr.next()))
				sharedLevels++;
			else
				break;
		// If the prefix covers the shorter list, the deeper node's next ancestor may be the other
		// node, and the depth difference is returned. G [A,B,E] to B [A] gives 3 - 1 = 2.
		// Otherwise, siblings G and H [A,B,E] share 3 levels: 3 + 3 - 2*2 = 2.
		if (parent1cnt > maxShareableLevels && parents1itr.next().equals(node2))
			return parent1cnt - sharedLevels;
		else if (parent2cnt > maxShareableLevels && parents2itr.next().equals(node1))
			return parent2cnt - sharedLevels;
		else
			return parent1cnt + parent2cnt - 2 * (sharedLevels - 1);
	}

	/**
	 * Get the direct parent of a node
	 */
	public N directParent(final N node) {
		// The result is null for the root, for unknown nodes, and always at height 0.
		return height == 0 ? null : nodeToParent.get(node);
	}

	/**
	 * Returns the children of a node
	 */
	public ExtraSet<N> directChildren(final N node) {
		if (height == 0)
			return null;
		final List<ExtraSet<N>> allChildren = nodeToAllChildren.get(node);
		// Index 0 holds the direct children; the result is null for leaves and unknown nodes.
		return allChildren == null ? null : allChildren.get(0);
	}

	/**
	 * Returns the parents of this dimension, including the top one
	 */
	public ExtraSet<N> allParents(final N node) {
		return height == 0 ? null : nodeToAllParents.get(node);
	}

	/**
	 * Returns all the children of this node
	 */
	public Collection<N> allChildren(final N node) {
		return allChildren(node, Integer.MAX_VALUE);
	}

	/**
	 * Returns all the children of this node
	 * @param depth the max depth level to return (1 first level, etc.)
	 */
	public Collection<N> allChildren(final N node, final int depth) {
		// A depth below 1 is rejected even for a height-0 tree.
		if (depth < 1)
			throw new IndexOutOfBoundsException();
		if (height == 0)
			return null;
		final List<ExtraSet<N>> allChildren = nodeToAllChildren.get(node);
		if (allChildren == null)
			return null;
		// This is a live view over the level lists, and depth limits how many levels it shows.
		return new AbstractCollection<N>() {
			@Override
			public Iterator<N> iterator() {
				return new Iterator<N>() {
					private final Iterator<ExtraSet<N>> levelIterator = allChildren.iterator();
					private Iterator<N> childrenIterator = null;
					private int currentLevel = 0;

					@Override
					public boolean hasNext() {
						// No level is empty, since a descendant at depth d implies one at every
						// shallower depth on its path. So any remaining level within depth yields
						// another element.
						return currentLevel < depth && levelIterator.hasNext() || childrenIterator != null && childrenIterator.hasNext();
					}

					@Override
					public N next() {
						if (childrenIterator == null || !childrenIterator.hasNext()) {
							childrenIterator = levelIterator.next().iterator();
							currentLevel++;
						}
						if (currentLevel > depth)
							throw new NoSuchElementException();
						return childrenIterator.next();
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size() {
				int res = 0;
				if (allChildren != null)
					for (int i = 0; i < allChildren.size() && i < depth; i++)
						res += allChildren.get(i).size();
				return res;
			}

			@Override
			public boolean contains(Object o) {
				for (int i = 0; i < allChildren.size() && i < depth; i++)
					if (allChildren.get(i).contains(o))
						return true;
				return false;
			}
		};
	}

	/**
	 * Returns all the children of this node, organized in the first hierarchy levels: index 0: direct children, index 1: children of these children, etc.
	 */
	public List<ExtraSet<N>> allChildrenByLevel(final N node) {
		return height == 0 ? null : nodeToAllChildren.get(node);
	}

	/**
	 * Returns the root of the tree
	 */
	public N root() {
		return root;
	}

	/**
	 * Returns the height of the tree. The height of a tree is defined as the maximum distance of any of its nodes from the root.
	 * @return The height of this tree
	 */
	public int height() {
		return height;
	}

	/**
	 * Returns whether the node is a leaf of this tree
	 * @param node The node to check
	 * @return whether the node is a leaf of this tree
	 */
	public boolean isLeaf(final N node) {
		// Above height 0, any node without a children entry counts as a leaf, including nodes not
		// in the tree.
		if (height == 0)
			return root.equals(node);
		return nodeToAllChildren.get(node) == null;
	}

	/**
	 * Returns all the elements of the tree
	 * @return the set of all the nodes of the tree
	 */
	public ExtraSet<N> nodes() {
		return nodes;
	}

	/**
	 * Tells if a node is included in the aggregation branch of another node
	 * @param node The node to find
	 * @param branchRoot The potential root of the aggregation branch
	 * @return a boolean.
	 */

	public boolean isInBranch(final N node, final N branchRoot) {
		// Equality is checked first, so a node is in its own branch even if it is not in the tree.
		if (node.equals(branchRoot))
			return true;
		final Collection<N> children = allChildren(branchRoot);
		if (children == null)
			return false;
		return children.contains(node);
	}

	/**
	 * Tells generates a sub-tree, given a subset of the dimensions
	 * @param involved The nodes to consider for the subtree
	 * @return A new tree, sub-tree of this one, with the needed data to include the defined nodes, including how to go to the root
	 */
	public Tree<N> subTree(final Collection<N> involved) {
		if (height == 0)
			return new Tree<N>(root, (Map<N, N>) null);
		final Map<N, N> newNodeToParent = new HashMap<>(Math.min((int) (involved.size() / 0.75F) + 1, 16));
		Collection<N> toCheck = involved;
		// Climb from the involved nodes toward the root, recording each parent, and stop climbing
		// where a node was already mapped. If only the root is involved, the result has height 0.
		do {
			final Collection<N> previousToCheck = toCheck;
			toCheck = new HashSet<>();
			for (final N node : previousToCheck) {
				if (node.equals(root))
					continue;
				final N parent = nodeToParent.get(node);
				if (parent == null)
					throw new RuntimeException(node + " does not have a parent in the tree");
				if (newNodeToParent.put(node, parent) == null && !parent.equals(root))
					toCheck.add(parent);
			}
		} while (!toCheck.isEmpty());
		return new Tree<>(root, newNodeToParent);
	}

	@Override
	public int hashCode() {
		// All height-0 trees hash to 0, which matches equals, since equals compares only roots for
		// them.
		if (height == 0)
			return 0;
		final int p = nodeToParent.hashCode();
		// (p << 5) - p is 31 * p.
		return (p << 5) - p + root.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tree<?> other = (Tree<?>) obj;
		if (!root.equals(other.root))
			return false;
		if (height == 0)
			return other.height == 0;
		if (height != other.height)
			return false;
		if (!nodeToParent.equals(other.nodeToParent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return toString(null);
	}

	public <V> String toString(final Map<N, V> map) {
		final StringBuilder s = new StringBuilder();
		// "*" marks a leaf and "+" marks an inner node.
		s.append("----").append(isLeaf(root) ? "* " : "+ ").append(root);
		final V value = map == null ? null : map.get(root);
		if (value != null)
			s.append(' ').append(value);
		s.append('\n');
		// lasts records, per column, whether that ancestor was a last child. A true column prints
		// blanks and a false one prints a vertical bar.
		printLevel(root, s, new LinkedList<Boolean>(Arrays.asList(true)), map);
		return s.toString();
	}

	private <V> void printLevel(final N node, final StringBuilder s, final LinkedList<Boolean> lasts, final Map<N, V> map) {
		final ExtraSet<N> directChildren = directChildren(node);
		if (directChildren != null) {
			Iterator<N> itr = directChildren.iterator();
			while (itr.hasNext()) {
				N child = itr.next();
				for (final boolean l : lasts)
					if (l)
						s.append("    ");
					else
						s.append("|   ");
				s.append("|   ").append('\n');
				for (final boolean l : lasts)
					if (l)
						s.append("    ");
					else
						s.append("|   ");
				if (itr.hasNext())
					s.append("+---");
				else
					s.append("\\---");
				s.append(isLeaf(child) ? "* " : "+ ").append(child);
				final V value = map == null ? null : map.get(child);
				if (value != null)
					s.append(' ').append(value);
				s.append('\n');
				// The flag is pushed before recursing and popped after, so sibling rows keep the
				// right columns.
				lasts.add(!itr.hasNext());
				printLevel(child, s, lasts, map);
				lasts.pollLast();
			}
		}
	}

	/**
	 * Quick test program to see some debug output for a generated tree
	 * @param args Program arguments, ignored
	 */
	public static void main(String[] args) {
		// A null map yields a single-node tree.
		final Tree<String> e = new Tree<>("X", (Map<String, String>) null);
		System.out.println(e);

		@SuppressWarnings("boxing")
		final Tree<String> t = new Tree<>("A", new String[][] { { "B", "A" }, { "C", "A" }, { "D", "A" }, { "E", "B" }, { "F", "B" }, { "G", "E" }, { "H", "E" }, { "I", "D" }, { "J", "I" },
				{ "K", "I" }, { "L", "A" }, { "M", "J" }, { "N", "M" }, });
		System.out.println("Hierarchy:");
		System.out.println(t);
		System.out.println("All nodes:");
		System.out.println(t.nodes());

		System.out.println("Height:");
		System.out.println(t.height());
		for (final String node : t.nodes()) {
			System.out.println("\n**********\nNode: " + node);
			System.out.println("Distances:");
			final Map<String, String> distances = new HashMap<>();
			for (final String other : t.nodes()) {
				final int d = t.distance(node, other);
				distances.put(other, d == 0 ? "<===" : "(" + d + ", " + (t.isLeaf(other) ? "leaf" : "contains " + node + ": " + (t.allChildren(other).contains(node))) + ")");
			}
			System.out.println(t.toString(distances));
			System.out.println("isInBranch:");
			final Map<String, String> isInBranch = new HashMap<>();
			for (final String other : t.nodes())
				if (t.isInBranch(other, node))
					isInBranch.put(other, "[in branch]");
			System.out.println(t.toString(isInBranch));
			System.out.println("Direct parent: " + t.directParent(node));
			System.out.println("All parents: " + t.allParents(node));
			System.out.println("Direct children: " + t.directChildren(node));
			final Collection<String> allChildren = t.allChildren(node);
			System.out.println("All children: " + allChildren);
			System.out.println("Children size: " + (allChildren == null ? "n/a" : allChildren.size()));
			for (int j = 1; j <= t.height(); j++) {
				final Collection<String> partialChildren = t.allChildren(node, j);
				System.out.println("\tAll children till depth " + j + ": " + partialChildren);
				System.out.println("\tChildren till depth " + j + " size: " + (partialChildren == null ? "n/a" : partialChildren.size()));
			}
		}
		System.out.println(t.subTree(Arrays.asList("J", "B", "E", "L")));
	}
}
