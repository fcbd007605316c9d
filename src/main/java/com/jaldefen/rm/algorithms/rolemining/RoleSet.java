/*
 * Holds a set of roles mined from one input data set, together with a cached set of every (user,
 * permission) pair that at least one role covers. Constructors turn clusters into roles and can
 * rebuild or carry over junior links. The static factories run Expedite or PairClustering, and can
 * also pick roles greedily through chosenSubSet. The role set and the coverage cache must stay in
 * step: the Set mutators refresh both, but code that edits roles directly must then call
 * updateCoveredAssignments and updateHierarchy itself. Query methods compare the cache against all
 * of the input's assignments.
 */
package com.jaldefen.rm.algorithms.rolemining;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.IndexedExtraSet;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.Cluster;
import com.jaldefen.rm.algorithms.clustering.PairClustering;
import com.jaldefen.rm.algorithms.clustering.expedite.Expedite;
import com.jaldefen.rm.algorithms.clustering.expedite.ExpediteCluster;
import com.jaldefen.rm.algorithms.clustering.rbam.RbamCluster;
import com.jaldefen.rm.algorithms.dataset.InputData;
import com.jaldefen.rm.algorithms.dataset.Permission;
import com.jaldefen.rm.algorithms.dataset.User;
import com.jaldefen.rm.algorithms.utilities.mersenne.MersenneTwister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Defines a set of {@link Role roles} that have been extracted from an original input data set, containing all 
 * assignments between users and permissions to cover.
 * Thus this class contains also the method of extraction 
 */
public class RoleSet implements Set<Role> {

	public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme\n" +
            "5725-T18\n" +
            "(C)Copyright Acme Corp. 2014-2016.\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	
	/**
	 * Every role accepted by add must report this same input data.
	 */
	private final InputData inputData;
	private final Set<Role> roles;
	/**
	 * Cache of all pairs covered by the roles; it is only correct after updateCoveredAssignments
	 * or after mutators that maintain it.
	 */
	private final Set<Pair<User, Permission>> coveredAssignments;
	
	public RoleSet(InputData input) {
		if (input == null)
			throw new NullPointerException("No input data");
		// An input with no assignments is also rejected with a NullPointerException.
		if (input.isEmpty())
			throw new NullPointerException("No assignments to analyze");
		inputData = input;
		roles = new HashSet<>();
		coveredAssignments = new HashSet<>();
	}
	
	/**
	 * Builds one Role per cluster and fills the coverage cache. With calcHierInfo false, no
	 * hierarchy work is done here. With inheritHierInfo false, juniors are derived by subset tests
	 * in updateHierarchy. Otherwise, the clusters' own junior links are copied.
	 */
	public RoleSet(InputData input, Collection<? extends Cluster<User, Permission>> clusters, boolean calcHierInfo, boolean inheritHierInfo) {
		this(input);
		if ((clusters == null) || clusters.isEmpty())
			return;
		// Capacity is sized so all clusters fit under the default 0.75 load factor without
		// rehashing: for example, 30 clusters give 41. It is never below 16.
		Map<Cluster<User, Permission>, Role> clusterToRole = new HashMap<Cluster<User, Permission>, Role>(Math.max((int)(clusters.size()/.75f) + 1, 16));
		Role r;
		for (Cluster<User, Permission> cl : clusters) {
			r = new Role(cl, input);
			clusterToRole.put(cl, r);
		}
		roles.addAll(clusterToRole.values());
		// Coverage is computed once all roles are in place, because it reads every role.
		updateCoveredAssignments();
		if (!calcHierInfo)
			return;
		if (!inheritHierInfo) {
			updateHierarchy();
			return;
		}
		// preserve hierarchy information from clusters
		Role s;
		for (Cluster<User, Permission> cl : clusters) {
			Collection<? extends Cluster<User, Permission>> juniors = null;
			// Only these three cluster kinds carry junior information; any other cluster
			// contributes no links.
			if (cl instanceof ExpediteCluster)
				juniors = ((ExpediteCluster)cl).juniors();
			else if (cl instanceof RbamCluster)
				juniors = ((RbamCluster)cl).juniors();
			else if (cl instanceof Role) {
				ArrayList<Cluster<User, Permission>> js = new ArrayList<Cluster<User, Permission>>();
				for (Role.RoleJunior j : ((Role)cl).getJuniors())
					js.add(j.getJunior());
				juniors = js;
			} else
				continue;
			if ((juniors == null) || (juniors.size() < 1))
				continue;
			s = clusterToRole.get(cl);
			for (Cluster<User, Permission> j : juniors) {
				// Each junior cluster is translated to the role built from it, so roles link to
				// roles rather than to the source clusters.
				s.getJuniors().add( s.new RoleJunior(clusterToRole.get(j)) );
			}
		}
	}
	
