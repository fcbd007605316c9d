package com.jaldefen.rm.algorithms.sod;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.utilities.Tree;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class defines Separation-of-Duty (SoD) constraints:
 * 	(activities se, int n, int level)
 * means that no-one must perform the same permission comprised of n or more 
 * activities from se thus creating a violation of a certain (high) level of severity
 * 
 *
 * @param <A> the activity type
 * @param <P> the permission type
 */
public class SoD<A, P> {
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n" +
		"5725-T18\n" +
		"(C)Copyright Example Corp. 2014-2016.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n" +
		"\n";
	
	private final Tree<A> activityTree;
	
	private final ExtraSet<P> permissions;
	/**
	 * Two inverse views of the same pairs: permission to activities, and activity to permissions.
	 */
	private final CollectionMap<P, A, ExtraSet<A>> permToActivities;
	private final CollectionMap<A, P, ExtraSet<P>> activityToPerms;
	
	/**
	 * Maps each indexed activity subset to one constraint. It is filled by addConstraint.
	 */
	private final Map<ExtraSet<A>, Constraint> indexedConstraints;
	private final Set<Constraint> constraints;
	
	private int maxConflictLevel;
	private int maxConflictingActivitySetSize;
	/**
	 * These bounds on subset size mean something only after the first addConstraint.
	 */
	private int minConflictingActivitySetSize = Integer.MAX_VALUE;
	
	
	/**
	 * A SoD constraint
	 *
	 */
	public class Constraint {
		private final ExtraSet<A> activities;
		private final int minSetSize;
		private final int level;
		
		
		/**
		 * The constructor
		 * 
		 * @param activities the activities involved in the constraint
		 * @param minSetSize the minimum size of the set of conflicting activities 
		 * (that is for instance 1 for single-owner SoD, and bigger than 1 for multi-owners)
		 * @param level the level of severity of the constraint (higher means more serious)
		 */
		@SuppressWarnings("unchecked")
		private Constraint(Collection<A> activities, int minSetSize, int level){
			if(level < 1 || minSetSize < 1 || activities == null || activities.isEmpty() || activities.size() < minSetSize){
				throw new IllegalArgumentException();
			}
			ExtraSet<A> as = activityTree.nodes().convert(activities);
			// Rejects a constraint in which one activity is an ancestor of another. The ("A", "K")
			// case in main expects this rejection.
			for(A a : activities){
				ExtraSet<A> parents = activityTree.allParents(a);
				if(parents != null && parents.containsAny(as)){
					throw new IllegalArgumentException("Loop");
				}
			}
			this.minSetSize = minSetSize;
			this.level = level;
			// An ExtraSet argument is kept as the same object, so later changes to it by the
			// caller change this constraint and its hash. Any other collection is copied into a
			// set drawn from the tree's nodes.
			if(activities instanceof ExtraSet){
				this.activities = (ExtraSet<A>)activities;
			} else {
				this.activities = activityTree.nodes().empty();
				this.activities.addAll(activities);
			}
		}
		
		/**
		 * Determines the severity of a constraint violation
		 * 
		 * @param activitiesToCheck the set of activities to check
		 * @return the severity level (0 means no conflicts)
		 */
		private int conflictLevel(ExtraSet<A> activitiesToCheck){
			ExtraSet<A> union = activities.clone();
			for(A activity : activities){
				union.addAll(activityTree.allParents(activity));
			}
			// Ancestors count as well: a set that holds a parent of a constrained activity has
			// that parent counted toward minSetSize.
			return activitiesToCheck.containsAtLeast(union, minSetSize) ? level : 0;
		}
		
		
		@Override
		public int hashCode() {
			return activities.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality ignores minSetSize and level.
			return activities.equals(((Constraint)obj).activities);
		}

		@Override
		public String toString() {
			return "(" + activities + ", " + minSetSize + ", " + level + ")";
		}

		
		/**
		 * Returns the activities involved in the constraint
		 * @return the activities involved in the constraint
		 */
		public ExtraSet<A> activities() {
			return activities;
		}
		
