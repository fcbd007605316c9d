/*
 * Builds a small role-mining input of five users, four permissions, four org units and two
 * applications. It then prints the maximal roles, the roles picked by a weighted comparator, and
 * the assignments those roles leave uncovered. The same InputData feeds both mining calls, so all
 * four setters run before either call. Last, the raw assignments become a sorted
 * user-by-permission matrix saved as the PNG named on the command line.
 */
package example;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.dataset.Application;
import com.jaldefen.rm.algorithms.dataset.InputData;
import com.jaldefen.rm.algorithms.dataset.OrgUnit;
import com.jaldefen.rm.algorithms.dataset.Permission;
import com.jaldefen.rm.algorithms.dataset.User;
import com.jaldefen.rm.algorithms.rolemining.Role;
import com.jaldefen.rm.algorithms.rolemining.RoleSet;
import com.jaldefen.rm.algorithms.utilities.Tree;
import com.jaldefen.rm.algorithms.visualmining.Matrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mines the roles of a few users and permissions, and writes their assignment matrix as a PNG file.
 * Usage: <code>java -cp target/classes example.RoleMiningExample matrix.png</code>
 */
public class RoleMiningExample {

	public static void main(String[] args) throws IOException {
		// Anything other than exactly one argument ending in .png stops the run with exit status 2
		// before any work is done.
		if (args.length != 1 || !args[0].endsWith(".png")) {
			System.err.println("Usage: java -cp target/classes example.RoleMiningExample <matrix.png>");
			System.exit(2);
		}

		// Who holds which permission
		String[][] assignments = { { "alice", "crm.read" }, { "alice", "crm.write" }, { "alice", "erp.read" }, { "bob", "crm.read" },
				{ "bob", "crm.write" }, { "bob", "erp.read" }, { "carol", "crm.read" }, { "carol", "crm.write" }, { "dave", "erp.read" },
				{ "dave", "erp.write" }, { "erin", "erp.write" } };
		List<Pair<User, Permission>> pairs = new ArrayList<>();
		for (String[] a : assignments)
			pairs.add(new Pair<>(new User(a[0]), new Permission(a[1])));

		// Org units: HQ holds Sales and IT, Sales holds EU
		OrgUnit hq = new OrgUnit("HQ"), sales = new OrgUnit("Sales"), eu = new OrgUnit("EU"), it = new OrgUnit("IT");
		// HQ gets no entry here, which leaves it as the parent-less root that the Tree below is
		// built from.
		Map<OrgUnit, OrgUnit> orgUnitToParent = new HashMap<>();
		orgUnitToParent.put(sales, hq);
		orgUnitToParent.put(eu, sales);
		orgUnitToParent.put(it, hq);
		Map<User, OrgUnit> userToOrgUnit = new HashMap<>();
		userToOrgUnit.put(new User("alice"), eu);
		userToOrgUnit.put(new User("bob"), eu);
		userToOrgUnit.put(new User("carol"), sales);
		userToOrgUnit.put(new User("dave"), it);
		userToOrgUnit.put(new User("erin"), it);

		// Applications: the prefix of each permission
		Map<Permission, Application> permToApplication = new HashMap<>();
		// The application name is the text before the first dot, so "crm.read" gives "crm". A
		// permission seen again just puts an equal key once more, because Permission is a record.
		// A name without a dot would make indexOf return -1 and substring throw.
		for (Pair<User, Permission> p : pairs)
			permToApplication.put(p.item, new Application(p.item.name().substring(0, p.item.name().indexOf('.'))));

		InputData input = new InputData();
		input.setAssignments(new PairExtraSet<>(pairs, true));
		input.setOrgUnitTree(new Tree<>(hq, orgUnitToParent));
		input.setUsersAndOrgUnits(userToOrgUnit);
		input.setPermsAndApplications(permToApplication);

		// This reads the assignments, org-unit tree and application map set on input above.
		RoleSet maximal = RoleSet.maximalRoles(input, 1, 1, 0);
		System.out.println("Maximal roles: " + maximal.size());
		for (Role r : maximal)
			System.out.println(r + "\n" + r.debugInfo() + "\n");

		// Prefers roles with many assignments and a small org-unit spread
		Role.RoleWeightComparator comparator = new Role.RoleWeightComparator(0.5, 0.5, 1, -0.5, null, null, 0);
		RoleSet optimal = RoleSet.optimalRoles(input, comparator, 1, 1, 0);
		System.out.println("Optimal roles for " + comparator + ": " + optimal.size());
		for (Role r : optimal)
			System.out.println(r + "\n" + r.debugInfo() + "\n");

		// Assignments left over by the optimal roles are printed so the result can be checked
		// against the table above.
		System.out.println("Assignments that no role covers: " + optimal.getOutOfRoleAssignments());

		Matrix<User, Permission> matrix = Matrix.newMatrix(input.getAssignments());
		matrix.sort();
		// Any IOException from writing the file passes out of main.
		Matrix.toFile(matrix.toImage(Matrix.ScaleFactor.LARGE), Matrix.FileFormat.PNG, new File(args[0]));
		System.out.println("Assignment matrix written to " + args[0]);
	}
}
