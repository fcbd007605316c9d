/*
 * Checks SoD over an activity tree, where tuples of (permission, activity) say which permissions
 * grant which activities, and constraints name lists of activities with two numbers. An activity
 * counts as held only when every permission granting it is present. The tests cover conflict
 * levels, which constraints a set of activities violates, conflicting activity and permission
 * sets, and the constraints addConstraint refuses.
 */
package com.jaldefen.rm.algorithms.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.utilities.Tree;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The activity tree, permissions and constraints of SoD.main. */
class SoDTest {

	static Tree<String> activityTree() {
		// Each row is {child, parent}, and the root A is passed separately.
		return new Tree<String>("A", new String[][] { { "B", "A" }, { "C", "A" }, { "D", "A" }, { "E", "B" }, { "F", "B" }, { "G", "E" },
				{ "H", "E" }, { "I", "D" }, { "J", "I" }, { "K", "I" }, { "L", "A" }, { "M", "J" }, { "N", "M" } });
	}

	@SuppressWarnings("unchecked")
	static SoD<String, Integer> sod() {
		// Permission 6 is the only grantor of B, C and K, while L needs both 5 and 6, H needs 1,
		// 2, 4 and 5, and G needs 3, 4 and 5.
		SoD<String, Integer> sod = new SoD<String, Integer>(activityTree(), Tuple.tuple(1, "N"), Tuple.tuple(1, "H"), Tuple.tuple(2, "H"),
				Tuple.tuple(3, "G"), Tuple.tuple(4, "G"), Tuple.tuple(4, "H"), Tuple.tuple(4, "F"), Tuple.tuple(5, "G"), Tuple.tuple(5, "H"),
				Tuple.tuple(5, "F"), Tuple.tuple(5, "L"), Tuple.tuple(6, "C"), Tuple.tuple(6, "L"), Tuple.tuple(6, "B"), Tuple.tuple(6, "K"));
		// The two numbers appear as the second and third fields of each constraint's text, for
		// example "([G, H], 1, 5)".
		sod.addConstraint(Arrays.asList("D"), 1, 1);
		sod.addConstraint(Arrays.asList("B", "D"), 2, 10);
		sod.addConstraint(Arrays.asList("H", "G"), 1, 5);
		sod.addConstraint(Arrays.asList("C", "L", "G", "H", "F"), 3, 2);
		return sod;
	}

	static Set<String> names(Collection<SoD<String, Integer>.Constraint> constraints) {
		return constraints.stream().map(Object::toString).collect(Collectors.toSet());
	}

	@Test
	void conflictLevelCountsTheChildrenOfAnActivityThatIsDone() {
		SoD<String, Integer> sod = sod();
		// B holds E, G and H: whoever does B does G and H
		assertEquals(5, sod.conflictLevel(sod.toActivities(Arrays.asList(6))));
		assertEquals(0, sod.conflictLevel(sod.toActivities(Arrays.asList(1))));
		// A null activity set gives level 0.
		assertEquals(0, sod.conflictLevel(null));
	}

	@Test
	void violatedConstraintsByIndexAndByScan() {
		SoD<String, Integer> sod = sod();
		// few activities: looked up among the indexed activity sets
		ExtraSet<String> few = sod.toActivities(Arrays.asList(3, 4, 5));
		// F needs 4 and 5, and G needs 3, 4 and 5, so both are held; H is not, because 1 and 2 are
		// absent.
		assertEquals("[F, G]", few.toString());
		assertEquals(Set.of("([G, H], 1, 5)"), names(sod.violatedConstraints(few)));
		// B alone reaches G and H only as their ancestor
		ExtraSet<String> b = activityTree().nodes().convert(Arrays.asList("B"));
		assertEquals(5, sod.conflictLevel(b));
		assertEquals(Set.of("([G, H], 1, 5)"), names(sod.violatedConstraints(b)));
		// many activities: every constraint is checked
		ExtraSet<String> many = sod.toActivities(Arrays.asList(5, 6));
		// B, C and K come from 6 alone, and L from 5 and 6 together.
		assertEquals("[B, C, L, K]", many.toString());
		assertEquals(Set.of("([C, L, F, G, H], 3, 2)", "([G, H], 1, 5)"), names(sod.violatedConstraints(many)));
		// Permission 1 alone violates nothing, and the result is null rather than an empty
		// collection.
		assertNull(sod.violatedConstraints(sod.toActivities(Arrays.asList(1))));
	}