		/**
		 * Returns the minimum size of the set of conflicting activities 
		 * (that is for instance 1 for single-owner SoD, and bigger than 1 for multi-owners)
		 * @return the minimum size of the set of conflicting activities
		 */
		public int minSetSize() {
			return minSetSize;
		}
		
		/**
		 * Returns the level of severity of the constraint (higher means more serious)
		 * @return the level of severity of the constraint (higher means more serious)
		 */
		public int level() {
			return level;
		}
		
	}
	

	/**
	 * The constructor
	 * 
	 * @param activityTree the activity tree
	 * @param permToActivity the direct assignments of permissions to activities
	 */
	@SuppressWarnings("unchecked")
	public SoD(final Tree<A> activityTree, final Object[]... permToActivity){
		if(permToActivity == null || activityTree == null){
			throw new NullPointerException();
		}
		// Only the first pair's length is checked. An empty pair list fails at [0] with
		// ArrayIndexOutOfBoundsException.
		if(permToActivity[0].length != 2){
			throw new IllegalArgumentException();
		}
		
		indexedConstraints = new HashMap<ExtraSet<A>, Constraint>();
		constraints = new HashSet<Constraint>();
		this.activityTree = activityTree;
		
		Collection<P> allPermissions = new ArrayList<P>();
		for(int i=0; i<permToActivity.length; i++){
			allPermissions.add((P)permToActivity[i][0]);
		}
		permissions = new IndexedExtraSet<P>(allPermissions, true).universe();
		permToActivities = CollectionMap.newCollectionMap(this.activityTree.nodes().empty());
		// The permissions universe must exist before this map, whose value sets are drawn from it.
		// Likewise activityTree is assigned above before its nodes seed permToActivities.
		activityToPerms = CollectionMap.newCollectionMap(permissions.empty());

		P permission;
		A activity;
		// The casts are unchecked, so a pair of the wrong types fails only where the value is
		// later used as P or A.
		for(Object[] pair : permToActivity){
			permission = (P)pair[0];
			activity = (A)pair[1];
			permToActivities.putItem(permission, activity);
			activityToPerms.putItem(activity, permission);

		}
		
		maxConflictLevel = 0;
	}
	
	/**
	 * The constructor
	 * 
	 * @param activityTree the activity tree
	 * @param permToActivity the direct assignments of permissions to activities
	 */
	@SuppressWarnings("unchecked")
	public SoD(Tree<A> activityTree, Tuple.TwoTuple<P, A>... permToActivity){
		this(activityTree, Tuple.toBidimensionalArray(permToActivity));
	}
	/**
	 * The constructor
	 * 
	 * @param activityTree the activity tree
	 * @param permToActivity the direct assignments of permissions to activities
	 */
	public SoD(Tree<A> activityTree, List<Tuple.TwoTuple<P, A>> permToActivity){
		this(activityTree, Tuple.toBidimensionalArray(permToActivity));
	}
	

	/**
	 * Adds a SoD constraint
	 * 
	 * @param activities the activities involved in the constraint
	 * @param minSetSize the minimum size of the set of conflicting activities
	 * @param level the level of severity of the constraint
	 */
	public void addConstraint(Collection<A> activities, int minSetSize, int level){
		// Constructing first validates the input, so a rejected constraint leaves all state
		// unchanged.
		Constraint c = new Constraint(activities, minSetSize, level);
		// Equality uses the activities only, so a constraint over the same activities as an
		// existing one does not enter this set.
		constraints.add(c);
		ExtraSet<A> union = activityTree.nodes().convert(activities);
		for(A activity : activities){
			union.addAll(activityTree.allParents(activity));
		}
		// Indexes every subset of exactly minSetSize drawn from the activities plus their
		// ancestors. Example: a union of 5 activities with minSetSize 3 adds 10 keys. A subset
		// already indexed for an earlier constraint now maps to this one.
		for(ExtraSet<A> activitySet : union.powerSet(minSetSize, minSetSize)){
			indexedConstraints.put(activitySet, c);
		}
		maxConflictLevel = Math.max(maxConflictLevel, level);
		minConflictingActivitySetSize = Math.min(minConflictingActivitySetSize, minSetSize);
		maxConflictingActivitySetSize = Math.max(maxConflictingActivitySetSize, minSetSize);
	}
	