	/**
	 * Picks the next role from the remaining candidates; the result must be a member, since the
	 * caller removes it from the collection.
	 */
	private static interface BestRoleStrategy {
		Role bestRole(Collection<Role> roles);
	}
	
	/**
	 * Greedy selection. It picks a role and keeps a copy, then replaces every other candidate by
	 * its difference with the pick and drops results below the minimum counts. It repeats until no
	 * candidates remain or the pairs collected reach the source set's coverage size. The result's
	 * roles are added directly, so its coverage cache stays empty and no hierarchy is built;
	 * callers refresh both.
	 */
	private static RoleSet chosenSubSet(RoleSet otherRoles, BestRoleStrategy chooser, int minUserCount, int minPermCount) {
		if (chooser == null)
			throw new NullPointerException("missing chooser");
		if (otherRoles == null)
			throw new RuntimeException("missing roles");
		if (otherRoles.isEmpty())
			return new RoleSet(otherRoles.getInputData());
		// Clamped to at least 1 so that empty differences are always dropped.
		int actualMinUserCount = (minUserCount < 1) ? 1 : minUserCount;
		int actualMinPermCount = (minPermCount < 1) ? 1 : minPermCount;
		// The stop target depends on the source set's coverage cache being current.
		int assignmentToCover = otherRoles.coveredAssignments.size();
		Role bestRole, newRole;
		Set<Role> remainingRoles = new HashSet<Role>(otherRoles.roles);
		Set<Pair<User, Permission>> assignmentsCoveredSoFar = new HashSet<Pair<User, Permission>>();
		RoleSet res = new RoleSet(otherRoles.getInputData());
		// main loop
		while (!remainingRoles.isEmpty() && (assignmentsCoveredSoFar.size() < assignmentToCover)) {
			// choose best role
			bestRole = null;
			// Discards picks below the minimum counts until one passes or the candidates run out.
			while ((bestRole == null) && !remainingRoles.isEmpty()) {
				bestRole = chooser.bestRole(remainingRoles);
				remainingRoles.remove(bestRole);
				if ((bestRole.transactionCount() < minUserCount) || (bestRole.itemCount() < minPermCount))
					bestRole = null;
			}
			if (bestRole == null)
				break;
			res.roles.add(bestRole.shallowCopy(null, null)); // res rebuilds its hierarchy: not in the caller's roles
			assignmentsCoveredSoFar.addAll(bestRole.pairs());
			// update remaining roles
			Set<Role> newRoles = new HashSet<Role>((int)(remainingRoles.size()/.75f) + 1, 16f);
			for (Role existingRole : remainingRoles) {
				// A null difference is skipped, as is any difference with too few users or
				// permissions.
				newRole = existingRole.difference(bestRole);
				if ((newRole != null) && (newRole.transactionCount() >= actualMinUserCount) && (newRole.itemCount() >= actualMinPermCount))
					newRoles.add(newRole);
			}
			remainingRoles = newRoles;
		}
		return res;
	}
	
	/**
	 * Candidates come from Expedite, and the hierarchy is taken from the clusters' own junior
	 * links.
	 */
	public static RoleSet maximalRoles(InputData input, int minUserCount, int minPermCount, int maxRoles) {
		return new RoleSet(input, new Expedite(input.getAssignments()).generate(minUserCount, minPermCount, maxRoles, true, true, false, false), true, true);
	}
	
