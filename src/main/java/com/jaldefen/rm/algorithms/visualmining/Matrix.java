package com.jaldefen.rm.algorithms.visualmining;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IntegerExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.intset.FastIntSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Cluster;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.premining.PseudoCluster;
import com.jaldefen.rm.algorithms.utilities.TaskPool;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * A matrix view of a bipartite graph, i.e. of a set of (transaction,item) pairs.
 * <p>
 * Entities are organized in a matrix where transactions are displayed in columns, and items in rows. Each cell of
 * the matrix corresponds to a transaction/item pair. The matrix can be converted to a BufferedImage. Some of the
 * paremeters of the conversion allow to visually emphasize some selected entities or some particular attributes of
 * transactions and items (e.g. using icons or levels), or some higher-level similarity among transactions and items
 * (e.g.
 * grouping).
 * Selection is needed for bookkeeping of graphical actions in interactive tools and fo defining areas in the
 * matrix related to drill down to primary data. Selections are stored in the sets returned by selected(),
 * selectedTransactions() and selectedItems(), and flushed by clearSelections().
 *
 */
public class Matrix<T,I> {

	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Software" + "\n"
			+"5725-T18"	+ "\n"
			+ "(C)Copyright Acme Software 2014-2016." + "\n"
			+ "US Government Users Restricted Rights - Use, duplication or" + "\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Acme Software." + "\n\n";
	
	/**
	 * Maximum number of pseudo clusters used when sorting the matrix.
	 */
	private final int MAX_PSEUDO_ROLES=5000;
	
	/**
	 * Lookup strings for matrix elements, used only by toString() method.
	 * 'Flipped' elements refer to negative evidence, i.e. to the fact that
	 * a certain transaction-item pair did NOT appear. 
	 * 'Selected' elements are highlighted in GUIs (selection needed in
	 * case of interactive tools).
	 */
	private final String CHAR_FILLED = "#";
	private final String CHAR_EMPTY = " ";
	private final String CHAR_FILLED_SELECTED = "+";
	private final String CHAR_EMPTY_SELECTED = "-";
	private final String CHAR_FILLED_FLIPPED = ".";
	private final String CHAR_EMPTY_FLIPPED = "*";
	private final String CHAR_FILLED_FLIPPED_AND_SELECTED = "'";
	private final String CHAR_EMPTY_FLIPPED_AND_SELECTED = ":";

	/**
	 * Selection color, used for visually emphasizing selections in GUI tools.
	 * For each color, we have a main color for selection borders, and four other
	 * colors used to highlight the Matrix elements.
	 * 
	 */
	public static enum SelectionColor {

		BLUE(Color.BLUE),
		GREEN(Color.GREEN),
		RED(Color.RED),
		CYAN(Color.CYAN), 
		MAGENTA(Color.MAGENTA),
		YELLOW(Color.YELLOW), 
		ORANGE(Color.ORANGE);

		@Override
		public String toString() {
			// Example: BLUE becomes "Blue".
			String original = super.toString();
			return original.charAt(0) + original.toLowerCase().substring(1, original.length());
		}

		private final Color main;
		private final int border;
		private final int filled;
		private final int emptyFlipped;
		private final int empty;
		private final int filledFlipped;
		private final int headerBackground;
		private final int headerForeground;
		
