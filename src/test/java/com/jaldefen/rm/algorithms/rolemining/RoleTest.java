/*
 * Checks the measures a Role derives from the sample input: applications, org-unit coverage,
 * farness and spread, attribute counts and supports. It also checks the differences a RoleJunior
 * reports against its senior, which measures difference() keeps or recomputes, and the weight,
 * ordering and argument checks of RoleWeightComparator.
 */
package com.jaldefen.rm.algorithms.rolemining;

import static com.jaldefen.rm.algorithms.dataset.SampleInput.EU;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.IT;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.SALES;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.dataset.Application;
import com.jaldefen.rm.algorithms.dataset.InputData;
import com.jaldefen.rm.algorithms.dataset.OrgUnit;
import com.jaldefen.rm.algorithms.dataset.SampleInput;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RoleTest {

	/**
	 * Tolerance for all floating-point comparisons in this class.
	 */
	static final double EPS = 1e-12;

	static Set<String> applications(Role r) {
		Set<String> res = new HashSet<>();
		for (Role.RoleApplication a : r.getApplications())
			res.add(a.getApplication().name());
		return res;
	}

	static Map<OrgUnit, Double> coverages(Role r) {
		Map<OrgUnit, Double> res = new HashMap<>();
		for (Role.RoleOrgUnit ou : r.getOrgUnits())
			res.put(ou.getOrgUnit(), ou.getCoverage());
		return res;
	}

	@Test
	void measuresOfARole() {
		// u1 and u2 in EU, u4 in IT: EU and IT are 3 steps apart
		Role r = role(SampleInput.sample(), "u1,u2,u4", "p3");
		// The supports below are fractions of the sample's totals: 3 of 5 users, 1 of 4
		// permissions, 1 of 2 applications and 2 of 3 org units. Coverages 1.0 and 0.5 give the
		// average of 0.75 and the maximum of 1.
		assertEquals(Set.of("ERP"), applications(r));
		assertEquals(Map.of(EU, 1.0, IT, 0.5), coverages(r));
		assertEquals(0.75, r.getAvgCoverage(), EPS);
		assertEquals(1, r.getMaxCoverage(), EPS);
		assertEquals(1, r.getMinFarness(), EPS);
		assertEquals(4d / 3, r.getAvgFarness(), EPS);
		assertEquals(Math.sqrt(2) / 3, r.getSpread(), EPS);
		assertEquals(2, r.getUserAttrsCount(0));
		assertEquals(1, r.getPermAttrsCount(0));
		assertEquals(3d / 5, r.getUserSupport(), EPS);
		assertEquals(1d / 4, r.getPermSupport(), EPS);
		assertEquals(1d / 2, r.getApplicationSupport(), EPS);
		assertEquals(2d / 3, r.getOrgUnitSupport(), EPS);
		// 3 users × 1 permission make 3 pairs.
		assertEquals(3, r.pairs().size());
		assertTrue(r.pairs().contains(SampleInput.pair("u4", "p3")));
	}

	@Test
	void juniorDifferences() {
		InputData input = SampleInput.sample();
		Role senior = role(input, "u1,u2", "p1,p2,p3");
		// Creating the junior through senior.new ties it to that senior, and every difference is
		// then junior minus senior. For example: permissions 2 − 3 = −1, users 3 − 2 = 1, support
		// 3/5 − 2/5 = 1/5, and assignments 6 − 6 = 0.
		Role.RoleJunior j = senior.new RoleJunior(role(input, "u1,u2,u3", "p1,p2"));
		assertEquals(-1, j.getPermCountDiff());
		assertEquals(1, j.getUserCountDiff());
		assertEquals(2d / 3, j.getUserConfidence(), EPS);
		assertEquals(1d / 5, j.getSupportDiff(), EPS);
		assertEquals(0, j.getAssignmentCountDiff());
		assertEquals(-1, j.getApplicationCountDiff());
		assertEquals(2, j.getApplicationConfidence(), EPS);
		assertEquals(1, j.getOrgUnitCountDiff());
		assertEquals(0.5, j.getOrgUnitConfidence(), EPS);
		// the junior's EU and Sales are one step apart
		assertEquals(1d / 3, j.getMinFarnessDiff(), EPS);
		assertEquals(4d / 9, j.getAvgFarnessDiff(), EPS);
		assertEquals(Math.sqrt(2) / 9, j.getSpreadDiff(), EPS);
		assertEquals(0, j.getAvgCoverageDiff(), EPS);
		assertEquals(0, j.getMaxCoverageDiff(), EPS);
		assertEquals(0, j.getUserAttrsCountDiff(0));
		assertEquals(-1, j.getPermAttrsCountDiff(0));
	}

	@Test
	void differenceKeepsOrRecomputesTheMeasures() {
		InputData input = SampleInput.sample();
		Role ab = role(input, "u1,u2,u3", "p1,p2"), abc = role(input, "u1,u2", "p1,p2,p3");
		// The junior link is added by hand; without it p3 below would have no juniors to compare.
		abc.getJuniors().add(abc.new RoleJunior(ab));
		// other users: org units recomputed, applications kept
		Role u3 = ab.difference(abc);
		// u3 is the only user of ab that is missing from abc. Being alone in Sales, it gives full
		// coverage and zero average farness.
		assertEquals("[u3]", u3.transactions().toString());
		assertEquals(Map.of(SALES, 1.0), coverages(u3));
		assertEquals(0, u3.getAvgFarness(), EPS);
		assertEquals(Set.of("CRM"), applications(u3));
		// other permissions: applications recomputed, org units and juniors kept
		Role p3 = abc.difference(ab);
		assertEquals("[p3]", p3.items().toString());
		assertEquals(Set.of("ERP"), applications(p3));
		assertEquals(Map.of(EU, 1.0), coverages(p3));
		// The permission-side difference copies abc's junior list, so the two compare equal.
		assertEquals(abc.getJuniors(), p3.getJuniors());
		assertEquals(1, p3.getUserAttrsCount(0));
		assertEquals(1, p3.getPermAttrsCount(0));
		// permissions without users still have their attributes
		Role noUsers = new Role(new SimpleCluster<>(input.getAssignments().allTransactions().empty(), abc.items()), input);
		assertEquals(2, noUsers.getPermAttrsCount(0));
	}

	@Test
	void weightComparator() {
		InputData input = SampleInput.sample();
		Role abc = role(input, "u1,u2", "p1,p2,p3"), d = role(input, "u4,u5", "p4");
		Role.RoleWeightComparator comp = new Role.RoleWeightComparator(0.5, 0.5, 1, -0.5, new double[] { 1 }, null, 0.25);
		// spread 0 adds nothing; 1 department and 2 applications
		assertEquals(0.5 * Math.log(3) + 0.5 * Math.log(4) + Math.log(7) + Math.log(2) + 0.25 * Math.log(3), comp.weight(abc), EPS);
		// compare gives 1 for abc against d and 0 for a role against itself.
		assertEquals(1, comp.compare(abc, d));
		assertEquals(0, comp.compare(d, d));
		// The accepted values 0.5, 1, −0.5 and 0.25 pass, while 1.5, −2, 1.1 in the first array
		// and −1.1 in the second are refused.
		assertThrows(IllegalArgumentException.class, () -> new Role.RoleWeightComparator(1.5, 0, 0, 0, null, null, 0));
		assertThrows(IllegalArgumentException.class, () -> new Role.RoleWeightComparator(0, 0, 0, -2, null, null, 0));
		assertThrows(IllegalArgumentException.class, () -> new Role.RoleWeightComparator(0, 0, 0, 0, new double[] { 1.1 }, null, 0));
		assertThrows(IllegalArgumentException.class, () -> new Role.RoleWeightComparator(0, 0, 0, 0, null, new double[] { -1.1 }, 0));
		// Application compares by name here: a fresh Application("ERP") equals the one held by the
		// role.
		assertEquals(new Application("ERP"), d.getApplications().iterator().next().getApplication());
	}
}
