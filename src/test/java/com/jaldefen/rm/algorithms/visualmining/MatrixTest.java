/*
 * Tests a matrix view of transaction–item pairs: how it orders rows and columns, its text form,
 * the size and cell colours of its images, and writing an image to a PNG file. Most tests start
 * from the sorted flat sample, then change flipped cells, selections or the order before they
 * render. Image tests find each cell through the Coord set that toImage fills, then read one pixel
 * inside that cell.
 */
package com.jaldefen.rm.algorithms.visualmining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Cluster;
import com.jaldefen.rm.algorithms.clustering.Samples;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flat sample: u1 and u2 hold a, b, c; u3 holds a, b; u4 holds c, d; u5 holds d. */
class MatrixTest {

	/**
	 * Each call builds and sorts a new matrix, so no test sees another test's flips or selections.
	 */
	static Matrix<String, String> sorted() {
		Matrix<String, String> m = Matrix.newMatrix(Samples.flat());
		m.sort();
		return m;
	}

	/**
	 * The message supplier prints the list only when the assertion fails.
	 */
	static <X> void assertNextTo(List<X> list, X x1, X x2) {
		assertEquals(1, Math.abs(list.indexOf(x1) - list.indexOf(x2)), list::toString);
	}

	@Test
	void sortGroupsTheElementsOfTheSameClusters() {
		Matrix<String, String> m = sorted();
		assertEquals(5, m.sortedTransactions().size());
		assertEquals(Set.of("u1", "u2", "u3", "u4", "u5"), new HashSet<>(m.sortedTransactions()));
		assertEquals(4, m.sortedItems().size());
		assertEquals(Set.of("a", "b", "c", "d"), new HashSet<>(m.sortedItems()));
		// u1 and u2 hold the same items, and a and b are held by the same transactions, so sorting
		// must put each pair side by side.
		assertNextTo(m.sortedTransactions(), "u1", "u2");
		assertNextTo(m.sortedItems(), "a", "b");

		// After this sort with a given tuple, the test checks only that no transaction is repeated
		// and that both grouped pairs are adjacent.
		m.sort(Tuple.tuple(Arrays.asList("u4", "u5"), Arrays.asList("d")));
		assertEquals(5, new HashSet<>(m.sortedTransactions()).size());
		assertNextTo(m.sortedTransactions(), "u1", "u2");
		assertNextTo(m.sortedTransactions(), "u4", "u5");

		PairExtraSet<String, String> pairs = Samples.flat();
		List<Cluster<String, String>> clusters = new ArrayList<>();
		// The cluster's sets come from convert on the sample's own universes, so they share its
		// indices.
		clusters.add(new SimpleCluster<>(pairs.allTransactions().convert(Arrays.asList("u1", "u2")), pairs.allItems().convert(Arrays.asList("a", "b", "c"))));
		m.sort(clusters);
		assertEquals(Set.of("u1", "u2"), new HashSet<>(m.sortedTransactions()));
		assertEquals(Set.of("a", "b", "c"), new HashSet<>(m.sortedItems()));
		// u1 is already in the order, so only u5 is added, at index 2 after u1 and u2; adding d
		// brings the items to 4.
		m.addTransactionsAndItems(Arrays.asList("u5", "u1"), Arrays.asList("d"));
		assertEquals(Arrays.asList("u5"), m.sortedTransactions().subList(2, 3));
		assertEquals(4, m.sortedItems().size());
		assertThrows(RuntimeException.class, () -> m.replaceSortedItems(new ArrayList<>()));
		assertThrows(RuntimeException.class, () -> m.replaceSortedTransactions(null));
	}

	@Test
	void textSymbols() {
		Matrix<String, String> m = Matrix.newMatrix(Samples.flat());
		// A matrix with no order yet cannot print itself.
		assertThrows(RuntimeException.class, m::toString);
		m.replaceSortedTransactions(Arrays.asList("u1", "u3", "u4"));
		m.replaceSortedItems(Arrays.asList("a", "c", "d"));
		m.flipped().add("u1", "a");
		m.flipped().add("u4", "a");
		m.flipped().add("u1", "c");
		m.flipped().add("u1", "d");
		m.selected(Matrix.SelectionColor.GREEN).add("u3", "a");
		m.selected(Matrix.SelectionColor.GREEN).add("u3", "c");
		m.selected(Matrix.SelectionColor.ORANGE).add("u1", "c");
		m.selected(Matrix.SelectionColor.ORANGE).add("u1", "d");
		// filled: #, flipped: . (empty: *), selected: + (empty: -), flipped and selected: ' (empty: :)
		assertEquals("Sorted transactions: [u1, u3, u4]\nSorted items: [a, c, d]\nMatrix:\n+---+\n|.+*|\n|'-#|\n|: #|\n+---+\n", m.toString());
		// An empty pair set also makes toString throw.
		assertThrows(RuntimeException.class, () -> Matrix.newMatrix(PairExtraSet.newPairSet(new Object[0][], true)).toString());
	}

	/**
	 * Reads the pixel two pixels right of and below the cell's top-left corner; an AssertionError
	 * is thrown when no coord matches both names.
	 */
	static int rgb(BufferedImage image, Set<Matrix<String, String>.Coord> coords, String transaction, String item) {
		for (Matrix<String, String>.Coord c : coords)
			if (transaction.equals(c.getTransaction()) && item.equals(c.getItem()))
				return image.getRGB(c.getX1() + 2, c.getY1() + 2);
		throw new AssertionError("no cell " + transaction + ", " + item);
	}