	/**
	 * When calcHier is set, the hierarchy is recomputed by subset tests rather than inherited from
	 * the clusters.
	 */
	public static RoleSet similarRoles(InputData input, double minUserSimilarity, int minUserCount, int minPermCount, int maxRoles, boolean userUnion, boolean calcHier) {
		return new RoleSet(input, new PairClustering(input.getAssignments()).generate(minUserSimilarity, minUserCount, minPermCount, maxRoles, userUnion), calcHier, false);
	}
	
	public static RoleSet optimalRoles(InputData input, final Comparator<Role> comp, int minUserCount, int minPermCount, int maxRoles) {
		if (comp == null)
			throw new NullPointerException("Null compatator");
		// Candidates are built without hierarchy, because only the chosen subset needs it.
		RoleSet allRoles = new RoleSet(input,
			new Expedite(input.getAssignments()).generate(minUserCount, minPermCount, maxRoles, true, false, false, false),
			false, false
		);
		if (allRoles.isEmpty())
			return allRoles;
		BestRoleStrategy chooser = new BestRoleStrategy() {
			private final Comparator<Role> comparator = comp;
			@Override
			public Role bestRole(Collection<Role> roleCollection) {
				// Collections.max keeps the first of equal maxima in iteration order, so ties
				// resolve by HashSet order.
				return Collections.max(roleCollection, comparator);
			}
		};
		RoleSet res = chosenSubSet(allRoles, chooser, minUserCount, minPermCount);
		res.updateHierarchy();
		res.updateCoveredAssignments();
		return res;
	}

	/**
	 * A single generator is shared by all calls to randomSubSet.
	 */
	private static final Random rnd = new MersenneTwister();
	public static RoleSet randomSubSet(RoleSet otherRoles, int minUserCount, int minPermCount, boolean computeInfo) {
		if (otherRoles == null)
			throw new RuntimeException("missing roles");
		if (otherRoles.isEmpty())
			return new RoleSet(otherRoles.getInputData());
		BestRoleStrategy chooser = new BestRoleStrategy() {
			@Override
			public Role bestRole(Collection<Role> roles) {
				Role r = null;
				Iterator<Role> itr = roles.iterator();
				// nextInt(n) yields 0 to n-1 and the loop calls next() one more time than that.
				// With 5 roles and a draw of 2, the third role in iteration order is returned.
				for (int i = rnd.nextInt(roles.size()); i >= 0 ; --i)
					r = itr.next();
				return r;
			}
		};
		RoleSet res = chosenSubSet(otherRoles, chooser, minUserCount, minPermCount);
		// Without computeInfo, the result has an empty coverage cache and no juniors.
		if (computeInfo) {
			res.updateCoveredAssignments();
			res.updateHierarchy();
		}
		return res;
	}
	
	
	
	/**
	 * Rebuilds the cache by expanding each role into the cross product of its users and
	 * permissions. A role with 3 users and 2 permissions adds up to 6 pairs, and duplicates across
	 * roles collapse.
	 */
	public void updateCoveredAssignments() {
		// recompute from scratch so that removed roles no longer count
		coveredAssignments.clear();
		for (Role r : roles) {
			// Permissions are copied to an array once per role instead of once per user.
			Permission[] ps = r.items().toArray(new Permission[r.itemCount()]);
			for (User u : r.transactions()) {
				for (Permission p : ps)
					coveredAssignments.add( new Pair<User, Permission>(u, p) );
			}
		}
	}
	
