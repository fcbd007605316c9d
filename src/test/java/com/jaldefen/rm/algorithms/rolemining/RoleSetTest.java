/*
 * Exercises RoleSet on the sample input. Each mining factory (maximal, similar, optimal and random
 * subset) must cover every assignment with nothing left out of role. As roles come and go through
 * add, addAll, remove, removeAll, retainAll and iterator removal, the covered assignments, the
 * out-of-role views and the direct-junior links must stay in step. The helpers turn roles and
 * elements into strings, so results compare by description rather than by identity.
 */
package com.jaldefen.rm.algorithms.rolemining;

import static com.jaldefen.rm.algorithms.clustering.Samples.describe;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.rm.algorithms.dataset.InputData;
import com.jaldefen.rm.algorithms.dataset.SampleInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RoleSetTest {

	/** Each role's name with the names of its juniors */
	static Map<String, Set<String>> hierarchy(RoleSet roles) {
		Map<String, Set<String>> res = new HashMap<>();
		for (Role r : roles) {
			Set<String> juniors = new HashSet<>();
			for (Role.RoleJunior j : r.getJuniors())
				juniors.add(describe(j.getJunior()));
			res.put(describe(r), juniors);
		}
		return res;
	}

	static void assertCoversAll(RoleSet roles, Set<?> assignments) {
		// Both checks are needed: covered must equal the input's assignments exactly, and the
		// out-of-role view must be empty.
		assertEquals(assignments, roles.getCoveredAssignments());
		assertTrue(roles.getOutOfRoleAssignments().isEmpty());
	}

	@Test
	void eachWayToMineCoversEveryAssignmentWithDirectJuniors() {
		InputData input = SampleInput.sample();
		RoleSet maximal = RoleSet.maximalRoles(input, 1, 1, 0);
		assertCoversAll(maximal, input.getAssignments());
		Map<String, Set<String>> maximalHierarchy = hierarchy(maximal);
		// A listed junior has a subset of its senior's permissions and a superset of its users.
		// For example, [u1, u2, u3]x[p1, p2] lies under [u1, u2]x[p1, p2, p3].
		assertEquals(Set.of("[u1, u2, u3]x[p1, p2]", "[u1, u2, u4]x[p3]"), maximalHierarchy.get("[u1, u2]x[p1, p2, p3]"));
		assertEquals(Set.of("[u1, u2, u4]x[p3]", "[u4, u5]x[p4]"), maximalHierarchy.get("[u4]x[p3, p4]"));

		// PairClustering finds the same roles here
		assertEquals(maximalHierarchy, hierarchy(RoleSet.similarRoles(input, 0, 1, 1, 0, false, true)));
		RoleSet similar = RoleSet.similarRoles(input, 0, 1, 1, 0, false, false);
		assertCoversAll(similar, input.getAssignments());
		assertEquals(0, similar.stream().mapToInt(r -> r.getJuniors().size()).sum());

		RoleSet optimal = RoleSet.optimalRoles(input, new Role.RoleWeightComparator(0.5, 0.5, 1, -0.5, null, null, 0), 1, 1, 0);
		assertCoversAll(optimal, input.getAssignments());
		// The optimal set keeps four roles. Its one junior link, [u3]x[p1, p2] under [u1, u2]x[p1,
		// p2, p3], has a subset of the senior's permissions but none of its users.
		assertEquals(Set.of("[u1, u2]x[p1, p2, p3]", "[u3]x[p1, p2]", "[u4]x[p3, p4]", "[u5]x[p4]"), hierarchy(optimal).keySet());
		assertEquals(Set.of("[u3]x[p1, p2]"), hierarchy(optimal).get("[u1, u2]x[p1, p2, p3]"));

		// randomSubSet must leave its source untouched. Over 10 draws, the members, coverage and
		// junior hierarchy of maximal are compared with their state before any draw.
		Set<Role> before = new HashSet<>(maximal);
		for (int draw = 0; draw < 10; draw++) {
			RoleSet random = RoleSet.randomSubSet(maximal, 1, 1, true);
			assertCoversAll(random, input.getAssignments());
			assertEquals(before, new HashSet<>(maximal));
			assertCoversAll(maximal, input.getAssignments());
			assertEquals(maximalHierarchy, hierarchy(maximal));
		}
	}

	@Test
	void coverageOfPartOfTheAssignments() {
		InputData input = SampleInput.sample();
		RoleSet roles = new RoleSet(input);
		// An empty set costs 0 even with a null comparator.
		assertEquals(0, roles.cost(null), 0);
		// with no roles, every assignment, user and permission is out of role
		assertEquals(input.getAssignments(), roles.getOutOfRoleAssignments());
		assertEquals(Set.of("u1", "u2", "u3", "u4", "u5"), names(roles.getOutOfRoleUsers()));
		assertEquals(Set.of("p1", "p2", "p3", "p4"), names(roles.getOutOfRolePerms()));
		Role ab = role(input, "u1,u2,u3", "p1,p2");
		roles.add(ab);
		// The sample has 11 assignments. The added role covers 3 users × 2 permissions = 6, which
		// leaves these 5 out of role.
		assertEquals(Set.of(SampleInput.pair("u1", "p3"), SampleInput.pair("u2", "p3"), SampleInput.pair("u4", "p3"), SampleInput.pair("u4", "p4"),
				SampleInput.pair("u5", "p4")), roles.getOutOfRoleAssignments());
		assertEquals(Set.of("u4", "u5"), names(roles.getOutOfRoleUsers()));
		assertEquals(Set.of("p3", "p4"), names(roles.getOutOfRolePerms()));
		assertEquals(Set.of("u1", "u2", "u3"), names(roles.getInvolvedUsers()));
		assertEquals(Set.of("p1", "p2"), names(roles.getInvolvedPerms()));
		// u1 and u2 also hold p3
		assertEquals(Set.of("u3"), names(roles.getCoveredUsers()));
		assertEquals(Set.of("p1", "p2"), names(roles.getCoveredPerms()));
		// 3 is one role times its 3 users.
		assertEquals(3, roles.getRoleToUserAssignmentCount());
		Role.RoleWeightComparator comp = new Role.RoleWeightComparator(1, 0, 0, 0, null, null, 0);
		// Only the first weight is non-zero in this comparator, and the expected cost for the
		// single role is pinned at log 4.
		assertEquals(Math.log(4), roles.cost(comp), 1e-12);
	}

	static Set<String> names(Iterable<?> elements) {
		Set<String> res = new HashSet<>();
		for (Object e : elements)
			res.add(e.toString());
		return res;
	}

	@Test
	void changesKeepCoverageAndHierarchy() {
		InputData input = SampleInput.sample();
		RoleSet roles = new RoleSet(input);
		Role ab = role(input, "u1,u2,u3", "p1,p2"), abc = role(input, "u1,u2", "p1,p2,p3"), d = role(input, "u4,u5", "p4");
		roles.addAll(Arrays.asList(ab, abc, d));
		// ab and abc together cover u1, u2 × p1..p3 plus u3 × p1, p2, which is 8 assignments; d
		// adds 2, for 10.
		assertEquals(10, roles.getCoveredAssignments().size());
		assertEquals(Set.of(describe(ab)), hierarchy(roles).get(describe(abc)));
		// Removing ab drops coverage to abc's 6 plus d's 2, and it must also drop ab from abc's
		// juniors.
		roles.remove(ab);
		assertEquals(8, roles.getCoveredAssignments().size());
		assertEquals(Set.of(), hierarchy(roles).get(describe(abc)));
		// Adding ab back must rebuild the junior link. Removing d then leaves 8 covered: abc's 6
		// plus u3's 2 through ab.
		roles.add(ab);
		roles.removeAll(Arrays.asList(d));
		assertEquals(8, roles.getCoveredAssignments().size());
		assertEquals(Set.of(describe(ab)), hierarchy(roles).get(describe(abc)));
		roles.retainAll(Arrays.asList(abc));
		assertEquals(Set.of(describe(abc)), hierarchy(roles).keySet());
		assertEquals(Set.of(), hierarchy(roles).get(describe(abc)));
		assertEquals(6, roles.getCoveredAssignments().size());
		roles.add(ab);
		// Removal through the iterator must update juniors and coverage the same way remove does.
		Iterator<Role> itr = roles.iterator();
		while (itr.hasNext())
			if (itr.next() == ab)
				itr.remove();
		assertEquals(Set.of(describe(abc)), hierarchy(roles).keySet());
		assertEquals(Set.of(), hierarchy(roles).get(describe(abc)));
		itr = roles.iterator();
		itr.next();
		itr.remove();
		// Removing the last role through the iterator must also empty the coverage.
		assertTrue(roles.isEmpty());
		assertEquals(0, roles.getCoveredAssignments().size());
	}

	@Test
	void refusals() {
		InputData input = SampleInput.sample();
		RoleSet roles = new RoleSet(input);
		// A role built on different InputData is refused by add; only a RuntimeException of some
		// kind is required.
		assertThrows(RuntimeException.class, () -> roles.add(role(SampleInput.assignmentsOnly(), "u1", "p1")));
		assertThrows(NullPointerException.class, () -> new RoleSet(null));
		// Both a null InputData and an InputData made with its no-argument constructor end in a
		// NullPointerException at construction.
		assertThrows(NullPointerException.class, () -> new RoleSet(new InputData()));
	}
}