	@Test
	void imageSizes() {
		Matrix<String, String> m = sorted();
		// 5 columns and 4 rows of 2-pixel cells, no grid, 4-pixel headers, 1-pixel borders
		BufferedImage small = m.toImage(Matrix.ScaleFactor.SMALL);
		// Transactions are the 5 columns: 1 + 4 + 1 + 10 + 1 = 17 pixels wide. The 4 item rows
		// give 1 + 4 + 1 + 8 + 1 = 15 pixels high.
		assertEquals(1 + 4 + 1 + 5 * 2 + 1, small.getWidth());
		assertEquals(1 + 4 + 1 + 4 * 2 + 1, small.getHeight());
		BufferedImage transposed = m.toImage(Matrix.ScaleFactor.SMALL_TRANSPOSED);
		assertEquals(small.getHeight(), transposed.getWidth());
		assertEquals(small.getWidth(), transposed.getHeight());
		BufferedImage noHeader = m.toImage(Matrix.ScaleFactor.MEDIUM_NO_HEADER);
		// There are 5-pixel cells with one grid line between neighbours: 1 + 25 + 4 + 1 = 31 wide
		// and 1 + 20 + 3 + 1 = 25 high.
		assertEquals(1 + 5 * 5 + 4 + 1, noHeader.getWidth());
		assertEquals(1 + 4 * 5 + 3 + 1, noHeader.getHeight());
		assertEquals(69, Matrix.maxElementCount(Matrix.ScaleFactor.LARGE, 1000, false));
		assertEquals(490, Matrix.maxElementCount(Matrix.ScaleFactor.SMALL_NO_HEADER, 1000, true));
	}

	@Test
	void cellColoursCoordsLevelsAndHeatMap() {
		Matrix<String, String> m = sorted();
		// u4 holds c and d, so (u4, a) is an empty flipped cell and (u4, c) is a filled flipped
		// one.
		m.flipped().add("u4", "a");
		m.flipped().add("u4", "c");
		m.selected(Matrix.SelectionColor.RED).add("u3", "a");
		Set<Matrix<String, String>.Coord> coords = new HashSet<>();
		BufferedImage image = m.toImage(Matrix.ScaleFactor.LARGE, coords);
		// 20 cells, 5 column headers, 4 row headers
		assertEquals(29, coords.size());
		assertEquals(Color.BLACK.getRGB(), rgb(image, coords, "u1", "a"));
		assertEquals(Color.WHITE.getRGB(), rgb(image, coords, "u5", "a"));
		assertEquals(Matrix.SelectionColor.RED.getFilled(), rgb(image, coords, "u3", "a"));
		assertEquals(new Color(20, 20, 20).getRGB(), rgb(image, coords, "u4", "a"));
		assertEquals(new Color(230, 230, 230).getRGB(), rgb(image, coords, "u4", "c"));
		// Every coord lies inside the image and contains its own bottom-left corner.
		for (Matrix<String, String>.Coord c : coords)
			assertTrue(c.getX2() < image.getWidth() && c.getY2() < image.getHeight() && c.contains(c.getX1(), c.getY2()));

		m.clearSelections();
		assertTrue(m.selected(Matrix.SelectionColor.RED).isEmpty());
		image = m.toImage(Matrix.ScaleFactor.LARGE, coords);
		// With the red selection cleared, (u3, a) shows as a plain filled cell again.
		assertEquals(Color.BLACK.getRGB(), rgb(image, coords, "u3", "a"));

		Map<String, Double> transactionLevels = new HashMap<>();
		for (String t : m.sortedTransactions())
			transactionLevels.put(t, (double) t.charAt(1));
		Map<String, Double> itemLevels = new HashMap<>();
		for (String i : m.sortedItems())
			itemLevels.put(i, (double) i.charAt(0));
		// level bars are 9 cells long
		BufferedImage levels = m.toImage(Matrix.ScaleFactor.LARGE, null, null, null, null, transactionLevels, itemLevels, null, null, null, null);
		// Each level bar adds 9 × 12 = 108 pixels on its axis.
		assertEquals(image.getWidth() + 9 * 12, levels.getWidth());
		assertEquals(image.getHeight() + 9 * 12, levels.getHeight());

		Map<Pair<String, String>, Double> red = new HashMap<>();
		red.put(new Pair<>("u1", "b"), 1d);
		red.put(new Pair<>("u2", "b"), 2d);
		// The highest value, 2, shows as full red and the lowest, 1, as white; (u3, b) is not in
		// the map and stays filled black.
		image = m.toImage(Matrix.ScaleFactor.LARGE, coords, red);
		assertEquals(Color.RED.getRGB(), rgb(image, coords, "u2", "b"));
		assertEquals(Color.WHITE.getRGB(), rgb(image, coords, "u1", "b"));
		assertEquals(Color.BLACK.getRGB(), rgb(image, coords, "u3", "b"));
	}

	@Test
	void toFileWritesAReadablePng(@TempDir Path dir) throws Exception {
		BufferedImage image = sorted().toImage(Matrix.ScaleFactor.MEDIUM);
		File png = dir.resolve("matrix.png").toFile();
		Matrix.toFile(image, Matrix.FileFormat.PNG, png);
		BufferedImage read = ImageIO.read(png);
		assertEquals(image.getWidth(), read.getWidth());
		// The centre pixel must survive the write and the read back.
		assertEquals(image.getRGB(image.getWidth() / 2, image.getHeight() / 2), read.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		// A file named .gif does not match the PNG format and is rejected.
		assertThrows(IllegalArgumentException.class, () -> Matrix.toFile(image, Matrix.FileFormat.PNG, dir.resolve("matrix.gif").toFile()));
	}
}