	/**
	 * Recomputes direct junior links. First, every role j that isJuniorOf r is collected, testing
	 * only roles with fewer permissions than r. Then juniors reachable through another junior are
	 * removed.
	 */
	public void updateHierarchy() {
		for (Role r : roles)
			r.getJuniors().clear();
		// With zero or one role, there is nothing to link, and the juniors were just cleared.
		if (size() <= 1)
			return;
		List<Role> sortedRoles = new ArrayList<Role>(roles);
		Collections.sort(sortedRoles, Role.ITEM_COUNT_COMPARATOR);
		ExtraSet<Role> emptyJuniors = new IndexedExtraSet<Role>(sortedRoles, true);
		CollectionMap<Role, Role, ExtraSet<Role>> allJuniors = CollectionMap.newCollectionMap(emptyJuniors);
		// build full hierarchy
		for (Role r : sortedRoles)
			for (Role j : sortedRoles) {
				// The inner loop stops at the first candidate with at least as many permissions as
				// r, which relies on the sort order set above.
				if (r.itemCount() <= j.itemCount())
					break;
				if (j.isJuniorOf(r))
					allJuniors.putItem(r, j);
			}
		// extract direct juniors
		for (Map.Entry<Role, ExtraSet<Role>> e : allJuniors.entrySet()) {
			Role r = e.getKey();
			ExtraSet<Role> directJuniors = e.getValue().clone();
			// Removes the juniors of each junior. For A over B over C, A's full set is {B, C} and
			// B's is {C}, so A keeps only B. The contains check skips roles already removed.
			for (Role j : e.getValue().descending())
				if (directJuniors.contains(j))
					directJuniors.removeAll(allJuniors.get(j));
			r.getJuniors().clear();
			for (Role j : directJuniors)
				r.getJuniors().add( r.new RoleJunior(j) );
		}
	}
	
	/**
	 * @return the inputData
	 */
	public InputData getInputData() {
		return inputData;
	}

	/**
	 * @return the assignments covered by the set of roles
	 */
	public Set<Pair<User,Permission>> getCoveredAssignments() {
		// Returns the live cache, so changes made by the caller alter this set's coverage data.
		return coveredAssignments;
	}

	/**
	 * @return the assignments not covered by roles in this set
	 */
	public PairExtraSet<User, Permission> getOutOfRoleAssignments() {
		if (isEmpty())
			return inputData.getAssignments().convert(inputData.getAssignments());
		// Assignments in the input minus those any role covers.
		return inputData.getAssignments().difference(coveredAssignments);
	}
	
	/**
	 * @return the users involved in covered assignments
	 */
	public ExtraSet<User> getInvolvedUsers() {
		if (isEmpty())
			return inputData.getAssignments().allTransactions().empty();
		// Users that appear in at least one covered pair.
		return PairExtraSet.newPairSet(coveredAssignments, true).involvedTransactions();
	}
	
	/**
	 * @return the users that are not involved in covered assignments (no permissions at all or uncovered permissions)
	 */
	public ExtraSet<User> getOutOfRoleUsers() {
		if (isEmpty())
			return inputData.getAssignments().allTransactions().clone();
		return inputData.getAssignments().allTransactions().difference(getInvolvedUsers());
	}
	
	/**
	 * 
	 * @return the users that are completely covered by the Role Set (no uncovered permissions)
	 */
	public ExtraSet<User> getCoveredUsers() {
		if (isEmpty())
			return inputData.getAssignments().allTransactions().empty();
		// A user stays only if none of their assignments is uncovered: a user with 3 permissions,
		// 2 of them covered, is dropped.
		ExtraSet<User> covered = getInvolvedUsers();
		for (Pair<User,Permission> a : inputData.getAssignments()) {
			if (!coveredAssignments.contains(a))
				covered.remove(a.transaction);
		}
		return covered;
	}
	
	/**
	 * @return the permissions involved in covered assignments
	 */
	public ExtraSet<Permission> getInvolvedPerms() {
		if (isEmpty())
			return inputData.getAssignments().allItems().empty();
		return PairExtraSet.newPairSet(coveredAssignments, true).involvedItems();
	}
	
	/**
	 * 
	 * @return the permissions that are not involved in covered assignments (uncovered permissions only)
	 */
	public ExtraSet<Permission> getOutOfRolePerms() {
		if (isEmpty())
			return inputData.getAssignments().allItems().clone();
		return inputData.getAssignments().allItems().difference(getInvolvedPerms());
	}
	/**
	 * 
	 * @return the permissions that are completely covered by the Role Set (no uncovered users)
	 */
	public ExtraSet<Permission> getCoveredPerms() {
		if (isEmpty())
			return inputData.getAssignments().allItems().empty();
		// A permission stays only if every user holding it in the input is covered for it.
		ExtraSet<Permission> covered = getInvolvedPerms();
		for (Pair<User,Permission> a : inputData.getAssignments()) {
			if (!coveredAssignments.contains(a))
				covered.remove(a.item);
		}
		return covered;
	}