	/**
	 * Obtains the complete set of activities that must minimally be assigned 
	 * in order to obtain the given permission to a certain specific user
	 * 
	 * @param permission the permission
	 * @return the complete set of activities
	 */
	public ExtraSet<A> toActivities(P permission){
		ExtraSet<A> involved = permToActivities.get(permission);
		if(involved == null){
			return null;
		}
		ExtraSet<A> complete = activityTree.nodes().empty();
		for(A activity : involved){
			// Keeps only activities that grant this permission and nothing else. Returns null for
			// an unknown permission, and the result may be empty.
			if(activityToPerms.get(activity).size() == 1){
				complete.add(activity);
			}
		}
		return complete;
	}
	/**
	 * Obtains the complete set of activities that must minimally be assigned 
	 * in order to obtain the given set of permissions to a certain specific user
	 * 
	 * @param permissionsToCheck the set of permissions
	 * @return the complete set of activities
	 */
	public ExtraSet<A> toActivities(Collection<P> permissionsToCheck) {
		ExtraSet<A> involved = activityTree.nodes().empty();
		for(P permission : permissionsToCheck){
			involved.addAll(permToActivities.get(permission));
		}
		// No activities at all, including an empty input, gives null rather than an empty set.
		if(involved.isEmpty()){
			return null;
		}
		ExtraSet<A> complete = activityTree.nodes().empty();
		ExtraSet<P> permissionSet = permissions.convert(permissionsToCheck);
		for(A activity : involved){
			ExtraSet<P> activityPermissions = activityToPerms.get(activity);
			// Keeps an activity only if every permission it grants was requested. Example from
			// main: {1, 2} reaches N (grants 1) and H (grants 1, 2, 4, 5), and only N is kept.
			if(permissionSet.containsAll(activityPermissions)){
				complete.add(activity);
			}
		}
		return complete;
	}

	
	/**
	 * Determines the severity of a constraint violation
	 * 
	 * @param activities the set of activities to check
	 * @return the severity level (0 means no conflicts)
	 */
	public int conflictLevel(ExtraSet<A> activities){
		if(activities == null || activities.isEmpty()){
			return 0;
		}
		int res = 0;
		for(Constraint c : constraints){
			res = Math.max(res, c.conflictLevel(activities));
			// No constraint exceeds maxConflictLevel, so reaching it ends the scan early.
			if(res == maxConflictLevel){
				return res;
			}
		}
		return res;
	}
	
