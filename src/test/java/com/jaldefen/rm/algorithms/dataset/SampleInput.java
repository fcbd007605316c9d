package com.jaldefen.rm.algorithms.dataset;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.rolemining.Role;
import com.jaldefen.rm.algorithms.utilities.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Five users and four permissions: u1 and u2 hold p1, p2, p3; u3 holds p1, p2; u4 holds p3, p4; u5 holds p4.
 * Org units: HQ holds Sales and IT, Sales holds EU; u1 and u2 are in EU, u3 in Sales, u4 and u5 in IT.
 * Applications: CRM has p1 and p2, ERP has p3 and p4. User attribute 0 (department): sales for u1-u3, it for u4 and u5.
 * Permission attribute 0 (risk): low for p1 and p2, high for p3 and p4. Inherited: (u1, p1) from R1, (u4, p3) from R2.
 */
public class SampleInput {
	/**
	 * Org units are records, so any new OrgUnit("Sales") equals SALES.
	 */
	public static final OrgUnit HQ = new OrgUnit("HQ"), SALES = new OrgUnit("Sales"), EU = new OrgUnit("EU"), IT = new OrgUnit("IT");

	public static Pair<User, Permission> pair(String user, String permission) {
		return new Pair<>(new User(user), new Permission(permission));
	}

	public static InputData assignmentsOnly() {
		List<Pair<User, Permission>> pairs = new ArrayList<>();
		for (String[] a : new String[][] { { "u1", "p1" }, { "u1", "p2" }, { "u1", "p3" }, { "u2", "p1" }, { "u2", "p2" }, { "u2", "p3" }, { "u3", "p1" },
				{ "u3", "p2" }, { "u4", "p3" }, { "u4", "p4" }, { "u5", "p4" } })
			pairs.add(pair(a[0], a[1]));
		InputData input = new InputData();
		// The sample is a fixed 11-pair matrix, the same shape as Samples.flat with u and p names.
		input.setAssignments(new PairExtraSet<>(pairs, true));
		return input;
	}

	public static InputData sample() {
		InputData input = assignmentsOnly();
		Map<OrgUnit, OrgUnit> orgUnitToParent = new HashMap<>();
		orgUnitToParent.put(SALES, HQ);
		orgUnitToParent.put(EU, SALES);
		orgUnitToParent.put(IT, HQ);
		input.setOrgUnitTree(new Tree<>(HQ, orgUnitToParent));
		Map<User, OrgUnit> userToOrgUnit = new HashMap<>();
		Map<User, String> department = new HashMap<>();
		for (String u : new String[] { "u1", "u2", "u3", "u4", "u5" }) {
			// String comparison puts u1 and u2 before u3. A name like "u10" would also sort before
			// "u3".
			userToOrgUnit.put(new User(u), u.compareTo("u3") < 0 ? EU : u.equals("u3") ? SALES : IT);
			// The comparison uses <= so u3 joins the sales department, while u3's org unit is
			// Sales rather than EU.
			department.put(new User(u), u.compareTo("u3") <= 0 ? "sales" : "it");
		}
		input.setUsersAndOrgUnits(userToOrgUnit);
		input.setUserAttributes(0, department);
		Map<Permission, Application> permToApplication = new HashMap<>();
		Map<Permission, String> risk = new HashMap<>();
		for (String p : new String[] { "p1", "p2", "p3", "p4" }) {
			// p1 and p2 sort before p3 and go to CRM. p3 and p4 go to ERP.
			permToApplication.put(new Permission(p), new Application(p.compareTo("p3") < 0 ? "CRM" : "ERP"));
			risk.put(new Permission(p), p.compareTo("p3") < 0 ? "low" : "high");
		}
		input.setPermsAndApplications(permToApplication);
		input.setPermAttributes(0, risk);
		Map<Pair<User, Permission>, String> inherited = new HashMap<>();
		// Values are role names. These two pairs are also ordinary assignments above.
		inherited.put(pair("u1", "p1"), "R1");
		inherited.put(pair("u4", "p3"), "R2");
		input.setInheritedAssignments(inherited);
		return input;
	}

	/** A role of the input, its users and permissions separated by commas: role(input, "u1,u2", "p1,p2") */
	public static Role role(InputData input, String users, String permissions) {
		// The names are split on commas with no trimming, so "u1, u2" would yield a user named "
		// u2".
		List<User> us = new ArrayList<>();
		for (String u : users.split(","))
			us.add(new User(u));
		List<Permission> ps = new ArrayList<>();
		for (String p : permissions.split(","))
			ps.add(new Permission(p));
		// Names are converted through the input's own assignment universe, so the role refers to
		// the same transactions and items.
		return new Role(new SimpleCluster<>(input.getAssignments().allTransactions().convert(us), input.getAssignments().allItems().convert(ps)), input);
	}
}
