package com.jaldefen.rm.algorithms.rolemining.ahp;

import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class provides methods to represent a pair-wise comparison matrix and to calculate priorities and inconsistency
 *
 */
public class WeightMatrix {
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n" +
		"5725-T18\n" +
		"(C)Copyright Example Corp. 2014-2016.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n" +
		"\n";
	
	public static final double WEIGHT_EQUAL_IMPORTANCE = 1d;
	public static final double WEIGHT_MODERATE_IMPORTANCE = 3d;
	public static final double WEIGHT_STRONG_IMPORTANCE = 5d;
	public static final double WEIGHT_VERY_STRONG_IMPORTANCE = 7d;
	public static final double WEIGHT_EXTREME_IMPORTANCE = 9d;
	public static final double MIN_WEIGHT_VALUE = WEIGHT_EQUAL_IMPORTANCE;
	public static final double MAX_WEIGHT_VALUE = WEIGHT_EXTREME_IMPORTANCE;
	
	/**
	 * Also serves as the tolerance for the priority sum and for snapping a near-zero inconsistency
	 * to 0.
	 */
	private static final double MAX_ACCEPTABLE_PRIORITY_ERROR = 1e-4;
	private static final double MAX_ACCEPTABLE_INCONSISTENCY = 0.01;
	private static final int MAX_LOOPS = 10000;
	
	
	private final int elements;
	private final double[][] weights;
	
	
	/**
	 * Divisors for the inconsistency index, keyed by matrix size.
	 */
	private static final Map<Integer, Double> RANDOM_CONSISTENCY_INDEX = new HashMap<Integer, Double>();
	
	static {
		RANDOM_CONSISTENCY_INDEX.put( 3, 0.52);
		RANDOM_CONSISTENCY_INDEX.put( 4, 0.89);
		RANDOM_CONSISTENCY_INDEX.put( 5, 1.11);
		RANDOM_CONSISTENCY_INDEX.put( 6, 1.25);
		RANDOM_CONSISTENCY_INDEX.put( 7, 1.35);
		RANDOM_CONSISTENCY_INDEX.put( 8, 1.40);
		RANDOM_CONSISTENCY_INDEX.put( 9, 1.45);
		RANDOM_CONSISTENCY_INDEX.put(10, 1.49);
		RANDOM_CONSISTENCY_INDEX.put(11, 1.52);
		RANDOM_CONSISTENCY_INDEX.put(12, 1.54);
		RANDOM_CONSISTENCY_INDEX.put(13, 1.56);
		RANDOM_CONSISTENCY_INDEX.put(14, 1.58);
		RANDOM_CONSISTENCY_INDEX.put(15, 1.59);
	}

	/**
	 * Sizes below 3 have no table entry and are rejected. Sizes above 15 use a flat 1.6.
	 */
	private static double randomConsistencyIndex(int elements){
		if(elements < 3){
			throw new RuntimeException("This class must be used with at least 3 elements");
		}
		if(elements > 15){
			return 1.6d;
		}
		return RANDOM_CONSISTENCY_INDEX.get(elements);
	}
	
	
	/**
	 * The constructor
	 * 
	 * @param elements the number of comparable objects
	 * 
	 * <br/><br/><i>Asymptotic computational complexity: O(n^2)</i>
	 */
	public WeightMatrix(int elements){
		if(elements < 3){
			throw new RuntimeException("This class must be used with at least 3 elements");
		}
		this.elements = elements;
		weights = new double[elements][elements];
		for(int i = 0; i < elements; i++){
			weights[i][i] = WEIGHT_EQUAL_IMPORTANCE;
		}
	}