	@Test
	void toActivitiesKeepsTheActivitiesThatThePermissionsFullyGrant() {
		SoD<String, Integer> sod = sod();
		// Permission 4 alone fully grants nothing, and permission 7 grants no activity at all,
		// which gives null.
		assertEquals("[B, C, K]", sod.toActivities(6).toString());
		assertEquals("[]", sod.toActivities(4).toString());
		assertNull(sod.toActivities(7));
		// H is also granted by 1 and 2
		assertEquals("[B, C, L, F, G, K]", sod.toActivities(Arrays.asList(3, 4, 5, 6)).toString());
	}

	@Test
	void conflictingActivityAndPermissionSets() {
		SoD<String, Integer> sod = sod();
		SoD<String, Integer>.Constraint gh = sod.violatedConstraints(sod.toActivities(Arrays.asList(3, 4, 5))).iterator().next();
		assertEquals(Set.of("[G]", "[H]"), sod.conflictingActivitySets(gh).stream().map(Object::toString).collect(Collectors.toSet()));
		// [3, 4, 5] and [1, 2, 4, 5] are exactly the permission sets that fully grant G and H
		// respectively.
		assertEquals(Set.of("[3, 4, 5]", "[1, 2, 4, 5]"), sod.conflictingPermissionSets(gh).stream().map(Object::toString).collect(Collectors.toSet()));

		Set<String> activitySets = new TreeSet<>();
		sod.conflictingActivitySets().forEach((as, cs) -> activitySets.add(as + "=" + new TreeSet<>(names(cs))));
		assertEquals(14, activitySets.size());
		// The [B, D] entry includes the G/H constraint because B is an ancestor of both G and H.
		assertEquals(true, activitySets.contains("[B, D]=[([B, D], 2, 10), ([D], 1, 1), ([G, H], 1, 5)]"));
		assertEquals(true, activitySets.contains("[C, L, F]=[([C, L, F, G, H], 3, 2)]"));

		Set<String> permissionSets = new HashSet<>();
		sod.conflictingPermissionSets().forEach((ps, cs) -> permissionSets.add(ps + "=" + new TreeSet<>(names(cs))));
		assertEquals(Set.of("[3, 4, 5]=[([G, H], 1, 5)]", "[1, 2, 4, 5]=[([G, H], 1, 5)]",
				"[4, 5, 6]=[([C, L, F, G, H], 3, 2), ([G, H], 1, 5)]", "[3, 4, 5, 6]=[([C, L, F, G, H], 3, 2), ([G, H], 1, 5)]",
				"[1, 2, 4, 5, 6]=[([C, L, F, G, H], 3, 2), ([G, H], 1, 5)]", "[1, 2, 3, 4, 5]=[([C, L, F, G, H], 3, 2), ([G, H], 1, 5)]",
				"[1, 2, 3, 4, 5, 6]=[([C, L, F, G, H], 3, 2), ([G, H], 1, 5)]"), permissionSets);
	}

	@Test
	void refusedConstraints() {
		SoD<String, Integer> sod = sod();
		// A is K's ancestor
		assertEquals("Loop", assertThrows(IllegalArgumentException.class, () -> sod.addConstraint(Arrays.asList("A", "K"), 2, 2)).getMessage());
		List<String> gh = Arrays.asList("G", "H");
		// For a two-activity constraint, number pairs (1, 0), (0, 1) and (3, 1) are refused, and
		// so is an empty list.
		assertThrows(IllegalArgumentException.class, () -> sod.addConstraint(gh, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> sod.addConstraint(gh, 0, 1));
		assertThrows(IllegalArgumentException.class, () -> sod.addConstraint(gh, 3, 1));
		assertThrows(IllegalArgumentException.class, () -> sod.addConstraint(Arrays.<String>asList(), 1, 1));
	}
}