		private SelectionColor(final Color color) {
			this.main=color;
			// Only the hue of the base color is kept. Filled cells get a dark shade (brightness
			// 0.5), empty cells a pale one (saturation 0.5), and flipped cells in-between shades.
			final float hue=Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), new float[3])[0]; 
			this.border=color.getRGB();
			this.filled = Color.HSBtoRGB(hue, 1.0f, 0.5f);
			this.empty = Color.HSBtoRGB(hue, 0.5f, 1.0f);
			this.filledFlipped = Color.HSBtoRGB(hue, 0.7f, 1.0f);
			this.emptyFlipped = Color.HSBtoRGB(hue, 1.0f, 0.7f);
			this.headerBackground = Color.HSBtoRGB(hue, 0.7f, 0.7f);
			this.headerForeground = Color.WHITE.getRGB();
		}
		
		public Color getMain() {
			return main;
		}
		public int getBorder() {
			return border;
		}
		public int getFilled() {
			return filled;
		}
		public int getEmptyFlipped() {
			return emptyFlipped;
		}
		public int getEmpty() {
			return empty;
		}
		public int getFilledFlipped() {
			return filledFlipped;
		}
		public int getHeaderBackground() {
			return headerBackground;
		}
		public int getHeaderForeground() {
			return headerForeground;
		}

	}

	/**
	 * Matrix color conventions
	 */
	private static final int COLOR_EMPTY = Color.white.getRGB();
	private static final int COLOR_FILLED = Color.black.getRGB();
	private static final int COLOR_EMPTY_FLIPPED = new Color(20, 20, 20).getRGB(); // another intensity for negative evidences
	private static final int COLOR_FILLED_FLIPPED = new Color(230, 230, 230).getRGB(); // another intensity for negative evidences
	private static final int COLOR_BORDER_LINE = Color.black.getRGB();
	private static final int COLOR_GRID_LINE = Color.gray.getRGB();
	private static final int COLOR_FLIPPED_SIGNS = Color.gray.getRGB();
	private static final int COLOR_HEADER_NAME = Color.black.getRGB();

	private static final int COLOR_HEADER_BACKGROUND = Color.LIGHT_GRAY.getRGB();
	
	/**
	 * Header text and economy
	 */
	private static final int FONT_SIZE = 10;
	private static final Font FONT_HEADER = new Font("SansSerif", Font.PLAIN, FONT_SIZE);
	private static final int MIN_HEADER_LABEL_HEIGHT = 12;
	private static final int MAX_HEADER_LABEL_WIDTH = 100;
	private static final String ELLIPSIS="...";
	
	/**
	 * Level bars
	 */
	private static final int LEVEL_BAR_SCALE = 9;
	private static final int COLOR_LEVEL_BAR = Color.blue.getRGB();
	private static final int DEFAULT_COLOR_LEVEL_BAR_BACKGROUND = Color.white.getRGB();
	
	/**
	 * Supported file formats
	 */
	public enum FileFormat {

		BMP ("bmp"), 
		JPG ("jpg"),
		PNG ("png"),
		GIF ("gif"),
		WBMP ("wbmp");
		
		// Extension
		String ext;
		
		private FileFormat(String ext) {
			this.ext = ext;
		}

	}

	/**
	 * Scale factor, used for setting a number of geometric parameters
	 * in the layout of the Matrix when converted to an image. Some of 
	 * these parameters  have an impact on image quality: the cell size 
	 * should be greater than 1, grid line size should be non negative and 
	 * not to highly relevant, while selection border line size should be
	 * non negative and not too much relevant.
	 *
	 */
	public static enum ScaleFactor {

		SMALL (2, 0, 1, true,  false,  0), 
		MEDIUM(5, 1, 2, true,  false,  1),
		LARGE (12, 1, 3, true,  false,  2),
		
		SMALL_TRANSPOSED (2, 0, 1, true,  true,  0), 
		MEDIUM_TRANSPOSED(5, 1, 2, true,  true,  1),
		LARGE_TRANSPOSED (12, 1, 3, true,  true,  2),

		SMALL_NO_HEADER (2, 0, 1, false,  false,  0), 
		MEDIUM_NO_HEADER(5, 1, 2, false,  false,  1),
		LARGE_NO_HEADER (12, 1, 3, false,  false,  2),
		
		SMALL_TRANSPOSED_NO_HEADER (2, 0, 1, false,  true, 0), 
		MEDIUM_TRANSPOSED_NO_HEADER(5, 1, 2, false,  true,  1),
		LARGE_TRANSPOSED_NO_HEADER (12, 1, 3, false,  true,  2);

		private final int cellSize;
		private final int gridLineSize;
		private final int selectionBorderLineSize;
		private final boolean drawHeader;
		private final boolean transposed;
		private final int flippedSignLineSize;
		private final int borderLineSize;

		private ScaleFactor(final int cellSize, 
				final int gridLineSize, 
				final int selectionBorderLineSize, 
				final boolean drawHeader,
				final boolean transposed,
				final int flippedSignLineSize) {
			// Any other values are rejected, so every constant keeps grid lines at 0 or 1 px and
			// selection borders at 0..3 px.
			if (cellSize < 1 ||  gridLineSize < 0	||  gridLineSize > 1 ||  selectionBorderLineSize < 0
					|| selectionBorderLineSize > 3|| flippedSignLineSize < 0) {
				throw new IllegalArgumentException();
			}
			this.cellSize = cellSize;
			this.gridLineSize = gridLineSize;
			this.selectionBorderLineSize = selectionBorderLineSize;
			this.drawHeader = drawHeader;
			this.transposed = transposed;
			this.flippedSignLineSize = flippedSignLineSize;
			// Always 1 px. The selection code tests xLeft==1 and yTop==1, the first position
			// inside this border.
			this.borderLineSize = 1;
		}
		
	}
	
	/**
	 * Container for coordinate info and the associated matrix element,
	 * used for interactive tools based on pointing-and-selection by mouse.
	 */
	public class Coord {
		
		int x1;
		int y1;
		int x2;
		int y2;
		
		/**
		 * Both are set for a cell; for a header exactly one of them is set.
		 */
		T transaction; // null if on item header
		I item; // null if on transaction header
		
		public Coord(int x1, int y1, int x2, int y2, T transaction, I item) {
			this.x1=x1; this.y1=y1; this.x2=x2; this.y2=y2;
			this.transaction=transaction; this.item=item;
		}
		
		public int getX1() { return x1; }
		public int getY1() { return y1; }
		public int getX2() { return x2; }
		public int getY2() { return y2; }
		
		public T getTransaction() { return transaction; }
		public I getItem() { return item; }
		
		/**
		 * Both ends are inclusive, matching the x2/y2 values stored by toImage().
		 */
		public boolean contains(int x, int y) {
			return x1<=x && x<=x2 && y1<=y && y<=y2;
		}
		
		@Override
		public String toString() {
			return String.format("(x1=%d, y1=%d, x2=%d, y2=%d, transaction=%s, item=%s)", x1, y1, x2, y2, transaction, item);
		}
		
	}
	
	private List<T> sortedTransactions;
	private List<I> sortedItems;
	
	private PairExtraSet<T,I> pairs;
	
	// Pairs marked as negative evidence
	private final PairExtraSet<T,I> flipped;	

	@SuppressWarnings("unchecked")
	private final PairExtraSet<T,I>[] selected=new PairExtraSet[SelectionColor.values().length];
	
	@SuppressWarnings("unchecked")
	private final Set<T>[] selectedTransactions=new HashSet[SelectionColor.values().length];
	
	@SuppressWarnings("unchecked")
	private final Set<I>[] selectedItems=new HashSet[SelectionColor.values().length];
	
	// Icons for row/column headers
	private Map<T,BufferedImage> transactionImages;
	private Map<I,BufferedImage> itemImages;
	
	// Customize the background color of a column header	
	private List<Integer> customizeColumnColor;
		
	// The font metrics
	private final FontMetrics fm;

	/**
	 * Load the transaction images
	 * @param transactionImages the transaction images
	 */
	public void setTransactionImages(Map<T, BufferedImage> transactionImages) {
		
		// Icons are always scaled into the LARGE cell box (12x12), since row icons are drawn only
		// when cells are at least 12 px tall. Each call replaces the whole map.
		this.transactionImages=new HashMap<T, BufferedImage>();
		for (Map.Entry<T, BufferedImage> entry : transactionImages.entrySet() ) {
			T key= entry.getKey();
			BufferedImage image= entry.getValue();
			
			//scale the image and load it
			this.transactionImages.put(key, scaleImage(image, ScaleFactor.LARGE.cellSize, ScaleFactor.LARGE.cellSize, Color.LIGHT_GRAY));			
		}
	}
	
	/**
	 * Load the item images
	 * @param itemImages the item Images
	 */
	public void setItemImages(Map<I, BufferedImage> itemImages) {
		
		this.itemImages=new HashMap<I, BufferedImage>();
		for (Map.Entry<I, BufferedImage> entry : itemImages.entrySet() ) {
			I key= entry.getKey();
			BufferedImage image= entry.getValue();
			
			//scale the image and load it
			this.itemImages.put(key,scaleImage(image, ScaleFactor.LARGE.cellSize, ScaleFactor.LARGE.cellSize, Color.LIGHT_GRAY));
		}
	}	
	
	/**
	 * Scale a BufferedImage, keeping its aspect ratio.
	 * @param img
	 * @param width
	 * @param height
	 * @param background
	 * @return the new icon
	 */
	public BufferedImage scaleImage(BufferedImage img, final int width,	final int height, Color background) {
		final int imgWidth = img.getWidth();
		final int imgHeight = img.getHeight();
		
		int adjWidth=width;
		int adjHeight=height;
		// Aspect ratios are compared by cross-multiplication, and the result fits inside width x
		// height. Example: 40x20 into 12x12 gives 12x6.
		if (imgWidth*adjHeight < imgHeight*adjWidth) {
			adjWidth = imgWidth*adjHeight/imgHeight;
		} else {
			adjHeight = imgHeight*adjWidth/imgWidth;
		}
		final BufferedImage newImage = new BufferedImage(adjWidth, adjHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = newImage.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
			g.setBackground(background);
			g.clearRect(0, 0, adjWidth, adjHeight);
			g.drawImage(img, 0, 0, adjWidth, adjHeight, null );
		} finally {
			try { g.dispose(); } catch( Exception e )
			{ e.printStackTrace(); }
		}
		return newImage;
	}

	
	public Matrix(final PairExtraSet<T,I> pairs) {
		if (pairs==null) {
			throw new NullPointerException();
		}	
		/* Get the font metrics */
		final Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		// A 1x1 offscreen image supplies the font metrics, so label widths can be measured without
		// a display.
		g.setFont(FONT_HEADER);
		this.fm = g.getFontMetrics();
		this.pairs=pairs;
		// flipped and the selection sets are created once here and are only ever cleared
		// afterwards. References returned by flipped() and selected() keep reflecting the matrix
		// state.
		this.flipped=pairs.empty();
		for (int j=0; j<SelectionColor.values().length; j++) {
			this.selected[j]=pairs.empty();
			this.selectedTransactions[j]=new HashSet<T>();
			this.selectedItems[j]=new HashSet<I>();
		}
	}
	
	public static <XT, XI> Matrix<XT,XI> newMatrix(final PairExtraSet<XT,XI> pairs) {
		return new Matrix<XT,XI>(pairs);
	}
	
	/**
	 * We return a string view of the matrix, especially for sanity check; organized rows of symbols, one for 
	 * each (transaction,item) pair. Similar to toImage() output.
	 */
	@Override
	public String toString() {
		if (pairs.isEmpty()) {
			throw new RuntimeException("empty pairs");
		}
		if (sortedTransactions==null || sortedItems==null) {
			throw new RuntimeException("no sorted items and/or transactions, first call sort()");
		} 
		if (sortedTransactions.isEmpty() || sortedItems.isEmpty()) {
			throw new RuntimeException("unexpected empty sorted lists");
		}
		
		final StringBuilder s=new StringBuilder();
		s.append("Sorted transactions: ");
		s.append(sortedTransactions);
		s.append("\n");
		s.append("Sorted items: ");
		s.append(sortedItems);
		s.append("\n");
		s.append("Matrix:");
		s.append("\n");
		s.append(CHAR_FILLED_SELECTED); // corner
		// The frame reuses the selection symbols: '+' at the corners and '-' along the top and
		// bottom.
		for (int i=0; i<sortedTransactions.size(); i++) {
			s.append(CHAR_EMPTY_SELECTED); // top border
		}
		s.append(CHAR_FILLED_SELECTED); // corner
		s.append("\n");
		for (final I item : sortedItems) {
			s.append("|"); // left border
			for (final T transaction : sortedTransactions) {
				final Pair<T,I> pair=new Pair<T,I>(transaction, item);
				final boolean isFilled=pairs.contains(pair);
				final boolean isFlipped=flipped.contains(pair);
				boolean isSelected=false; // for at least one of the SelectionColors
				for (final SelectionColor color : SelectionColor.values()) {
					isSelected |= selected[color.ordinal()].contains(pair);
				}
				if (isFilled) { // a feature/touchpoint
					if (isFlipped) { // correspond to a negative evidence occurrence
						if (isSelected) {
							s.append(CHAR_FILLED_FLIPPED_AND_SELECTED);
						} else {
							s.append(CHAR_FILLED_FLIPPED);
						}
					} else if (isSelected) {
						s.append(CHAR_FILLED_SELECTED);
					} else {
						s.append(CHAR_FILLED);
					}
				} else if (isFlipped) { // correspond to a negative evidence occurrence
					if (isSelected) {
						s.append(CHAR_EMPTY_FLIPPED_AND_SELECTED);
					} else {
						s.append(CHAR_EMPTY_FLIPPED);
					}
				} else if (isSelected) {
					s.append(CHAR_EMPTY_SELECTED);
				} else {
					s.append(CHAR_EMPTY);			
				}
			}
			s.append("|"); // right border
			s.append("\n");
		}
		s.append(CHAR_FILLED_SELECTED); // corner
		for (int i=0; i<sortedTransactions.size(); i++) {
			s.append(CHAR_EMPTY_SELECTED); // underline
		}
		s.append(CHAR_FILLED_SELECTED); // corner
		s.append("\n");
		return s.toString();
	}
	
	/**
	 * Writes a BufferedImage to the given file, in the prescribed format.
	 * 
	 * @param img A BufferedImage, obtained by the output of toImage() or by an
	 * 		      incremental modifications of some of the above.
	 * @param format Prescribes a file format for bitmap graphics; it must match the file extension.
	 * @param f A file to write to. If it exists, it will be overwritten.
	 * @throws IOException
	 * @see FileFormat
	 * @see Matrix#toImage(ScaleFactor)
	 */
	public static void toFile(final BufferedImage img, FileFormat format, final File f) throws IOException {
		if (img==null) { // silent error
			return;
		}
		// The check is case-sensitive: "chart.PNG" fails for PNG, and JPG accepts only ".jpg".
		if (!f.getPath().endsWith("."+format.ext)) {
			throw new IllegalArgumentException("inconsistent file extension");
		}
		ImageIO.write(img, format.ext, f);		
	}
	
	public BufferedImage toImage(final ScaleFactor scale) {
		return toImage(scale, null, null, null, null, null, null, null, null, null, null);
	}
	
	public BufferedImage toImage(final ScaleFactor scale, final Set<Coord> coords) {
		return toImage(scale, coords, null, null, null, null, null, null, null, null, null);
	}
	
	public BufferedImage toImage(final ScaleFactor scale, final Set<Coord> coords, final Map<Pair<T,I>, Double> redLevels) {
		return toImage(scale, coords, redLevels, null, null, null, null, null, null, null, null);
	}	
		
	/**
	 * Converts the matrix into a bitmap object with specified geometry and colors parameters.
	 * <p>
	 * Flipped cells get a gray sign: a cross on empty cells, a horizontal bar on filled cells.
	 * <p>
	 * Transaction and item levels are drawn as bars beside the matrix.
	 * <p>
	 * 
	 * The conversion depends on:
	 * <ol>
	 * <li>data in the Matrix (pairs, selections, flipped);
	 * <li>geometry and layout (ScaleFactor);
	 * <li>additional entity info (entity-to-String and entity-to-icon maps).
	 * </ol>
	 * 
	 * @param scale A geometry and layout configurator.
	 * @param coords - Filled during image conversion with the pixel area of each cell and header, together with
	 * 		the associated transaction and item. Nothing is collected if a <code>null</code> value is supplied.
	 * @param redLevels Cell levels shown as heat-map colors.
	 * @param greenLevels Cell levels shown as heat-map colors.
	 * @param blueLevels Cell levels shown as heat-map colors.
	 * @param transactionLevels Levels drawn as bars for transactions.
	 * @param itemLevels Levels drawn as bars for items.
	 * @param transactionToName A string label associated to transaction.
	 * @param itemToName A string label associated to item.
	 * @param background Background of the level bars area.
	 * @param numberFormat Format of the level values.
	 * 
	 * @return The converted matrix.
	 * @see ScaleFactor
	 * @see Matrix.Coord
	 */
	public BufferedImage toImage(final ScaleFactor scale, 
			final Set<Coord> coords, 
			final Map<Pair<T,I>, Double> redLevels,
			final Map<Pair<T,I>, Double> greenLevels,
			final Map<Pair<T,I>, Double> blueLevels,
			final Map<T,Double> transactionLevels,
			final Map<I,Double> itemLevels,
			final Map<T,String> transactionToName,
			final Map<I,String> itemToName,
			Integer background,
			NumberFormat numberFormat) {

		if (this.pairs.isEmpty()) {
			throw new RuntimeException("empty pairs");
		}
		if (sortedTransactions==null || sortedItems==null) {
			throw new RuntimeException("no sorted items and/or transactions, first call sort()");
		} 
		if (sortedTransactions.isEmpty() || sortedItems.isEmpty()) {
			throw new RuntimeException("unexpected empty sorted lists");
		}
		
		/************************
		 * Setup variables & inherits
		 ************************/
			
		// Possibly replace the current pairs, flipped, and selected sets with
		// those obtained from intersection with the extended set sortedTransaction x sortedItems,
		// which tends to be smaller, but more costly to build.
		PairExtraSet<T,I> pairs=this.pairs;
		PairExtraSet<T,I> flipped=this.flipped;
		PairExtraSet<T,I>[] selected=this.selected;
		// Building the mask costs one pair per visible cell, so it is done only when the full
		// transaction x item space is more than twice the visible one. Example: 1000 x 200 =
		// 200000 against 100 x 50 = 5000 visible cells builds a 5000-pair mask. The long casts
		// keep the products from overflowing int. Only the local copies are replaced; the fields
		// stay untouched.
		if ((long)pairs.allTransactions().size()*(long)pairs.allItems().size() > 2L*(long)sortedItems.size()*(long)sortedTransactions.size()) { 
			final List<Pair<T,I>> tmp=new ArrayList<Pair<T,I>>();
			for (final T t : sortedTransactions) {
				for (final I i : sortedItems) {
					tmp.add(new Pair<T,I>(t,i));
				}
			}
			final PairExtraSet<T,I> mask=this.pairs.convert(tmp);
			pairs=this.pairs.intersection(mask);
			flipped=this.flipped.intersection(mask);
			selected=(PairExtraSet<T,I>[])new PairExtraSet[SelectionColor.values().length];
			for (int j=0; j<SelectionColor.values().length; j++) {
				selected[j]=this.selected[j].intersection(mask);
			}
		}
		
		// Several details depend on the orientation
		final int rows=!scale.transposed?sortedItems.size():sortedTransactions.size();
		final int cols=!scale.transposed?sortedTransactions.size():sortedItems.size();

		// For each row/column: is it related to any selection? Which?
		final Set<Integer>[] selectedCols=new Set[SelectionColor.values().length]; // union over colors
		final Set<Integer>[] selectedRows=new Set[SelectionColor.values().length]; // union over colors
		for (int i=0; i<selectedCols.length; i++) {
			selectedCols[i]=new HashSet<Integer>();
			selectedRows[i]=new HashSet<Integer>();
		}
		// Per color, a row or column is marked when any of its cells is selected or its
		// transaction or item is selected itself. These marks only color the headers.
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {
				if (!scale.transposed) { 
					final T transaction=sortedTransactions.get(c);
					final I item=sortedItems.get(r);
					for (final SelectionColor color : SelectionColor.values()) {
						if (selected[color.ordinal()].contains(transaction, item)) {
							selectedCols[color.ordinal()].add(c);
							selectedRows[color.ordinal()].add(r);
						}
						if (selectedTransactions[color.ordinal()].contains(transaction)) {
							selectedCols[color.ordinal()].add(c);							
						}
						if (selectedItems[color.ordinal()].contains(item)) {
							selectedRows[color.ordinal()].add(r);							
						}
					}
				} else {
					final T transaction=sortedTransactions.get(r);
					final I item=sortedItems.get(c);
					for (final SelectionColor color : SelectionColor.values()) {
						if (selected[color.ordinal()].contains(transaction, item)) {
							selectedCols[color.ordinal()].add(c);
							selectedRows[color.ordinal()].add(r);
						}
						if (selectedTransactions[color.ordinal()].contains(transaction)) {
							selectedRows[color.ordinal()].add(r);	
						}
						if (selectedItems[color.ordinal()].contains(item)) {
							selectedCols[color.ordinal()].add(c);							
						}
					}
				}
			}
		}

		// For each cell: is that related to a filkled pair? Is that flipped? Selected? Colored?
		boolean[][] isFilled=new boolean[rows][cols];
		boolean[][][] isSelected=new boolean[SelectionColor.values().length][rows][cols];
		boolean[][] isFlipped=new boolean[rows][cols];

		// For each cell: levels and possibly colors due to heat maps
		int[][] cellLevels=null;
		double maxRedLevel = -Double.MAX_VALUE;
		double minRedLevel = Double.MAX_VALUE;
		double maxGreenLevel = -Double.MAX_VALUE;
		double minGreenLevel = Double.MAX_VALUE;
		double maxBlueLevel = -Double.MAX_VALUE;
		double minBlueLevel = Double.MAX_VALUE;
		// Min and max cover every value in each map, including pairs outside the sorted lists, so
		// the color scale does not depend on which cells are visible.
		if (redLevels!=null || greenLevels!=null || blueLevels!=null) {
			cellLevels=new int[rows][cols];
			if (redLevels!=null) {
				for (final double level : redLevels.values()) {
					if (maxRedLevel < level) maxRedLevel=level;
					if (minRedLevel > level) minRedLevel=level;
				}
			}
			if (greenLevels!=null) {
				for (final double level : greenLevels.values()) {
					if (maxGreenLevel < level) maxGreenLevel=level;
					if (minGreenLevel > level) minGreenLevel=level;
				}
			}
			if (blueLevels!=null) {
				for (final double level : blueLevels.values()) {
					if (maxBlueLevel < level) maxBlueLevel=level;
					if (minBlueLevel > level) minBlueLevel=level;
				}
			}			
		}		
		
		// Detect relevant cell levels
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {

				final Pair<T,I> pair=new Pair<T,I>(sortedTransactions.get(!scale.transposed?c:r), sortedItems.get(!scale.transposed?r:c));
				
				// May be empty
				isFilled[r][c]=pairs.contains(pair);
				isFlipped[r][c]=flipped.contains(pair);
				for (final SelectionColor color : SelectionColor.values()) {
					isSelected[color.ordinal()][r][c]=selected[color.ordinal()].contains(pair);
				}
				
				// May be null
				if (cellLevels!=null) {
					int redLevel=-1;
					int greenLevel=-1;
					int blueLevel=-1;
					Double redValue;
					if (redLevels!=null && (redValue=redLevels.get(pair))!=null) {
						// The smallest value in the map gives 255 (no tint) and the largest gives
						// 0 (full tint). Example: red values spanning 2..10 map 6 to 255 -
						// round(4*255/8) = 127. A level of -1 means the pair has no value in that
						// map.
						redLevel=255-(int)Math.round((redValue-minRedLevel)*255/(maxRedLevel-minRedLevel));
					}
					Double greenValue;					
					if (greenLevels!=null && (greenValue=greenLevels.get(pair))!=null) {					
						greenLevel=255-(int)Math.round((greenValue-minGreenLevel)*255/(maxGreenLevel-minGreenLevel));
					}
					Double blueValue;					
					if (blueLevels!=null && (blueValue=blueLevels.get(pair))!=null) {
						blueLevel=255-(int)Math.round((blueValue-minBlueLevel)*255/(maxBlueLevel-minBlueLevel));
					}
					if (redLevel==-1 && greenLevel==-1 && blueLevel==-1) {
						cellLevels[r][c]=0;
					} else {
						if (redLevel==-1) redLevel=255;
						if (greenLevel==-1) greenLevel=255;
						if (blueLevel==-1) blueLevel=255;
						// Each level lowers the two other channels. A lone red level L gives (255,
						// L, L), so the largest red value yields pure red and the smallest yields
						// white.
						cellLevels[r][c]=new Color(
							Math.min(greenLevel, blueLevel), 
							Math.min(redLevel, blueLevel), 
							Math.min(redLevel, greenLevel)).getRGB();
					}
				}
			}
		}

		// Find a cell color emphasizing selection, negative-features and possibly heat-map colors 
		// Colors with levels color is imposed, as is for other cases is blended if selected more than once
		int[][] colorMap=new int[rows][cols];
		for (int r=0; r<rows; r++) {
			for (int c=0; c<cols; c++) {
				Integer cell=null;
				// Color.getRGB() always carries alpha 0xFF, so a computed heat color is never 0.
				// The 0 written above can only mean the cell has no level.
				if (cellLevels!=null && cellLevels[r][c]!=0) { // prevail over filled & featured, etc
					cell=cellLevels[r][c];
				} else if (isFilled[r][c]) { // Filled pair
					if (isFlipped[r][c]) { // Negative evidence 
						for (final SelectionColor color : SelectionColor.values()) {
							if (isSelected[color.ordinal()][r][c]) {
								cell=additiveColorMixing(cell, color.filledFlipped);
							}
						}
						if (cell==null) { // Flipped without selection
							cell=COLOR_FILLED_FLIPPED;
						}
					} else { // Positive evidence
						for (final SelectionColor color : SelectionColor.values()) {
							if (isSelected[color.ordinal()][r][c]) {
								cell=additiveColorMixing(cell, color.filled);
							}
						}
						if (cell==null) { // Not flipped nor selected
							cell=COLOR_FILLED;
						}
					}
				} else { // Not filled pair
					if (isFlipped[r][c]) {
						for (final SelectionColor color : SelectionColor.values()) {
							if (isSelected[color.ordinal()][r][c]) {
								cell=additiveColorMixing(cell, color.emptyFlipped);
							}
						}
						if (cell==null) { // Flipped without selection
							cell=COLOR_EMPTY_FLIPPED;
						}
					} else {
						for (final SelectionColor color : SelectionColor.values()) {
							if (isSelected[color.ordinal()][r][c]) {
								cell=additiveColorMixing(cell, color.empty);
							}
						}
						if (cell==null) { // Neither selected nor flipped
							cell=COLOR_EMPTY;
						}
					}
				}
				colorMap[r][c]=cell;
			}
		}
		
		// Compute header size, actually a square around the header's string.
		int colHeaderSize = 0;
		int rowHeaderSize = 0;
		if (scale.drawHeader) {
			// Names are measured only when cells are tall enough for text (12 px, the LARGE
			// variants). Widths are capped at 100 px and, whenever headers are drawn, raised to at
			// least two cells.
			if (scale.cellSize>=MIN_HEADER_LABEL_HEIGHT) {
				for (int i=0; i<cols; i++) {
					colHeaderSize = Math.max(colHeaderSize, stringWidth(!scale.transposed?getName(i, sortedTransactions, transactionToName):getName(i, sortedItems, itemToName)));
				}
				for (int i=0; i<rows; i++) {
					rowHeaderSize = Math.max(rowHeaderSize, stringWidth(!scale.transposed?getName(i, sortedItems, itemToName):getName(i, sortedTransactions, transactionToName)));
				}
				colHeaderSize = Math.min(colHeaderSize, MAX_HEADER_LABEL_WIDTH);
				rowHeaderSize = Math.min(rowHeaderSize, MAX_HEADER_LABEL_WIDTH);
			}
			colHeaderSize = Math.max(colHeaderSize, scale.cellSize * 2);
			rowHeaderSize = Math.max(rowHeaderSize, scale.cellSize * 2);
		}

		final int levelBarHeight = scale.cellSize * LEVEL_BAR_SCALE;
		
		// Levels
		int[] rowLevels = null;
		int[] colLevels = null;
		if (transactionLevels!=null) {
			final int[] lvl=new int[sortedTransactions.size()];
			double min = Double.MAX_VALUE;
			double max = (-Double.MAX_VALUE);
			for (final double level : transactionLevels.values()) {
				if (max < level) max=level;
				if (min > level) min=level;
			}
			for (int index = 0; index < sortedTransactions.size(); index++) {
				// Bars scale linearly from the smallest level in the map (0 px) to the largest
				// (levelBarHeight px). Example: LARGE gives 12*9 = 108 px, and levels 0..50 map 20
				// to round(20*108/50) = 43 px. Min and max cover every map value, shown or not.
				// Every sorted transaction needs an entry, because a missing one unboxes null.
				lvl[index]=(int)Math.round((transactionLevels.get(sortedTransactions.get(index))-min)*levelBarHeight/(max-min));
			}
			// When transposed, transactions are rows, so their bars go in the strip to the right;
			// otherwise they go in the strip below.
			if (scale.transposed) {
				rowLevels=lvl;
			} else {
				colLevels=lvl;
			}
		}
		if (itemLevels!=null) {
			final int[] lvl=new int[sortedItems.size()];
			double min = Double.MAX_VALUE;
			double max = (-Double.MAX_VALUE);
			for (final double level : itemLevels.values()) {
				if (max < level) max=level;
				if (min > level) min=level;
			}
			for (int index = 0; index < sortedItems.size(); index++) {
				// Same scaling as the transaction levels; every sorted item needs an entry in
				// itemLevels.
				lvl[index]=(int)Math.round((itemLevels.get(sortedItems.get(index))-min)*levelBarHeight/(max-min));
			}
			if (scale.transposed) {
				colLevels=lvl;
			} else {
				rowLevels=lvl;
			}
		}

		// Compute image size
		final int imageWidth = scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + 
				cols * scale.cellSize + (cols-1) * scale.gridLineSize + scale.borderLineSize + (rowLevels!=null?levelBarHeight:0);
		// Width is the outer border, header and header separator, then cells with one grid line
		// fewer than cells, then the outer border and the optional bar strip; height follows the
		// same pattern. Example: MEDIUM, 10 columns, no header: 1+0+0+50+9+1 = 61 px; with header,
		// rowHeaderSize becomes 10, giving 72 px.
		final int imageHeight = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + 
				rows * scale.cellSize + (rows-1) * scale.gridLineSize + scale.borderLineSize + (colLevels!=null?levelBarHeight:0);

		final BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

		/************************
		 * Paint cells
		 ************************/
		for (int c=0; c<cols; c++) {
			for (int r=0; r<rows; r++) {

				final int x=scale.borderLineSize+ rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + c * scale.cellSize + c * scale.gridLineSize;
				final int y=scale.borderLineSize+ colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + r * scale.cellSize + r * scale.gridLineSize;

				if (coords!=null) { // Add coordinates of this cell
					// Bounds are inclusive: a cell covers cellSize pixels, so x2 = x+cellSize-1.
					// Grid-line pixels belong to no Coord.
					coords.add(new Coord(x, y, 
							x+scale.cellSize-1,
							y+scale.cellSize-1, 
							sortedTransactions.get(!scale.transposed?c:r), 
							sortedItems.get(!scale.transposed?r:c)));
				}
				
				for (int xs = 0; xs < scale.cellSize; xs++) {
					for (int ys = 0 ;ys < scale.cellSize; ys++) {
						// Fill with the color computed above
						image.setRGB(x + xs, y + ys, colorMap[r][c]);										
					}
				}

			}
		}
		
		/************************
		 * Draw flipped signs
		 ************************/
		for (int c=0; c<cols; c++) {
			for (int r=0; r<rows; r++) {
				if (isFlipped[r][c]) {
					
					final int x=scale.borderLineSize+ rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + c * scale.cellSize + c * scale.gridLineSize;
					final int y=scale.borderLineSize+ colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + r * scale.cellSize + r * scale.gridLineSize;

					// Leave a one-pixel margin inside the cell, hence 1...cellSize-1, rather than 0...cellSize
					for (int k=1; k<scale.cellSize-1; k++) {
						for (int s=0; s<scale.flippedSignLineSize; s++) {
							// The vertical bar is drawn only on empty cells, the horizontal bar always:
							// empty flipped cells show a cross, filled flipped cells a horizontal bar.
							if (!isFilled[r][c]) {
							    image.setRGB(x + s - scale.flippedSignLineSize/2 + scale.cellSize/2, 
										     y + k, 
									         COLOR_FLIPPED_SIGNS);							    
							}
							image.setRGB(x + k, 
									 	 y + s - scale.flippedSignLineSize/2 + scale.cellSize/2, 
			
									 	 COLOR_FLIPPED_SIGNS);
						}
					}

				}
			}
		}
		// These per-cell arrays are no longer read; isSelected is kept because the selection
		// outlines still need it.
		isFilled=null;
		isFlipped=null;
		cellLevels=null;
		colorMap=null;
		
		/************************
		 * Draw the outer borders
		 ************************/
		// Draw top & bottom
		for (int x = 0; x < imageWidth - (rowLevels!=null?levelBarHeight:0); x++) {
			// The outer frame stops short of the level bar strips. With headers, a second line
			// separates the headers from the cells.
			image.setRGB(x, 0, COLOR_BORDER_LINE);
			image.setRGB(x, imageHeight - 1 - (colLevels!=null?levelBarHeight:0), COLOR_BORDER_LINE);
			if (scale.drawHeader) {
				image.setRGB(x, scale.borderLineSize+ colHeaderSize, COLOR_BORDER_LINE);
			}
		}
		// Draw right & left
		for (int y = 0; y < imageHeight - (colLevels!=null?levelBarHeight:0); y++) {
			image.setRGB(0, y, COLOR_BORDER_LINE);
			image.setRGB(imageWidth - 1 - (rowLevels!=null?levelBarHeight:0), y, COLOR_BORDER_LINE);
			if (scale.drawHeader) {
				image.setRGB(scale.borderLineSize + rowHeaderSize, y, COLOR_BORDER_LINE);
			}
		}

		/************************
		 * Draw grid
		 ************************/
		if (scale.gridLineSize > 0) {
			
			// Horizontal lines
			for (int x = scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0); 
					x < imageWidth - scale.borderLineSize - (rowLevels!=null?levelBarHeight:0); x++) {
				for (int y = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + scale.cellSize; 
						y < imageHeight - scale.borderLineSize - (colLevels!=null?levelBarHeight:0); 
						y += scale.cellSize + scale.gridLineSize) {
					image.setRGB(x , y, COLOR_GRID_LINE);
				}
			}

			// Vertical lines
			for (int x = scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + scale.cellSize; 
					x < imageWidth - scale.borderLineSize - (rowLevels!=null?levelBarHeight:0); 
					x += scale.cellSize + scale.gridLineSize) {
				for (int y = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0); 
						y < imageHeight - scale.borderLineSize - (colLevels!=null?levelBarHeight:0); y++) {
							
					image.setRGB(x, y, COLOR_GRID_LINE);
				}
			}

		}

		/************************
		 * Draw header
		 ************************/
		if (scale.drawHeader) {

			// Draw vertical grid-lines in the column header
			for (int x = scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + scale.cellSize; 
					x < imageWidth - scale.borderLineSize - (rowLevels!=null?levelBarHeight:0); 
					x += scale.cellSize + scale.gridLineSize) {
				for (int y = scale.borderLineSize; y < scale.borderLineSize + colHeaderSize; y++) {
					image.setRGB(x, y, COLOR_GRID_LINE);
				}
			}
			
			// Draw horizontal grid-lines in the row header
			for (int x = scale.borderLineSize; x < scale.borderLineSize + rowHeaderSize; x++) {
				for (int y = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + scale.cellSize; 
						y < imageHeight - scale.borderLineSize - (colLevels!=null?levelBarHeight:0); 
						y += scale.cellSize + scale.gridLineSize) {
					image.setRGB(x, y, COLOR_GRID_LINE);
				}
			}
			
			// Fill the top-left corner
			for (int x = scale.borderLineSize; x < scale.borderLineSize + rowHeaderSize; x++) {
				for (int y = scale.borderLineSize; y < scale.borderLineSize + colHeaderSize; y++) {
					image.setRGB(x, y, COLOR_GRID_LINE);
				}
			}
			
			for (int c=0; c<cols; c++) {
				
				// Mix the header colors of all selections covering this column
				Integer bkgColor=null;
				Integer fgdColor=null;
				for (final SelectionColor color : SelectionColor.values()) {
					if (selectedCols[color.ordinal()].contains(c)) {
						bkgColor=additiveColorMixing(bkgColor, color.headerBackground);
						fgdColor=additiveColorMixing(fgdColor, color.headerForeground);
					}
				}
				if (bkgColor==null || fgdColor==null) {
					// A custom column color list is used only when its size equals the number of
					// drawn columns, and only for columns no selection covers. Row headers have no
					// such option.
					if (customizeColumnColor!=null && customizeColumnColor.size()==cols) {
						bkgColor=customizeColumnColor.get(c);
						fgdColor=COLOR_HEADER_NAME;
					} else {
						bkgColor=COLOR_HEADER_BACKGROUND;
						fgdColor=COLOR_HEADER_NAME;					
					}
				}
				
				
				BufferedImage stringImage = drawIconAndString(null,  
											scale.cellSize>=MIN_HEADER_LABEL_HEIGHT ? 
											!scale.transposed ? 
													getName(c, sortedTransactions, transactionToName) : 
													getName(c, sortedItems, itemToName) : 
											"",
											colHeaderSize, scale.cellSize, bkgColor, fgdColor);

				final int x=scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + c * scale.cellSize + c * scale.gridLineSize;
				final int y=scale.borderLineSize + colHeaderSize;

				if (coords!=null) { // Add coordinates of this header cell
					// Column header areas run from just inside the top border (y-colHeaderSize =
					// borderLineSize) down to just above the separator. Item is null unless
					// transposed.
					coords.add(new Coord(x, y-colHeaderSize, 
							x+scale.cellSize-1,
							y-1, 
							!scale.transposed?sortedTransactions.get(c):null,
							!scale.transposed?null:sortedItems.get(c)));
				}

				// Column labels are drawn rotated, reading upwards
				for (int xHeader = 0; xHeader < colHeaderSize; xHeader++) {
					for (int yHeader = 0; yHeader < scale.cellSize; yHeader++) {
						// Label pixel (xHeader, yHeader) goes to (x+yHeader, y-1-xHeader). The
						// start of the text sits just above the header separator, and the top of
						// the text faces left.
						image.setRGB(x + yHeader, 
								     y - (xHeader + 1), 
								     stringImage.getRGB(xHeader, yHeader) 
								     );
					}		
				}
			}
			
			for (int r=0; r<rows; r++) {
				
				// Mix the header colors of all selections covering this row
				Integer bkgColor=null;
				Integer fgdColor=null;
				for (final SelectionColor color : SelectionColor.values()) {
					if (selectedRows[color.ordinal()].contains(r)) {
						bkgColor=additiveColorMixing(bkgColor, color.headerBackground);
						fgdColor=additiveColorMixing(fgdColor, color.headerForeground);
					}
				}			
				if (bkgColor==null || fgdColor==null) {
					bkgColor=COLOR_HEADER_BACKGROUND;
					fgdColor=COLOR_HEADER_NAME;
				}

				BufferedImage stringImage=null;
				if (!scale.transposed) {
					// Icons are drawn only for item rows. The text gets the width the icon leaves,
					// so the joined image is exactly rowHeaderSize wide, as the copy loop below
					// reads.
					stringImage = drawIconAndString(
							scale.cellSize>=MIN_HEADER_LABEL_HEIGHT ? getIcon(r, sortedItems, itemImages) : null, 
							scale.cellSize>=MIN_HEADER_LABEL_HEIGHT ? getName(r, sortedItems, itemToName) : "", 
							rowHeaderSize, scale.cellSize, bkgColor, fgdColor);
					if(stringImage==null) System.out.println("NULL");
				} else {
					stringImage =drawIconAndString(
							null, 
							scale.cellSize>=MIN_HEADER_LABEL_HEIGHT ? getName(r, sortedTransactions, transactionToName) : "", 
							rowHeaderSize, scale.cellSize, bkgColor, fgdColor);
				}
				
				final int x=scale.borderLineSize;
				final int y=scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + r * scale.cellSize + r * scale.gridLineSize;

				if (coords!=null) { // Add coordinates of this header cell
					coords.add(new Coord(x, y,
							x+rowHeaderSize-1,
							y+scale.cellSize-1,
							!scale.transposed?null:sortedTransactions.get(r),
							!scale.transposed?sortedItems.get(r):null));
				}

				for (int xHeader = 0; xHeader < rowHeaderSize; xHeader++) {
					for (int yHeader = 0; yHeader < scale.cellSize; yHeader++) {
						image.setRGB(x + xHeader, 
						     	 		y + yHeader, 
						     	 		stringImage.getRGB(xHeader, yHeader));
						
					}		
				}
			}
		}
		
		/************************
		 * Draw Selection
		 ************************/
		for (final SelectionColor color : SelectionColor.values()) {
			final int colorIndex = color.ordinal();
			// Outlines are drawn color by color in enum order, so where outlines of different
			// colors meet, the later color overwrites the earlier one.
			if (!selected[colorIndex].isEmpty()) {
				for (int c=0; c<cols; c++) {
					for (int r=0; r<rows; r++) {
						
						// Move on non-selected cell
						if (!isSelected[colorIndex][r][c]) {
							continue;
						}
					
						// Main parameters
						// Coordinates: x left-to-right, y top-to-bottom
						int xLeft		= scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + (scale.cellSize + scale.gridLineSize) * c;	
						int xRight		= xLeft + scale.cellSize;
						int yTop        = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + (scale.cellSize + scale.gridLineSize) * r;	
						int yBottom		= yTop + scale.cellSize;
						
						// borderLineSize is 1, so xLeft==1 only for the first column when no
						// header is drawn. Shifting right by selectionBorderLineSize-1 makes the
						// outline start at x=0 instead of running into negative coordinates.
						// Example: line size 3 draws at x = 2, 1, 0.
						if (xLeft==1) {
							xLeft+=scale.selectionBorderLineSize-1;
						}
						// This is the mirror of the left case: the last column's outline is pulled
						// inward so it stays inside the outer border. With level bars present, it
						// also stays out of the bar strip.
						if (xRight==imageWidth-1-(rowLevels!=null?levelBarHeight:0)) {
							xRight-=scale.selectionBorderLineSize-1;
						}
						if (yTop==1) {
							yTop+=scale.selectionBorderLineSize-1;
						}
						if (yBottom==imageHeight-1-(colLevels!=null?levelBarHeight:0)) {
							yBottom-=scale.selectionBorderLineSize-1;
						}
	
						// Secondary parameter - neighborhood array
						boolean hasLeftLine=c==0 || !isSelected[colorIndex][r][c-1];
						boolean hasRightLine=c==cols-1 || !isSelected[colorIndex][r][c+1]; 
						boolean hasTopLine=r==0 || !isSelected[colorIndex][r-1][c];
						boolean hasBottomLine=r==rows-1 || !isSelected[colorIndex][r+1][c];
						// A corner is drawn only where both adjoining lines are drawn and the
						// diagonal cell is not selected in the same color.
						boolean hasTopLeftCorner = hasTopLine && hasLeftLine &&
								(r==0 || c==0 || !isSelected[colorIndex][r-1][c-1]);
						boolean hasTopRightCorner = hasTopLine && hasRightLine &&
								(r==0 || c==cols-1 || !isSelected[colorIndex][r-1][c+1]);
						boolean hasBottomLeftCorner = hasBottomLine && hasLeftLine &&
								(r==rows-1 || c==0 || !isSelected[colorIndex][r+1][c-1]);
						boolean hasBottomRightCorner = hasBottomLine && hasRightLine &&
								(r==rows-1 || c==cols-1 || !isSelected[colorIndex][r+1][c+1]);
						
						// Draw border lines
						if (hasLeftLine) {
							// When the neighbour above or below is also selected, the side line
							// also runs through the grid gap. Adjacent selected cells then share
							// one continuous outline instead of a dashed one.
							for (int y=yTop-(!hasTopLine?scale.gridLineSize:0); y<yBottom+(!hasBottomLine?scale.gridLineSize:0); y++) {
								for (int k=0; k<scale.selectionBorderLineSize; k++) {
									image.setRGB(xLeft-1-k, y, color.border);
								}
							}
						}
						if (hasRightLine) {
							for (int y=yTop-(!hasTopLine?scale.gridLineSize:0); y<yBottom+(!hasBottomLine?scale.gridLineSize:0); y++) {
								for (int k=0; k<scale.selectionBorderLineSize; k++) {
									image.setRGB(xRight+k, y, color.border);
								}
							}
						}
						if (hasTopLine) {
							for (int x=xLeft-(!hasLeftLine?scale.gridLineSize:0); x<xRight+(!hasRightLine?scale.gridLineSize:0); x++) {
								for (int k=0; k<scale.selectionBorderLineSize; k++) {
									image.setRGB(x, yTop-1-k, color.border);
								}
							}
						}
						if (hasBottomLine) {
							for (int x=xLeft-(!hasLeftLine?scale.gridLineSize:0); x<xRight+(!hasRightLine?scale.gridLineSize:0); x++) {
								for (int k=0; k<scale.selectionBorderLineSize; k++) {
									image.setRGB(x, yBottom+k, color.border);
								}
							}
						}
						
						// Draw corners
						final int cornerSize=Math.max(1, scale.selectionBorderLineSize-1);
						if (hasTopLeftCorner) {
							for (int k=0; k<cornerSize; k++) {
								for (int j=0; j<cornerSize; j++) {
									image.setRGB(xLeft-1-k, yTop-1-j, color.border);
								}
							}
						}
						if (hasTopRightCorner) {
							for (int k=0; k<cornerSize; k++) {
								for (int j=0; j<cornerSize; j++) {
									image.setRGB(xRight+k, yTop-1-j, color.border);
								}
							}
						}
						if (hasBottomLeftCorner) {
							for (int k=0; k<cornerSize; k++) {
								for (int j=0; j<cornerSize; j++) {
									image.setRGB(xLeft-1-k, yBottom+j, color.border);
								}
							}
						}
						if (hasBottomRightCorner) {
							for (int k=0; k<cornerSize; k++) {
								for (int j=0; j<cornerSize; j++) {
									image.setRGB(xRight+k, yBottom+j, color.border);
								}
							}
						}
						
					}
				}
			}
		}

		/************************
		 * Level values
		 ************************/

		if (background==null) {
			// Defaults are a white strip and English numbers with at most two fraction digits.
			background=DEFAULT_COLOR_LEVEL_BAR_BACKGROUND;
		}

		if (numberFormat==null) {
			numberFormat=NumberFormat.getInstance(Locale.ENGLISH);
			numberFormat.setMaximumFractionDigits(2);
		}
		
		if (rowLevels!=null) { // row levels are transaction levels when transposed
			
			// Draw background
			final int x = scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + 
					cols * scale.cellSize + (cols - 1) * scale.gridLineSize + scale.borderLineSize;
			// The row level strip covers the full image height to the right of the frame; the
			// column strip painted below stops where this strip begins.
			for (int y = 0; y < imageHeight; y++) {
				for (int x1 = x; x1 < imageWidth; x1++) {
					image.setRGB(x1, y, background);
				}
			}

			for (int r=0; r<rows; r++) {
				final int y=scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + r * scale.cellSize + r * scale.gridLineSize;

				// Draw bar
				for (int xs = 0; xs < rowLevels[r]; xs++) {
					for (int ys = 0 ;ys < scale.cellSize; ys++) {
						image.setRGB(x + xs, y + ys, COLOR_LEVEL_BAR);										
					}
				}
				
				// Draw string
				if (scale.cellSize>=MIN_HEADER_LABEL_HEIGHT) {
					final String value=numberFormat.format(scale.transposed?transactionLevels.get(sortedTransactions.get(r)):itemLevels.get(sortedItems.get(r)));
					final int w=stringWidth(value);
					int firstX=0;
					BufferedImage stringImage;
					// A label narrower than its bar is centred inside it with the bar colors
					// swapped; otherwise it starts right after the bar's end. Example: a 43 px bar
					// with a 25 px label starts at 9.
					if (w<rowLevels[r]) {
						firstX=(rowLevels[r]-w)/2;
						stringImage=drawIconAndString(null, value, w, scale.cellSize, COLOR_LEVEL_BAR, DEFAULT_COLOR_LEVEL_BAR_BACKGROUND);
					} else {
						firstX=rowLevels[r];
						stringImage=drawIconAndString(null, value, w, scale.cellSize, background, COLOR_LEVEL_BAR);
					}
					
					for (int xs = 0; xs < w; xs++) {
						for (int ys = 0 ;ys < scale.cellSize; ys++) {
							image.setRGB(x + firstX + xs, y + ys, stringImage.getRGB(xs, ys));										
						}
					}
				}
				
			}
		}
		if (colLevels!=null) { // col levels are item levels when transposed
			
			// Draw background
			final int y = scale.borderLineSize + colHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + 
					rows * scale.cellSize + (rows - 1) * scale.gridLineSize + scale.borderLineSize;
			for (int x = 0; x < imageWidth - (rowLevels!=null?levelBarHeight:0); x++) {
				for (int y1 = y; y1 < imageHeight; y1++) {
					image.setRGB(x, y1, background);
				}
			}

			for (int c=0; c<cols; c++) {
				final int x=scale.borderLineSize + rowHeaderSize + (scale.drawHeader ? scale.borderLineSize : 0) + c * scale.cellSize + c * scale.gridLineSize;

				// Draw bar
				for (int ys = 0; ys < colLevels[c]; ys++) {
					for (int xs = 0 ;xs < scale.cellSize; xs++) {
						image.setRGB(x + xs, y + ys, COLOR_LEVEL_BAR);										
					}
				}

				// Draw string
				if (scale.cellSize>=MIN_HEADER_LABEL_HEIGHT) {
					final String value=numberFormat.format(scale.transposed?itemLevels.get(sortedItems.get(c)):transactionLevels.get(sortedTransactions.get(c)));
					final int w=stringWidth(value);
					int firstY=0;
					BufferedImage stringImage;
					if (w<colLevels[c]) {
						firstY=(colLevels[c]-w)/2;
						stringImage=drawIconAndString(null, value, w, scale.cellSize, COLOR_LEVEL_BAR, background);
					} else {
						firstY=colLevels[c];
						stringImage=drawIconAndString(null, value, w, scale.cellSize, background, COLOR_LEVEL_BAR);
					}
					for (int xs = 0; xs < scale.cellSize; xs++) {
						for (int ys = 0 ;ys < w; ys++) {
							// Label pixel (w-1-ys, xs) lands at (x+xs, y+firstY+ys), so the text
							// reads upwards like the column headers, starting firstY px below the
							// bar's top.
							image.setRGB(x + xs, y + firstY + ys, stringImage.getRGB(w-ys-1, xs));										
						}
					}
				}
				
			}
		}
		

		// Return final image
		return image;
		
	}

	public List<Integer> getCustomizeColumnColor() {
		return customizeColumnColor;
	}

	public void setCustomizeColumnColor(List<Integer> customizeColumnColor) {
		this.customizeColumnColor = customizeColumnColor;
	}



	/**
	 * @param scale
	 * @param pixels
	 * @param levels whether level bars are drawn
	 * @return the maximum number of the elements that can be displayed with the
	 *         selected scale.
	 */
	public static int maxElementCount(final ScaleFactor scale, final int pixels, final boolean levels) {
		// Assumes the widest header (100 px) and adds back one grid line, because n cells need
		// only n-1 separators. Example: LARGE with header, 1000 px, no levels: (1000-1-101+1-1)/13
		// = 69.
		return  (pixels - scale.borderLineSize - (scale.drawHeader ? MAX_HEADER_LABEL_WIDTH + scale.borderLineSize : 0) + scale.gridLineSize - scale.borderLineSize 
				- (levels? scale.cellSize*LEVEL_BAR_SCALE : 0)) / (scale.cellSize + scale.gridLineSize);
	}

	private static <X> String getName(final int index, final List<X> sortedItems, final Map<X, String> itemToName) {

		// Falls back to toString() when there is no map or no name for the element; a null element
		// throws.
		final X item= sortedItems.get(index);
		if (item==null) {
			throw new RuntimeException("Item not found: " + index);
		}
		if (itemToName==null) {
			return item.toString();
		}
		final String res=itemToName.get(item);
		if (res==null) {
			return item.toString();
		}
		return res;
	}

	private static <X> BufferedImage getIcon(int index, List<X> sortedItems, Map<X, BufferedImage> itemToImage) {

		final X item= sortedItems.get(index);
		if (item==null) {
			throw new RuntimeException("Item not found: " + index);
		}
		if (itemToImage==null) {
			return null;
		}
		return itemToImage.get(item);
	}
	
	public static <X> String getAttribute(final int index, final List<X> sortedItems, final int attributePosition, final List<Map<X, String>> itemToAttribute) {

		final X item= sortedItems.get(index);
		if (item==null) {
			throw new RuntimeException("Item not found: " + index);
		}
		if (itemToAttribute==null) {
			return null;
		}
		// Returns null when there is no attribute list or no map at that position, but falls back
		// to toString() when the item has no value in that map. A position outside the list throws
		// from List.get.
		final Map<X, String> itemMap=itemToAttribute.get(attributePosition);
		if (itemMap==null) {
			return null;
		}
		final String res=itemMap.get(item);
		if (res==null) {
			return item.toString();
		}
		return res;
	}
	
	/**
	 * Mixes two RGB colors by taking the maximum of each channel; if one
	 * of them is null, the other one is returned.
	 * Usage:
	 * <pre>
	 *   Integer cell=null;
	 *   for (Type type : Types) {
	 *     if somePredicate(type) {
	 *       cell=additiveColorMixing(cell,someColorForType);
	 *     }
	 *   }
	 * </pre>
	 */
	private static Integer additiveColorMixing(final Integer firstRGB, final Integer secondRGB) {
		if (firstRGB==null) {
			return secondRGB;
		}
		if (secondRGB==null) {
			return firstRGB;
		}
		// Each channel takes the larger value, and the alpha bits are masked out. A mixed result
		// has alpha 0, while a single unmixed color keeps its alpha; TYPE_INT_RGB images and new
		// Color(int) ignore alpha either way. Example: 0x800000 mixed with 0x00C000 gives
		// 0x80C000.
		return Math.max(firstRGB & 0x000000ff, secondRGB & 0x000000ff) | 
				Math.max(firstRGB & 0x0000ff00, secondRGB & 0x0000ff00) | 
				Math.max(firstRGB & 0x00ff0000, secondRGB & 0x00ff0000);
	}
	
	private int stringWidth(final String s) {
		// Adds a one-pixel inset on each side, matching the x offset of 1 used by drawString.
		final int insetSize=1; // horizontal only
		return fm.stringWidth(s)+2*insetSize;
	}
	
	private BufferedImage drawString(final String s, 
			final int width, 
			final int height, 
			final int bkg, 
			final int fgd) {
		final int insetSize=1; // horizontal only
		final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int xHeader = 0; xHeader < width; xHeader++) {
			for (int yHeader = 0; yHeader < height; yHeader++) {
				bi.setRGB(xHeader, yHeader, bkg);
			}		
		}
		if (s!=null && s.length() > 0) {
			final StringBuilder finalString=new StringBuilder(s);
			// Text is cut only when it does not fit whole; characters are dropped from the end
			// until text plus "..." fits the width.
			if (stringWidth(finalString.toString())>width) {
				while (stringWidth(finalString.toString().concat(ELLIPSIS))>width) {
					finalString.delete(finalString.length()-1, finalString.length());
				}
				finalString.append(ELLIPSIS);
			}
			

			Graphics2D g2d = bi.createGraphics();
			g2d.setColor(new Color(fgd));
			g2d.setFont(FONT_HEADER);
			g2d.drawString(finalString.toString(),
					insetSize,
					g2d.getFontMetrics().getMaxAscent()-2);
			g2d.dispose();
		}
		return bi;
	}
	
	private BufferedImage drawIconAndString(final BufferedImage icon, 
			final String s, 
			final int width, 
			final int height, 
			final int bkg, 
			final int fgd) {
		
		if (icon==null) {
			return drawString(s, width, height, bkg, fgd);
		}
		// The icon goes on the left, and the text fills the remaining width.
		final BufferedImage bi = drawString(s, width-icon.getWidth(), height, bkg, fgd);
		return joinBufferedImage(icon, bi);
	}
		
	private BufferedImage joinBufferedImage(final BufferedImage buffImage1,
			final BufferedImage buffImage2) {
		// the image is put side by side
		final int width = buffImage1.getWidth() + buffImage2.getWidth();
		// Height is the taller of the two, and the light gray fill shows below an image that is
		// shorter.
		final int height = Math.max(buffImage1.getHeight(), buffImage2.getHeight());

		final BufferedImage newImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		final Graphics2D g2 = newImage.createGraphics();
		final Color oldColor = g2.getColor();

		// draw a background
		g2.setPaint(Color.LIGHT_GRAY);
		g2.fillRect(0, 0, width, height);

		// draw both images

		g2.setColor(oldColor);

		g2.drawImage(buffImage1, null, 0, 0);
		g2.drawImage(buffImage2, null, buffImage1.getWidth(), 0);
		g2.dispose();

		return newImage;
	}

	
	/**
	 * Appends to sortedTransactions and sortedItems, respectively, the given transactions and items that are
	 * not already present, in their iteration order.
	 * @param newTransactions Transactions possibly missing from sortedTransactions.
	 * @param newItems Items possibly missing from sortedItems.
	 */
	public void addTransactionsAndItems(final Collection<T> newTransactions, final Collection<I> newItems) {
		if (newTransactions!=null && !newTransactions.isEmpty()) {
			// Insertion order is kept and duplicates in the input are dropped. sort() or a replace
			// call must come first, so the sorted lists exist.
			final LinkedHashSet<T> diff=new LinkedHashSet<T>(newTransactions);
			diff.removeAll(sortedTransactions);
			sortedTransactions.addAll(diff);
		}
		if (newItems!=null && !newItems.isEmpty()) {
			final LinkedHashSet<I> diff=new LinkedHashSet<I>(newItems);
			diff.removeAll(sortedItems);
			sortedItems.addAll(diff);
		}
	}
	
	/**
	 * Getters and reference methods
	 */
	public List<I> sortedItems() {
		if (sortedItems==null) {
			throw new RuntimeException("first call sort()!");
		}
		if (sortedItems.isEmpty()) {
			throw new RuntimeException("unexpected empty sorted lists");
		}
		return sortedItems;
	}
	
	/**
	 * Replaces the current ordering of items. Current ordering is retained if an
	 * exception is thrown. Current ordering of transactions is not modified.
	 * @param newList New item ordering, a List of distinct items in "this" matrix
	 */
	public void replaceSortedItems(final List<I> newList) {
		if (newList==null || newList.isEmpty()) {
			throw new RuntimeException("empty or null item list");
		}

		// A RandomAccess list is kept by reference, so later changes made by the caller show up
		// here. Other lists are copied into an ArrayList, since toImage() reads by index. The list
		// must accept addAll if addTransactionsAndItems() is called later.
		if (newList instanceof RandomAccess) {
			sortedItems = newList;
		} else {
			sortedItems = new ArrayList<I>(newList);
		}
		
	}

	public List<T> sortedTransactions() {
		if (sortedTransactions==null) {
			throw new RuntimeException("first call sort()!");
		}
		if (sortedTransactions.isEmpty()) {
			throw new RuntimeException("unexpected empty sorted lists");
		}
		return sortedTransactions;
	}

	/**
	 * Replaces the current ordering of transactions.
	 * @param newList Transaction ordering, a List of distinct transactions in "this" matrix
	 * @see Matrix#replaceSortedItems(List)
	 */
	public void replaceSortedTransactions(final List<T> newList) {
		if (newList==null || newList.isEmpty()) {
			throw new RuntimeException("empty or null transaction list");
		}
		
		if (newList instanceof RandomAccess) {
			sortedTransactions = newList;
		} else {
			sortedTransactions = new ArrayList<T>(newList);
		}
		
	}
	
	/**
	 * Getters and reference mathods
	 */
	public PairExtraSet<T,I> flipped() {
		return flipped;
	}

	/**
	 * This returns the live set; adding pairs to it selects them for the next toImage() or
	 * toString().
	 */
	public PairExtraSet<T,I> selected(final SelectionColor color) {
		return selected[color.ordinal()];
	}

	public Set<T> selectedTransactions(final SelectionColor color) {
		return selectedTransactions[color.ordinal()];
	}

	public Set<I> selectedItems(final SelectionColor color) {
		return selectedItems[color.ordinal()];
	}
	
	/**
	 * Flush cumulative selection state
	 */
	public void clearSelections() {
		// The sets are cleared rather than replaced, so references from selected(),
		// selectedTransactions() and selectedItems() remain valid.
		for (final SelectionColor color : SelectionColor.values()) {
			selected[color.ordinal()].clear();
			selectedTransactions[color.ordinal()].clear();
			selectedItems[color.ordinal()].clear();
		}
	}
	
	/**
	 * Sorts items and transactions of the Matrix.
	 * This method pre-mines the matrix into pseudo clusters in order to catch sort-of compact parts of the
	 * matrix contents before ordering it.
	 */
	public void sort() {
		// An explicit null array makes tuples null, so only pseudo clusters drive the ordering.
		sort((Tuple.TwoTuple<Collection<T>,Collection<I>>[])null);
	}
	
	public <CT extends Collection<T>,CI extends Collection<I>> void sort(final Tuple.TwoTuple<CT,CI>... tuples) {
		List<? extends Cluster<T,I>> clusters;
		
		List<PseudoCluster<T,I>> pseudoClusters=new ArrayList<PseudoCluster<T,I>>(PseudoCluster.pseudoClustersOf(this.pairs));
		Collections.sort(pseudoClusters, PseudoCluster.FREQUENCY_COMPARATOR);
		
		
		// Limit the pseudoroles elements to MAX_PSEUDO_ROLES:
		if(pseudoClusters.size() > MAX_PSEUDO_ROLES){
			// Only the first 5000 in frequency-comparator order shape the ordering. Elements of
			// the dropped ones are still appended at the end of sort() if they are involved in
			// pairs.
			List<PseudoCluster<T, I>> firstPseudoClusters = new ArrayList<PseudoCluster<T, I>>(MAX_PSEUDO_ROLES) ;
			for (int i= 0; i<MAX_PSEUDO_ROLES; i++){
				firstPseudoClusters.add(pseudoClusters.get(i));
			}
			pseudoClusters = firstPseudoClusters;
		}
		
		
		clusters=pseudoClusters;
		// Tuple clusters come after the pseudo clusters, last tuple first. A tuple with a null or
		// empty side adds no cluster.
		if (tuples!=null) { // append clusters built from the given transactions x items, last tuple first
			final List<Cluster<T,I>> newClusters;
			if (clusters==null || clusters.isEmpty()) {
				newClusters=new ArrayList<Cluster<T,I>>(tuples.length+1);
			} else {
				newClusters=new ArrayList<Cluster<T,I>>(clusters.size()+tuples.length+1);
				newClusters.addAll(clusters);
			}
			for (int i=tuples.length-1; i>=0; i--) {
				if (tuples[i].first!=null && !tuples[i].first.isEmpty() && tuples[i].second!=null && !tuples[i].second.isEmpty()) {
					newClusters.add(new SimpleCluster<T,I>(pairs.allTransactions().convert(tuples[i].first), pairs.allItems().convert(tuples[i].second)));
				}
			}
			clusters=newClusters;
		}
		// This replaces both sorted lists with only the clustered elements; the call below appends
		// the rest.
		sort(clusters);
		
		// Append the involved transactions and items that no cluster covered
		this.addTransactionsAndItems(pairs.involvedTransactions(), pairs.involvedItems());
	}
	
	/**
	 * Order the transactions and the items according to the list of sorted clusters.
	 * Pairs, flipped, selected, selectedTransactions, selectedItems are NOT modified.
	 */
	@SuppressWarnings("unchecked")
	public void sort(final List<? extends Cluster<T,I>> sortedClusterList) { 
		// Intermediate mappings of transactions and items to the clusters, indexed by cluster ids
		final CollectionMap<T,Integer,IntegerExtraSet> transactionToClusters=CollectionMap.newCollectionMap(new IntegerExtraSet(new FastIntSet()));
		// These map each element to the set of ids of the clusters that contain it.
		final CollectionMap<I,Integer,IntegerExtraSet> itemToClusters=CollectionMap.newCollectionMap(new IntegerExtraSet(new FastIntSet()));
	
		// Element querying
		for (int i=0; i<sortedClusterList.size(); i++) {
			
			// A cluster's position in the list is its id, so earlier clusters get smaller ids.
			final Cluster<T,I> r = sortedClusterList.get(i);				
			for (final T u : r.transactions()) {
				transactionToClusters.putItem(u, i);
			}
			for (final I p : r.items()) {
				itemToClusters.putItem(p, i);
			}
			
		}
			
		// Transactions and items are ordered in parallel. If either task fails, the pool is killed
		// and the cause is rethrown inside a RuntimeException.
		final TaskPool tp=new TaskPool();
		final Future<List<T>> transactionFuture=tp.execute(new Sorter<T>(transactionToClusters));
		final Future<List<I>> itemFuture=tp.execute(new Sorter<I>(itemToClusters));
		try {
			sortedTransactions=transactionFuture.get();
			sortedItems=itemFuture.get();
		} catch (final Exception e) {
			tp.killAndShutdown();
			throw new RuntimeException(e);
		}
		tp.shutdown();
	}
	
	private class Sorter<X> implements Callable<List<X>> {

		// From this mapping X elements are easily sorted
		private CollectionMap<X,Integer,IntegerExtraSet> elementToClusterIds;
		
		public Sorter(final CollectionMap<X,Integer,IntegerExtraSet> elementToClusterIds) {
			this.elementToClusterIds=elementToClusterIds;
		}

		/**
		 * Only elements present in elementToClusterIds are returned. Elements in no cluster are
		 * left out here and appended later by sort(). Within a group, order follows HashSet
		 * iteration.
		 */
		@Override
		public List<X> call() {
		
			/*
			 * Elements are grouped by the set of cluster ids they belong to; the groups are then visited
			 * in reverse natural order of their id sets.
			 */
			final CollectionMap<IntegerExtraSet,X,Set<X>> clusterIdsToElements=
					CollectionMap.newCollectionMap(new HashSet<X>());
			clusterIdsToElements.mapValueToKeys(elementToClusterIds);

			final Set<IntegerExtraSet> sortedClusterIds=new TreeSet<IntegerExtraSet>(Collections.<IntegerExtraSet>reverseOrder());
			sortedClusterIds.addAll(clusterIdsToElements.keySet());
			
			// A deque is used because groups are added at either end.
			final LinkedList<X> sortedElements=new LinkedList<X>();
			IntegerExtraSet clusterGroupMin=new IntegerExtraSet(new FastIntSet());
			IntegerExtraSet clusterGroupMax=new IntegerExtraSet(new FastIntSet());
			boolean firstIteration=true;
			
			// After the first group, each group goes to the front if its Jaccard similarity with
			// the current front group is strictly greater than with the current back group; ties
			// go to the back. Example: front {3}, back {1,2}, next {2}: 0 versus 0.5, so it is
			// appended at the back.
			for (final IntegerExtraSet clusterGroup : sortedClusterIds) {

				
				if (firstIteration) { // Bootstrap
					firstIteration=false;
					// An obvious initialization
					clusterGroupMin=clusterGroup;
					clusterGroupMax=clusterGroup;
					for (X item: clusterIdsToElements.get(clusterGroup)) {
						sortedElements.addLast(item);
					}
				} else {
					
					// Put the group at the end whose current boundary group is most similar
					if (clusterGroupMin.jaccardSimilarity(clusterGroup)>clusterGroupMax.jaccardSimilarity(clusterGroup)) {
						for (X item: clusterIdsToElements.get(clusterGroup)) {
							sortedElements.addFirst(item);
						}
						clusterGroupMin=clusterGroup;
					} else {
						for (X item: clusterIdsToElements.get(clusterGroup)) {
							sortedElements.addLast(item);
						}
						clusterGroupMax=clusterGroup;						
					}
				}	
					
			}
			
			return sortedElements;
			
		}
		
	}

}