	/**
	 * @return the roleToUserAssignmentCount
	 */
	public int getRoleToUserAssignmentCount() {
		// Sums role memberships, so a user in two roles counts twice.
		if (isEmpty())
			return 0;
		int total = 0;
		for (Role r : roles)
			total += r.transactionCount();
		return total;
	}
	
	/**
	 * Mean of the comparator's weights over all roles: weights 2, 4 and 9 give 5.
	 */
	public double cost(Role.RoleWeightComparator comp) {
		if (roles.isEmpty())
			return 0.;
		double cost = 0.;
		for (Role r : roles) {
			cost += comp.weight(r);
		}
		return cost / roles.size();
	}

	@Override
	public boolean add(Role r) {
		// Roles must come from the same input data as this set.
		if (!r.getInputData().equals(inputData))
			throw new RuntimeException("different input data");
		// The cache is updated incrementally here, but the whole hierarchy is rebuilt on each
		// call, so addAll of n roles rebuilds it n times.
		boolean m = roles.add(r);
		ExtraSet<Permission> ps = r.items();
		for (User u : r.transactions()) {
			for (Permission p : ps)
				coveredAssignments.add( new Pair<User,Permission>(u, p) );
		}
		updateHierarchy();
		return m;
	}
	
	@Override
	public boolean addAll(Collection<? extends Role> c) {
		boolean m = false;
		for (Role r : c) {
			m |= add(r);
		}
		return m;
	}

	@Override
	public void clear() {
		// Junior links held by the removed roles are left as they were.
		roles.clear();
		coveredAssignments.clear();
	}

	@Override
	public boolean remove(Object o) {
		if (!(o instanceof Role))
			return false;
		Role r = (Role)o;
		// Coverage is rebuilt from scratch, because the removed role's pairs may still be covered
		// by other roles.
		boolean m = roles.remove(r);
		if (m) {
			updateCoveredAssignments();
			updateHierarchy();
		}
		return m;
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
		boolean m = false;
		try {
			@SuppressWarnings("unchecked")
			Collection<Role> cs = (Collection<Role>)c;
			for (Role r : cs)
				m |= roles.remove(r);
		} catch (ClassCastException e) {
			m = false;
		}
		if (m) {
			updateCoveredAssignments();
			updateHierarchy();
		}
		return m;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean m = false;
		try {
			// Iterates over a copy, because remove changes roles during the loop.
			for (Role r : new ArrayList<Role>(roles)) {
				if (!c.contains(r))
					m |= remove(r);
			}
		} catch (ClassCastException e) {
			m = false;
		}
		if (m) {
			updateCoveredAssignments();
			updateHierarchy();
		}
		return m;
	}
	
	@Override
	public boolean contains(Object o) {
		return roles.contains(o);
	}
	
	@Override
	public boolean containsAll(Collection<?> c) {
		return roles.containsAll(c);
	}

	@Override
	public boolean isEmpty() {
		return roles.isEmpty();
	}

	@Override
	public Iterator<Role> iterator() {
		// Wraps the inner iterator so that removal through it also refreshes the coverage cache
		// and the hierarchy.
		return new Iterator<Role>() {
			private final Iterator<Role> itr = roles.iterator();
			@Override
			public boolean hasNext() {
				return itr.hasNext();
			}
			@Override
			public Role next() {
				return itr.next();
			}
			@Override
			public void remove() {
				itr.remove();
				updateCoveredAssignments();
				updateHierarchy();
			}
		};
	}

	@Override
	public int size() {
		return roles.size();
	}

	@Override
	public Object[] toArray() {
		return roles.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] a) {
		return roles.toArray(a);
	}
	
}
