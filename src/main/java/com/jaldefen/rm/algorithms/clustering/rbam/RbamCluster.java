package com.jaldefen.rm.algorithms.clustering.rbam;

import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * This class represents a Rbam cluster
 *
 * @param <T> data type for transaction
 * @param <I> data type for items
 */
public class RbamCluster<T, I> extends SimpleCluster<T, I>{
	
	public static final String COPYRIGHT =
			"Licensed Materials - Property of Example Vendor\n" +
			"5725-T18\n" +
			"(C)Copyright Example Vendor 2014-2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
	
	/**
	 * Seniors hold a subset of this cluster's transactions and juniors a superset. addSenior keeps
	 * both lists in step, and Rbam also edits them directly through the getters.
	 */
	private final List<RbamCluster<T, I>> seniors = new LinkedList<RbamCluster<T, I>>();
	private final List<RbamCluster<T, I>> juniors = new LinkedList<RbamCluster<T, I>>();
	
	public RbamCluster(ExtraSet<T> transactions, ExtraSet<I> items) {
		super(transactions, items);
	}

	
	/**
	 * Returns the direct seniors of this cluster, i.e. the linked clusters whose transactions
	 * are all contained in the transactions of this cluster.
	 * @return the list of all direct seniors
	 */
	public List<RbamCluster<T, I>> seniors() {
		// This returns the live list, so changes to it alter the hierarchy.
		return seniors;
	}
	
	/**
	 * Returns the direct juniors of this cluster, i.e. the linked clusters that contain
	 * all transactions of this cluster.
	 * @return the list of all direct juniors
	 */
	public List<RbamCluster<T, I>> juniors() {
		return juniors;
	}
	
	/**
	 * The link is added in both directions. Null is ignored, since Rbam passes lookups that may
	 * miss. Duplicates are not checked.
	 */
	void addSenior(RbamCluster<T, I> r) {
		if (r == null) return;
		seniors.add(r);
		r.juniors.add(this);
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[U=");
		s.append(transactions());
		s.append(", P=");
		s.append(items());
		s.append("]");
		
		s.append(",   seniors: ");
		if (seniors == null || seniors.isEmpty()) s.append("none, ");
		else {
			for (RbamCluster<T, I>  j : seniors) {
				s.append("U=");
				s.append(j.transactions());
				s.append(", ");
			}
		}
		
		s.append("    juniors: ");
		if (juniors == null || juniors.isEmpty()) s.append("none");
		else {
			for (RbamCluster<T, I> j : juniors) {
				s.append("U=");
				s.append(j.transactions());
				s.append(", ");
			}
			// This drops the final comma and space after the last junior.
			s.delete(s.length() - 2, s.length());
		}
		return s.toString();
	}
}