	/**
	 * Determines (a subset of) the violated constraints
	 * 
	 * @param activities the set of activities to check for violation
	 * 
	 * @return the set of violated constraints, or null if none
	 */
	public Collection<Constraint> violatedConstraints(ExtraSet<A> activities){
		Collection<Constraint> res = new ArrayList<Constraint>();
		// When there are more subsets in the size range than constraints, scanning every
		// constraint is cheaper. Otherwise each subset is looked up in the index. The lookup path
		// yields at most one constraint per subset and may list the same constraint more than
		// once, which is why only a subset of the violations is promised.
		if(activities.powerSetSize(minConflictingActivitySetSize, maxConflictingActivitySetSize) > constraints.size()){
			for(Constraint c : constraints){
				if(c.conflictLevel(activities) > 0){
					res.add(c);
				}
			}
		} else {
			Constraint c;
			for(ExtraSet<A> activitySet : activities.powerSet(minConflictingActivitySetSize, maxConflictingActivitySetSize)){
				c = indexedConstraints.get(activitySet);
				if(c != null){
					res.add(c);
				}
			}
		}
		// Returns null, not an empty collection, when nothing is violated, so callers must check.
		return res.isEmpty() ? null : res;
	}
	
	
	/**
	 * Determines the sets of activity sets that are conflicting for a given constraint
	 * 
	 * @param c the constraint to consider
	 * @return the set of conflicting activity sets
	 */
	public Collection<? extends ExtraSet<A>> conflictingActivitySets(Constraint c){
		// Uses only the constraint's own activities, unlike the index built in addConstraint,
		// which adds ancestors.
		return c.activities.powerSet(c.minSetSize, c.minSetSize);
	}
	/**
	 * Determines all the conflicting activity sets for all constraints as a map from each conflicting activity set to the set of constraints it belongs to 
	 * 
	 * @return all the conflicting activity sets for all constraints as a map from each conflicting activity set to the set of constraints it belongs to
	 */
	public CollectionMap<ExtraSet<A>, Constraint, Collection<Constraint>> conflictingActivitySets(){
		CollectionMap<ExtraSet<A>, Constraint, Collection<Constraint>> res = CollectionMap.newCollectionMap(new HashSet<Constraint>());
		for(Constraint c : constraints){
			for(ExtraSet<A> as : conflictingActivitySets(c)){
				res.putAllItems(as, violatedConstraints(as));
			}
		}
		return res;
	}

	
	/**
	 * Determines the set of permission sets that are conflicting for a given constraint
	 * 
	 * @param c the constraint to consider
	 * @return the set of conflicting permission sets
	 */
	public Collection<ExtraSet<P>> conflictingPermissionSets(Constraint c) {
		Collection<ExtraSet<P>> res = new HashSet<ExtraSet<P>>();
		Collection<? extends ExtraSet<A>> activitySets = conflictingActivitySets(c);
		ExtraSet<P> permissionSet;
		boolean ok;
		for(ExtraSet<A> activitySet : activitySets){
			ok = true;
			permissionSet = permissions.empty();
			for(A activity : activitySet){
				ExtraSet<P> perms = activityToPerms.get(activity);
				// an activity without permissions excludes the whole activity set
				if(perms == null){
					ok = false;
					break;
				}
				permissionSet.addAll(perms);
			}
			// Identical permission sets coming from different activity sets collapse in the
			// HashSet.
			if(ok && !permissionSet.isEmpty()){
				res.add(permissionSet);
			}
		}
			
		return res;
	}
	/**
	 * Determines all the conflicting permission sets for all constraints as a map from each conflicting permission set to the set of constraints it belongs to 
	 * 
	 * @return all the conflicting permission sets for all constraints as a map from each conflicting permission set to the set of constraints it belongs to
	 */
	public CollectionMap<ExtraSet<P>, Constraint, Collection<Constraint>> conflictingPermissionSets(){
		CollectionMap<ExtraSet<P>, Constraint, Collection<Constraint>> res = CollectionMap.newCollectionMap(new HashSet<Constraint>());
		for(Constraint c : constraints){
			for(ExtraSet<P> ps : conflictingPermissionSets(c)){
				// Values are the constraints violated by the activities this permission set fully
				// grants, as toActivities(Collection) computes them.
				res.putAllItems(ps, violatedConstraints(toActivities(ps)));
			}
		}
		return res;
	}

	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Activity Tree:\n");
		s.append(activityTree.toString(activityToPerms));
		s.append('\n');
		s.append("Permissions:\n");
		s.append(permissions);
		s.append('\n');
		s.append('\n');
		s.append("Permission-to-activities relationships:\n");
		s.append(permToActivities);
		s.append('\n');
		s.append('\n');
		s.append("Activity-to-permissions relationships:\n");
		s.append(activityToPerms);
		s.append('\n');
		s.append('\n');
		s.append("Constraints:\n");
		s.append(constraints);
		s.append('\n');
		s.append('\n');
		s.append("Max Conflict Level: ");
		s.append(maxConflictLevel);
		s.append('\n');
		
