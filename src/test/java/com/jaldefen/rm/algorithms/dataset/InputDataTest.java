/*
 * Checks InputData's assignment lookups by application, by org unit (alone or with its subtree)
 * and by user or permission attribute. It also checks the same lookups over inherited assignments,
 * the refusals when a mapping, tree or attribute index is absent, the involved applications,
 * attributes and org units, and a serialization round trip. Lookups that find nothing return null
 * rather than an empty collection.
 */
package com.jaldefen.rm.algorithms.dataset;

import static com.jaldefen.rm.algorithms.dataset.SampleInput.EU;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.HQ;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.IT;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.SALES;
import static com.jaldefen.rm.algorithms.dataset.SampleInput.pair;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.crossideas.set.pair.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InputDataTest {

	/**
	 * Splits each string after two characters, so "u1p1" becomes u1 and p1; user names must be two
	 * characters long.
	 */
	static Set<Pair<User, Permission>> pairs(String... userPermissions) {
		Set<Pair<User, Permission>> res = new HashSet<>();
		for (String up : userPermissions)
			res.add(pair(up.substring(0, 2), up.substring(2)));
		return res;
	}

	static Set<Pair<User, Permission>> set(Collection<Pair<User, Permission>> assignments) {
		// Copies into a HashSet so results compare regardless of collection type and order; null
		// passes through so a null result stays visible.
		return assignments == null ? null : new HashSet<>(assignments);
	}

	@Test
	void assignmentsByApplicationOrgUnitAndAttributes() {
		InputData input = SampleInput.sample();
		assertEquals(pairs("u1p1", "u1p2", "u2p1", "u2p2", "u3p1", "u3p2"), set(input.getAssignmentsByApplication(new Application("CRM"))));
		// HR owns no permission, so the lookup gives null.
		assertNull(input.getAssignmentsByApplication(new Application("HR")));
		assertEquals(pairs("u3p1", "u3p2"), set(input.getAssignmentsByOrgUnit(SALES, false)));
		// With the subtree, EU's u1 and u2 join Sales' own u3: 3 + 3 + 2 = 8 pairs.
		assertEquals(pairs("u1p1", "u1p2", "u1p3", "u2p1", "u2p2", "u2p3", "u3p1", "u3p2"), set(input.getAssignmentsByOrgUnit(SALES, true)));
		// HQ has no users of its own.
		assertNull(input.getAssignmentsByOrgUnit(HQ, false));
		assertEquals(pairs("u4p3", "u4p4", "u5p4"), set(input.getAssignmentsByUserAttribute(0, "it")));
		// p3 and p4 are high: u1, u2 and u4 hold p3, and u4 and u5 hold p4.
		assertEquals(pairs("u1p3", "u2p3", "u4p3", "u4p4", "u5p4"), set(input.getAssignmentsByPermAttribute(0, "high")));
		assertNull(input.getAssignmentsByPermAttribute(0, "none"));
	}

	@Test
	void inheritedAssignments() {
		InputData input = SampleInput.sample();
		// Only (u1, p1) involves a CRM permission; (u4, p3) is on ERP.
		assertEquals(Map.of(pair("u1", "p1"), "R1"), input.getInheritedAssignmentsByApplication(new Application("CRM")));
		assertEquals(Map.of(pair("u1", "p1"), "R1"), input.getInheritedAssignmentsByOrgUnit(SALES, true));
		// Sales alone covers only u3, who inherits nothing.
		assertNull(input.getInheritedAssignmentsByOrgUnit(SALES, false));
		assertEquals(Map.of(pair("u4", "p3"), "R2"), input.getInheritedAssignmentsByOrgUnit(IT, false));
		assertEquals(Map.of(pair("u4", "p3"), "R2"), input.getInheritedAssignmentsByUserAttribute(0, "it"));
		assertEquals(Map.of(pair("u4", "p3"), "R2"), input.getInheritedAssignmentsByPermAttribute(0, "high"));
		assertNull(input.getInheritedAssignmentsByPermAttribute(0, "none"));
	}

	@Test
	void missingMappingsAreRefused() {
		// This input holds assignments but no org units, applications or attributes.
		InputData input = SampleInput.assignmentsOnly();
		assertThrows(IllegalArgumentException.class, () -> input.getAssignmentsByApplication(new Application("CRM")));
		assertThrows(IllegalArgumentException.class, () -> input.getAssignmentsByOrgUnit(SALES, false));
		assertThrows(IllegalArgumentException.class, () -> input.getAssignmentsByUserAttribute(0, "it"));
		assertThrows(IllegalArgumentException.class, () -> input.getInheritedAssignmentsByPermAttribute(0, "high"));
		// Any RuntimeException passes here, not only IllegalArgumentException.
		assertThrows(RuntimeException.class, () -> input.getInvolvedApplications());
		assertThrows(RuntimeException.class, () -> input.getInvolvedOrgUnits(HQ, 1));
		InputData oneAttribute = SampleInput.sample();
		// Only attribute index 0 is set, so index 1 is refused.
		assertThrows(IllegalArgumentException.class, () -> oneAttribute.getAssignmentsByUserAttribute(1, "it"));
		assertThrows(IllegalArgumentException.class, () -> oneAttribute.getInheritedAssignmentsByPermAttribute(1, "high"));
		InputData noTree = SampleInput.sample();
		// Without a tree, lookups on a unit alone still work; those that need the subtree are
		// refused.
		noTree.setOrgUnitTree(null);
		assertEquals(pairs("u3p1", "u3p2"), set(noTree.getAssignmentsByOrgUnit(SALES, false)));
		assertThrows(IllegalArgumentException.class, () -> noTree.getAssignmentsByOrgUnit(SALES, true));
		assertThrows(IllegalArgumentException.class, () -> noTree.getInheritedAssignmentsByOrgUnit(SALES, true));
	}

	@Test
	void involvedApplicationsAttributesAndOrgUnits() {
		InputData input = SampleInput.sample();
		assertEquals(Set.of(new Application("CRM"), new Application("ERP")), input.getInvolvedApplications());
		assertEquals(Set.of("sales", "it"), input.getInvolvedUserAttributes(0));
		assertEquals(Set.of("low", "high"), input.getInvolvedPermAttributes(0));
		// HQ has no users and is absent from the count.
		assertEquals(Map.of(EU, 2, SALES, 1, IT, 2), input.getOrgUnitUserCount());
		// HQ has no user of its own: at depth 0 it stands for its branches
		assertEquals(Map.of(HQ, false), input.getInvolvedOrgUnits(HQ, 0));
		assertEquals(Map.of(SALES, false, IT, false), input.getInvolvedOrgUnits(HQ, 1));
		// Depth -1 reaches EU, two levels below HQ; the flag is true only for Sales, the one unit
		// listed together with a child unit.
		assertEquals(Map.of(SALES, true, IT, false, EU, false), input.getInvolvedOrgUnits(HQ, -1));
		assertEquals(Map.of(SALES, true, EU, false), input.getInvolvedOrgUnits(SALES, 1));
		assertEquals(Map.of(SALES, false), input.getInvolvedOrgUnits(SALES, 0));
	}

	@Test
	void serializationRoundTrip() throws Exception {
		InputData input = SampleInput.sample();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(input);
		}
		InputData read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (InputData) in.readObject();
		}
		// The copy is a distinct object that compares equal, inherited assignments included.
		assertNotSame(input, read);
		assertEquals(input, read);
		assertEquals(input.getInheritedAssignments(), read.getInheritedAssignments());
		// The read copy's tree is adjusted before the subtree lookup, and the test keeps that
		// order.
		read.getOrgUnitTree().adjustAfterSerialization();
		assertEquals(pairs("u1p1", "u1p2", "u1p3", "u2p1", "u2p2", "u2p3", "u3p1", "u3p2"), set(read.getAssignmentsByOrgUnit(SALES, true)));
	}
}