	/**
	 * Computes a consistent weight matrix, given a set of priorities
	 * 
	 * @param priorities the priorities
	 * @return a consistent weight matrix
	 */
	public static WeightMatrix consistentWeightMatrix(double[] priorities){
		double sum = 0d;
		for(double p : priorities){
			sum += p;
			// Every priority must lie in (0, 1] and the total must be within 1e-4 of 1. An empty
			// array fails the sum check, and fewer than three priorities fail in the constructor.
			if(p <= 0 || p > 1){
				throw new IllegalArgumentException("Priorities must between 0 and 1: " + p);
			}
		}
		if(sum < (1 - MAX_ACCEPTABLE_PRIORITY_ERROR) || sum > (1 + MAX_ACCEPTABLE_PRIORITY_ERROR)){
			throw new IllegalArgumentException("The sum of all priorities must be 1 with an error of " + MAX_ACCEPTABLE_PRIORITY_ERROR + ": " + sum);
		}
		double max = 0d;
		WeightMatrix res = new WeightMatrix(priorities.length);
		for(int i=0; i<res.elements; i++){
			for(int j=i+1; j<res.elements; j++){
				// Using p[i] / p[j] makes the matrix exactly consistent: w[i][k] = w[i][j] *
				// w[j][k].
				res.weights[i][j] = priorities[i] / priorities[j]; 
				res.weights[j][i] = priorities[j] / priorities[i]; 
				max = Math.max(max, Math.max(res.weights[i][j], res.weights[j][i]));
			}
		}
		// Ratios above 9 are compressed linearly, so the largest becomes 9 and 1 stays 1, and
		// reciprocals are kept. Example: priorities 0.9, 0.05 and 0.05 give max 18 and coeff 8/17,
		// so 18 becomes 1 + 8/17 * 17 = 9.
		if(max > MAX_WEIGHT_VALUE){
			double coeff = (MAX_WEIGHT_VALUE - 1d) / (max - 1d);
			for(int i=0; i<res.elements; i++){
				for(int j=i+1; j<res.elements; j++){
					if(res.weights[i][j] > 1d){
						res.weights[i][j] = 1d + coeff*(res.weights[i][j] - 1d);
						res.weights[j][i] = 1d / res.weights[i][j];
					} else {
						res.weights[j][i] = 1d + coeff*(res.weights[j][i] - 1d);
						res.weights[i][j] = 1d / res.weights[j][i];
					}
				}
			}
			// Compression breaks the exact ratios. If the result fails the consistency test, the
			// construction is repeated from the compressed matrix's own priorities.
			if(!res.isConsistent()){
				return consistentWeightMatrix(res.priorities());
			}
		}
		return res;
	}

	
	/**
	 * Obtains the weight between two indexes.
	 * 
	 * @param row the first index
	 * @param column the second index
	 * @return the weight
	 * 
	 * <br/><br/><i>Asymptotic computational complexity: O(1)</i>
	 */
	public double get(int row, int column){
		return weights[row][column];
	}
	/**
	 * Sets the weight between two indexes.
	 * The first and second indexes must be different.
	 * 
	 * @param row the first index
	 * @param column the second index
	 * @param value the weight
	 * 
	 * <br/><br/><i>Asymptotic computational complexity: O(1)</i>
	 */
	public void set(int row, int column, double value){
		if(value < MIN_WEIGHT_VALUE){
			throw new IllegalArgumentException(value + " < MIN_VALUE = " + MIN_WEIGHT_VALUE);
		}
		if(value > MAX_WEIGHT_VALUE){
			throw new IllegalArgumentException(value + " > MAX_VALUE = " + MAX_WEIGHT_VALUE);
		}
		if(row == column){
			throw new IllegalArgumentException("the diagonal cannot be set");
		}
		weights[row][column] = value;
		// The mirror cell always gets the reciprocal, so a later set on (column, row) overwrites
		// this pair. Values below 1 are rejected, so to favour column, set (column, row) instead.
		weights[column][row] = 1d / value;
	}

	/**
	 * Computes the priorities.
	 * All weights must have been set before computing the priorities.
	 * 
	 * @return the priorities
	 */
	public double[] priorities(){
		for(int i=0; i<elements; i++){
			for(int j=0; j<elements; j++){
				// Zero marks an unset pair. The constructor fills only the diagonal, so every pair
				// needs set() first.
				if(weights[i][j] == 0){
					throw new RuntimeException("Missing weight for the pair (" + i + ", " + j + ")");
				}
			}
		}
		double[][] prevWeights = weights;
		double[] prevRes = new double[elements];
		boolean loop = true;
		// Each pass squares the previous result, so pass k works on the 2^k-th power of the
		// weights, and the normalized row sums approach the principal eigenvector. The loop ends
		// when no component moves by more than 1e-4, or after MAX_LOOPS passes.
		for(int loopCount = 0; loop && loopCount < MAX_LOOPS; loopCount++){
			double sum = 0d;
			double[][] square = new double[elements][elements];
			for(int i=0; i<elements; i++){
				for(int j=0; j<elements; j++){
					for(int k=0; k<elements; k++){
						square[i][j] += prevWeights[i][k] * prevWeights[k][j];
					}
				}
			}
			for(int i=0; i<elements; i++){
				for(int j=0; j<elements; j++){
					sum += square[i][j];
				}
			}
			double[] res = new double[elements];
			for(int i=0; i<elements; i++){
				for(int j=0; j<elements; j++){
					res[i] += square[i][j];
				}
				res[i] /= sum;
			}
			loop = false;
			// The first pass is compared with a vector of zeros. The components sum to 1, so one
			// is at least 1/n, and the first pass cannot end the loop for fewer than 10000
			// elements.
			for(int i=0; i<elements && !loop; i++){
				if(Math.abs(prevRes[i] - res[i]) > MAX_ACCEPTABLE_PRIORITY_ERROR){
					loop = true;
				}
			}
			prevRes = res;
			prevWeights = square;
		}
		return prevRes;
	}