		return s.toString();
	}

	public static void main(String args[]){
		String[][] s = {
				{"B", "A"},
				{"C", "A"},
				{"D", "A"},
				{"E", "B"},
				{"F", "B"},
				{"G", "E"},
				{"H", "E"},
				{"I", "D"},
				{"J", "I"},
				{"K", "I"},
				{"L", "A"},
				{"M", "J"},
				{"N", "M"},
		};
		Tree<String> t = new Tree<String>("A", s);

		SoD<String, Integer> sod = new SoD<String, Integer>(t,
				Tuple.tuple(1, "N"),
				
				Tuple.tuple(1, "H"),
				Tuple.tuple(2, "H"),
				
				Tuple.tuple(3, "G"),
				Tuple.tuple(4, "G"),
				Tuple.tuple(4, "H"),
				Tuple.tuple(4, "F"),
				
				Tuple.tuple(5, "G"),
				Tuple.tuple(5, "H"),
				Tuple.tuple(5, "F"),
				Tuple.tuple(5, "L"),
				
				Tuple.tuple(6, "C"),
				Tuple.tuple(6, "L"),
				Tuple.tuple(6, "B"),
				Tuple.tuple(6, "K")
		);
		sod.addConstraint(Arrays.asList("D"), 1, 1);
		sod.addConstraint(Arrays.asList("B", "D"), 2, 10);
		sod.addConstraint(Arrays.asList("H", "G"), 1, 5);
		sod.addConstraint(Arrays.asList("C", "L", "G", "H", "F"), 3, 2);
		try{
			sod.addConstraint(Arrays.asList("A", "K"), 2, 2);
		}
		catch(Exception e){
			System.out.println("Exception test!!!");
			e.printStackTrace(System.out);
			System.out.println("Go on...\n");
		}
		System.out.println(sod);
		System.out.println("\n\nSoD checks:\n");
		// Checks all 64 subsets of permissions 1 to 6. The empty subset gives null activities and
		// level 0.
		for(Collection<Integer> i : new IndexedExtraSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6), false).universe().powerSet()){
			System.out.println("Permissions: " + i);
			ExtraSet<String> activities = sod.toActivities(i);
			System.out.println("\tActivities: " + activities);
			int level = sod.conflictLevel(activities);
			System.out.println("\tLevel: " + level);
			if(level > 0){
				System.out.println("\tViolations:");
				for(SoD<String, Integer>.Constraint c : sod.violatedConstraints(activities)){
					System.out.println("\t\t" + c);
				}
			}
		}
		System.out.println("\n\nConflicting Activities for each constraint:\n");
		for(SoD<String, Integer>.Constraint c : sod.constraints){
			System.out.println("Constraint: " + c);
			for(ExtraSet<String> actvts : sod.conflictingActivitySets(c)){
				System.out.println("\t" + actvts);
			}
		}
		System.out.println("\n\nConflicting Permissions for each constraint:\n");
		for(SoD<String, Integer>.Constraint c : sod.constraints){
			System.out.println("Constraint: " + c);
			for(ExtraSet<Integer> perms : sod.conflictingPermissionSets(c)){
				System.out.println("\t" + perms);
			}
		}
		System.out.println("\n\nConflicting Activities:\n");
		for(Map.Entry<ExtraSet<String>, Collection<SoD<String, Integer>.Constraint>> e : sod.conflictingActivitySets().entrySet()){
			System.out.println(e);
		}
		System.out.println("\n\nConflicting Permissions:\n");
		for(Map.Entry<ExtraSet<Integer>, Collection<SoD<String, Integer>.Constraint>> e : sod.conflictingPermissionSets().entrySet()){
			System.out.println(e);
		}
		
	}

}