	/**
	 * Calculates an estimate of inconsistency.<br/>
	 * A value higher than {@link #MAX_ACCEPTABLE_INCONSISTENCY} has to be considered unacceptable:
	 * the weights should be revised.
	 * 
	 * @return the estimate of inconsistency
	 */
	private double inconsistency(){
		double[] ps = priorities();
		double eigenvalue = 0d;
		for(int j=0; j<elements; j++){
			// The eigenvalue is estimated from row 0 only, as (W p)[0] / p[0]. For the matrix in
			// main, p = (5/7, 1/7, 1/7) gives (15/7) / (5/7) = 3 = n, so the index is 0.
			eigenvalue += ps[j] * weights[0][j];
		}
		eigenvalue /= ps[0];
		double res = (eigenvalue - elements) / (elements - 1);
		res /= randomConsistencyIndex(elements);
		// Results within 1e-4 of zero, including small negatives left by the iterative priorities,
		// are treated as 0.
		if(Math.abs(res) <= MAX_ACCEPTABLE_PRIORITY_ERROR){
			res = 0d;
		}
		return res;
	}
	/**
	 * Indicates if this weight matrix is consistent or has to be revised
	 * 
	 * @return true if this weight matrix is consistent, false otherwise
	 */
	public boolean isConsistent(){
		// Priorities are recomputed on every call.
		return inconsistency() <= MAX_ACCEPTABLE_INCONSISTENCY;
	}
	
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		Formatter f = new Formatter(s);
		for(int i=0; i<elements; i++){
			if(i == 0){
				s.append("[[");
			} else {
				s.append(" [");
			}
			for(int j=0; j<elements; j++){
				// The Formatter writes into s, so formatted numbers and appended brackets stay in
				// order.
				f.format("%1.5f", weights[i][j]);
				if(j < elements - 1){
					s.append(' ');
				}
			}
			if(i < elements - 1){
				s.append("],\n");
			} else {
				s.append("]]");
			}
		}
		return s.toString();
	}
	


	public static void main(String args[]){
		boolean random = false;
		WeightMatrix w;
		if(random){
			Random r = new Random();
			int size = 3 + r.nextInt(8);
			w = new WeightMatrix(size);
			for(int i=0; i<size; i++){
				for(int j=i+1; j<size; j++){
					if(r.nextBoolean()){
						// 1 + nextInt(9) yields integer weights 1 to 9, the range set() accepts.
						w.set(i, j, 1d + r.nextInt((int)MAX_WEIGHT_VALUE));
					} else {
						w.set(j, i, 1d + r.nextInt((int)MAX_WEIGHT_VALUE));
					}
				}
			}
		} else {
			w = new WeightMatrix(3);
			w.set(0, 1, 5d);
			w.set(0, 2, 5d);
			w.set(1, 2, 1d);
		}
		System.out.println(w);
		System.out.println();
		double[] res = w.priorities();
		System.out.println(Arrays.toString(res));
		System.out.println();
		System.out.format("Inconsistency: %.5f (%b)\n", w.inconsistency(), w.isConsistent());
		System.out.println();
		WeightMatrix w1 = consistentWeightMatrix(res);
		System.out.println(w1);
		System.out.println();
		double[] res1 = w1.priorities();
		System.out.println(Arrays.toString(res1));
		System.out.println();
		System.out.format("Inconsistency: %.5f (%b)\n", w1.inconsistency(), w1.isConsistent());
		System.out.println();
	}
	
}
