package com.jaldefen.rm.algorithms.rolemining;

import com.crossideas.set.collection.CollectionMap;
import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.extras.interfaces.ExtraSet;
import com.jaldefen.rm.algorithms.clustering.Cluster;
import com.jaldefen.rm.algorithms.clustering.SimpleCluster;
import com.jaldefen.rm.algorithms.dataset.Application;
import com.jaldefen.rm.algorithms.dataset.InputData;
import com.jaldefen.rm.algorithms.dataset.OrgUnit;
import com.jaldefen.rm.algorithms.dataset.Permission;
import com.jaldefen.rm.algorithms.dataset.User;
import com.jaldefen.rm.algorithms.utilities.Tree;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a role.
 */
public class Role extends SimpleCluster<User, Permission> {
    public static final String COPYRIGHT = "Licensed Materials - Property of Acme Software\n"
            + "5725-T18\n"
            + "(C)Copyright Acme Software 2014-2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Software.\n\n";

    private final InputData inputData;

    private final Set<RoleApplication> applications;

    private final Set<RoleOrgUnit> orgUnits;

    /**
     * This list is filled from outside through getJuniors(). A copy starts with the same entries.
     */
    private final List<RoleJunior> juniors = new ArrayList<>();

    private final double minFarness;

    private final double avgFarness;

    private final double spread;

    private final double avgCoverage;

    private final double maxCoverage;

    private final int[] userAttrsCount;

    private final int[] permAttrsCount;

    /**
     * This is a lazily built cache of every user-permission pair of the role.
     */
    private PairExtraSet<User, Permission> pairs;

    /**
     * Create a role from a cluster of users and permissions.
     *
     * @param r         the cluster.
     * @param inputData the input data the cluster comes from.
     */
    public Role(Cluster<User, Permission> r, InputData inputData) {
        // The super call sets users and permissions first. Every compute method below reads them
        // through transactions() and items().
        super(r.transactions(), r.items());
        this.inputData = inputData;
        // The applications and org units are derived once here. Only the private copy constructor
        // recomputes them.
        applications = computeApplications();
        Tuple.ThreeTuple<Set<RoleOrgUnit>, Double, Double> orgUnitsAndCoverages = computeOrgUnitAndCoverages();
        orgUnits = orgUnitsAndCoverages.first;
        avgCoverage = orgUnitsAndCoverages.second;
        maxCoverage = orgUnitsAndCoverages.third;
        // Must run after orgUnits is assigned, because computeFarnessAndSpread reads orgUnits and
        // the users set on each RoleOrgUnit.
        Tuple.ThreeTuple<Double, Double, Double> farnessAndSpread = computeFarnessAndSpread();
        minFarness = farnessAndSpread.first;
        avgFarness = farnessAndSpread.second;
        spread = farnessAndSpread.third;
        // The attribute count arrays stay null when the input has no attributes of that kind.
        // Their getters and the junior diffs then cannot be used.
        if (inputData.getUserAttributeCount() > 0) {
            userAttrsCount = new int[inputData.getUserAttributeCount()];
            for (int i = 0; i < userAttrsCount.length; i++) {
                computeUserAttrsCount(i);
            }
        } else {
            userAttrsCount = null;
        }
        if (inputData.getPermAttributeCount() > 0) {
            permAttrsCount = new int[inputData.getPermAttributeCount()];
            for (int i = 0; i < permAttrsCount.length; i++) {
                computePermAttrsCount(i);
            }
        } else {
            permAttrsCount = null;
        }
    }

    /**
     * Role cluster comparator based on weight.
     */
    public static class RoleWeightComparator implements Comparator<Role> {

        private final double userCountWeight;
        private final double permCountWeight;
        private final double assignmentCountWeight;
        private final double spreadWeight;
        private final double[] userAttrWeights;
        private final double[] permAttrWeights;
        private final double applicationCountWeight;

        /**
         * Return the weight for the user count.
         *
         * @return the weight for the user count.
         */
        public double getUserCountWeight() {
            return userCountWeight;
        }

        /**
         * Return the weight for the permission count.
         *
         * @return the weight for the permission count.
         */
        public double getPermCountWeight() {
            return permCountWeight;
        }

        /**
         * Return the weight for the assignment count.
         *
         * @return the weight for the assignment count.
         */
        public double getAssignmentCountWeight() {
            return assignmentCountWeight;
        }

        /**
         * Return the weight for the spread.
         *
         * @return the weight for the spread.
         */
        public double getSpreadWeight() {
            return spreadWeight;
        }

        /**
         * Return the weight for the i-th user attribute.
         *
         * @param index a valid index for getting the weight.
         * @return the weight for the i-th user attribute.
         */
        public double getUserAttrWeights(int index) {
            return userAttrWeights[index];
        }

        /**
         * Return the weight for the i-th permission attribute.
         *
         * @param index a valid index for getting the weight.
         * @return the weight for the i-th permission attribute.
         */
        public double getPermAttrWeights(int index) {
            return permAttrWeights[index];
        }

        /**
         * Return the weight for the application count.
         *
         * @return the weight for the application count.
         */
        public double getApplicationCountWeight() {
            return applicationCountWeight;
        }

        /**
         * This is the only constructor for this class.
         *
         * @param userCountWeight        the weight for the user count.
         * @param permCountWeight        the weight for the perm count.
         * @param assignmentCountWeight  the weight for the assignment count.
         * @param spreadWeight           the weight for the spread.
         * @param userAttrWeight         the weights for the user attributes or null, if we don't want to use the user attributes.
         * @param permAttrWeight         the weights for the permission attributes or null, if we don't want to use the permission attributes.
         * @param applicationCountWeight the weight for the application count.
         */
        public RoleWeightComparator(double userCountWeight, double permCountWeight, double assignmentCountWeight,
                                    double spreadWeight, double[] userAttrWeight, double[] permAttrWeight, double applicationCountWeight) {
            this.userCountWeight = checkWeight(userCountWeight);
            this.permCountWeight = checkWeight(permCountWeight);
            this.assignmentCountWeight = checkWeight(assignmentCountWeight);
            this.spreadWeight = checkWeight(spreadWeight);
            if (userAttrWeight != null) {
                // The caller's array is copied element by element, so later changes to it do not
                // affect this comparator.
                userAttrWeights = new double[userAttrWeight.length];
                for (int i = 0; i < userAttrWeights.length; i++) {
                    checkWeight(userAttrWeight[i]);
                    userAttrWeights[i] = userAttrWeight[i];
                }
            } else {
                userAttrWeights = null;
            }
            if (permAttrWeight != null) {
                permAttrWeights = new double[permAttrWeight.length];
                for (int i = 0; i < permAttrWeights.length; i++) {
                    checkWeight(permAttrWeight[i]);
                    permAttrWeights[i] = permAttrWeight[i];
                }
            } else {
                permAttrWeights = null;
            }
            this.applicationCountWeight = applicationCountWeight;
        }

        /**
         * Every weight must lie in [-1, 1]; values outside it throw IllegalArgumentException.
         */
        private static double checkWeight(double w) {
            if (w < -1 || w > 1) {
                throw new IllegalArgumentException("Weights must be between -1 and 1");
            }
            return w;
        }

        private static double combineWeight(double globalWeight, double attrValue, double attrWeight) {
            if (attrValue < 0) {
                throw new IllegalArgumentException();
            }
            // A zero count or a zero weight leaves the weight unchanged, and a negative count is
            // rejected.
            if (attrValue == 0 || attrWeight == 0) {
                return globalWeight;
            }
            // The log keeps large counts from dominating the weight. Example: attrValue 3 with
            // attrWeight 0.5 adds 0.5 * ln(4), about 0.693. A negative weight lowers the result.
            return globalWeight + (attrWeight * Math.log(1 + attrValue));
        }

        /**
         * Compute the weight of a role.
         *
         * @param r the role.
         * @return the weight of a role.
         */
        public double weight(Role r) {
            double w = 0.0;
            w = combineWeight(w, r.transactionCount(), userCountWeight);
            w = combineWeight(w, r.itemCount(), permCountWeight);
            w = combineWeight(w, r.pairCount(), assignmentCountWeight);
            w = combineWeight(w, r.spread, spreadWeight);
            // Attribute terms are added only when both the role and the comparator have
            // attributes. Otherwise they are skipped without error.
            if (r.userAttrsCount != null && userAttrWeights != null) {
                // The loop length comes from the role, so the comparator needs at least as many
                // user attribute weights as the role has attribute counts. The same holds for the
                // permission loop below.
                for (int i = 0; i < r.userAttrsCount.length; i++) {
                    w = combineWeight(w, r.userAttrsCount[i], userAttrWeights[i]);
                }
            }
            if (r.permAttrsCount != null && permAttrWeights != null) {
                for (int i = 0; i < r.permAttrsCount.length; i++) {
                    w = combineWeight(w, r.permAttrsCount[i], permAttrWeights[i]);
                }
            }
            w = combineWeight(w, r.applications.size(), applicationCountWeight);
            return w;
        }

        /**
         * Compare two roles indicating which one preceed the other.
         *
         * @see #weight(Role)
         * @see Cluster#AREA_COMPARATOR
         */
        @Override
        public int compare(Role r1, Role r2) {
            int res = Double.compare(weight(r1), weight(r2));
            if (res == 0) {
                // Equal weights fall back to the area comparator, so roles tie only when both
                // measures are equal.
                res = Cluster.AREA_COMPARATOR.compare(r1, r2);
            }
            return res;
        }

        /**
         * Obtain a string representation of this Role weight comparator.
         */
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            // Locale.ENGLISH fixes the decimal separator to a dot whatever the default locale is.
            Formatter f = new Formatter(s, Locale.ENGLISH);
            f.format("(u=%f, p=%f, a=%f, s=%f, ", userCountWeight, permCountWeight,
                    assignmentCountWeight, spreadWeight);
            if (userAttrWeights != null) {
                for (int i = 0; i < userAttrWeights.length; i++) {
                    f.format("u%d=%f, ", i, userAttrWeights[i]);
                }
            }
            f.format("ap=%f)", applicationCountWeight);
            return s.toString();
        }
    }

    /**
     * This class represents an application that is part of a role.
     */
    public class RoleApplication {

        private final Application application;

        /**
         * This is the only constructor.
         *
         * @param a the application.
         */
        public RoleApplication(Application a) {
            application = a;
        }

        /**
         * Returns the application.
         *
         * @return the application.
         */
        public Application getApplication() {
            return application;
        }

        /**
         * Obtain a string representation of the object.
         */
        @Override
        public String toString() {
            return "(app=" + application + ")";
        }

        /**
         * Equality function for RoleApplication.
         *
         * @param obj the second other.
         * @return true iff they are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            return application.equals(((RoleApplication) obj).application);
        }

        /**
         * Compute the hash of the object.
         *
         * @return RoleApplication's hash.
         */
        @Override
        public int hashCode() {
            return application.hashCode();
        }
    }

    /**
     * This class contains informations about an orgUnit of a user contained in a role.
     */
    public class RoleOrgUnit {

        private final OrgUnit orgUnit;

        private double farness = 0;

        private double coverage = 0;

        /**
         * Set by the enclosing role while grouping its users, and non-empty once construction
         * finishes.
         */
        private Set<User> users;

        /**
         * This is the only constructor.
         *
         * @param ou the orgUnit.
         */
        public RoleOrgUnit(OrgUnit ou) {
            orgUnit = ou;
        }

        /**
         * Returns the org unit.
         *
         * @return the org unit.
         */
        public OrgUnit getOrgUnit() {
            return orgUnit;
        }

        /**
         * Returns the farness of the org unit compared to all the org units of the users of the role.
         *
         * @return the farness of the org unit compared to all the org units of the users of the role.
         */
        public double getFarness() {
            return farness;
        }

        /**
         * Returns the coverage of the users of the role with this org unit.
         *
         * @return the coverage of the users of the role with this org unit.
         */
        public double getCoverage() {
            return coverage;
        }

        /**
         * Returns the number of users of the role with this org unit.
         *
         * @return the number of users of the role with this org unit.
         */
        public int getUserCount() {
            return users == null ? 0 : users.size();
        }

        /**
         * Returns the users of the role with this org unit.
         *
         * @return the users of the role with this org unit.
         */
        public Set<User> getUsers() {
            return users;
        }

        /**
         * Obtain a string representation of the object.
         */
        @Override
        public String toString() {
            return String.format("(ou=%s, us=%s, co=%f, fa=%f, usrs=%s)", orgUnit, users == null ? "*" : users.size(), coverage, farness, users == null ? "*" : users);
        }

        /**
         * Equality function for RoleOrgUnit.
         *
         * @param obj the second other.
         * @return true iff they are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            // Equality and hash use only the org unit. This lets the per-user RoleOrgUnit
            // instances created while grouping collapse into one key per org unit.
            return orgUnit.equals(((RoleOrgUnit) obj).orgUnit);
        }

        /**
         * Compute the hash of the object.
         *
         * @return RoleOrgUnit's hash.
         */
        @Override
        public int hashCode() {
            return orgUnit.hashCode();
        }
    }

    /**
     * This class represents a role junior of a role.
     */
    public class RoleJunior {

        private final Role junior;

        /**
         * This is the only constructor.
         *
         * @param r the role.
         */
        public RoleJunior(Role r) {
            junior = r;
        }

        /**
         * Returns the junior role.
         *
         * @return the junior role.
         */
        public Role getJunior() {
            return junior;
        }

        /**
         * Returns the difference between the number of permissions assigned (with or without application) to the role and to the junior role.
         *
         * @return the difference between the number of permissions assigned (with or without application) to the role and to the junior role.
         */
        public int getPermCountDiff() {
            return junior.itemCount() - itemCount();
        }

        /**
         * Returns the difference between the number of users of the role and the number of users of the junior role.
         *
         * @return the difference between the number of users of the role and the number of users of the junior role.
         */
        public int getUserCountDiff() {
            return junior.transactionCount() - transactionCount();
        }

        /**
         * Returns the confidence between the number of user of the role and the number of users of the junior role.
         *
         * @return the confidence between the number of user of the role and the number of users of the junior role.
         */
        public double getUserConfidence() {
            // This role's users over the junior's. It is a double division, so a junior with no
            // users gives Infinity, or NaN when both have none. The same applies to the other
            // confidence ratios.
            return (double) transactionCount() / junior.transactionCount();
        }

        /**
         * Returns the difference between the support of the role and the support of the junior role.
         *
         * @return the difference between the support of the role and the support of the junior role.
         */
        public double getSupportDiff() {
            return junior.getUserSupport() - getUserSupport();
        }

        /**
         * Returns the difference between the numer of pairs of the role and the numer of pairs of the junior role.
         *
         * @return the difference between the numer of pairs of the role and the numer of pairs of the junior role.
         */
        public int getAssignmentCountDiff() {
            return junior.pairCount() - pairCount();
        }

        /**
         * Returns the difference between the number of applications of the role and the number of applications of the junior role.
         *
         * @return the difference between the number of applications of the role and the number of applications of the junior role.
         */
        public int getApplicationCountDiff() {
            return junior.getApplications().size() - getApplications().size();
        }

        /**
         * Returns the confidence between the number of applications of the role and the number of applications of the junior role.
         *
         * @return the confidence between the number of applications of the role and the number of applications of the junior role.
         */
        public double getApplicationConfidence() {
            return (double) getApplications().size() / junior.getApplications().size();
        }

        /**
         * Returns the diffrence between the number of different org units of the users of the role and of the users of the junior role.
         *
         * @return the jdiffrence between the number of different org units of the users of the role and of the users of the junior role.
         */
        public int getOrgUnitCountDiff() {
            return junior.getOrgUnits().size() - getOrgUnits().size();
        }

        /**
         * Returns the confidence between the number of different org units of the users of the role and of the users of the junior role.
         *
         * @return the confidence between the number of different org units of the users of the role and of the users of the junior role.
         */
        public double getOrgUnitConfidence() {
            return (double) getOrgUnits().size() / junior.getOrgUnits().size();
        }

        /**
         * Returns the difference between the minimum farness of the org unit of the users of the role and of the users of the junior role.
         *
         * @return the difference between the minimum farness of the org unit of the users of the role and of the users of the junior role.
         */
        public double getMinFarnessDiff() {
            return junior.minFarness - minFarness;
        }

        /**
         * Returns the difference between the average farness of the org unit of the users of the role and of the users of the junior role.
         *
         * @return the difference between the average farness of the org unit of the users of the role and of the users of the junior role.
         */
        public double getAvgFarnessDiff() {
            return junior.avgFarness - avgFarness;
        }

        /**
         * Returns the difference between the average coverage of the org unit of the users of the role and of the users of the junior role.
         *
         * @return the difference between the average coverage of the org unit of the users of the role and of the users of the junior role.
         */
        public double getAvgCoverageDiff() {
            return junior.avgCoverage - avgCoverage;
        }

        /**
         * Returns the difference between the maximum coverage of the org unit of the users of the role and of the users of the junior role.
         *
         * @return the difference between the maximum coverage of the org unit of the users of the role and of the users of the junior role.
         */
        public double getMaxCoverageDiff() {
            return junior.maxCoverage - maxCoverage;
        }

        /**
         * Returns the difference between the spread of the org unit of the users of the role and of the users of the junior role.
         *
         * @return the difference between the spread of the org unit of the users of the role and of the users of the junior role.
         */
        public double getSpreadDiff() {
            return junior.spread - spread;
        }

        /**
         * Returns the difference of users attributes of the i-th type of attribute of the users of the role and the junior role.
         *
         * @param i a valid index of the user attribute.
         * @return the difference of users attributes of the i-th type of attribute of the users of the role and the junior role.
         */
        public int getUserAttrsCountDiff(int i) {
            // This needs attribute count arrays on both roles.
            return junior.userAttrsCount[i] - userAttrsCount[i];
        }

        /**
         * Returns the difference of the permission attributes of the i-th type of attribute of the permissions of the role and the junior role.
         *
         * @param i a valid index of the permission attribute.
         * @return the difference of users attributes of the i-th type of attribute of the permissions of the role and the junior role.
         */
        public int getPermAttrsCountDiff(int i) {
            return junior.permAttrsCount[i] - permAttrsCount[i];
        }

        /**
         * Obtain a string representation of the object.
         */
        @Override
        public String toString() {
            return "(" + junior + ")";
        }

        /**
         * Equality function for RoleJunior.
         *
         * @param obj the second other.
         * @return true iff they are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            return junior.equals(((RoleJunior) obj).junior);
        }

        /**
         * Compute the hash of the object.
         *
         * @return RoleJunior's hash.
         */
        @Override
        public int hashCode() {
            return junior.hashCode();
        }
    }

    /*
     * Compute the farness of each org unit based on orgUnitTree.
     * Return the 3-uple with the farness fields (minimum farness, average farness and spread).
     */
    private Tuple.ThreeTuple<Double, Double, Double> computeFarnessAndSpread() {
        Tree<OrgUnit> orgUnitTree = inputData.getOrgUnitTree();
        double tmpMinFarness = 0.0;
        double tmpAvgFarness = 0.0;
        double tmpSpread = 0.0;
        // Returns all zeros when there is no org unit tree, no users, or no org units.
        if (orgUnitTree == null || transactionCount() == 0 || orgUnits.isEmpty()) {
            return Tuple.tuple(tmpMinFarness, tmpAvgFarness, tmpSpread);
        }

        // Seeded with MAX_VALUE. The check above guarantees at least one org unit, so the minimum
        // is always replaced.
        tmpMinFarness = Double.MAX_VALUE;
        for (RoleOrgUnit rou : orgUnits) {
            rou.farness = 0;
            // With a single org unit there is nothing to be far from, so its farness stays 0.
            if (orgUnits.size() > 1) {
                for (RoleOrgUnit otherRou : orgUnits) {
                    if (rou.equals(otherRou)) {
                        continue;
                    }
                    // Every other org unit must have users. The grouping in
                    // computeOrgUnitAndCoverages ensures this.
                    if (otherRou.users == null || otherRou.users.isEmpty()) {
                        throw new RuntimeException("OrgUnits without users");
                    }
                    // Each other org unit adds its user count times its tree distance from this
                    // one. Example: A has 2 users and B has 1, at distance 3, with 3 role users.
                    // A's farness is 1*3/3 = 1 and B's is 2*3/3 = 2.
                    rou.farness += (double) otherRou.users.size() * orgUnitTree.distance(rou.getOrgUnit(), otherRou.getOrgUnit());
                }
                // Dividing by all role users means the sum counts only the other units, while the
                // divisor also counts this unit's own users.
                rou.farness = rou.farness / transactionCount();
            }
            tmpMinFarness = Math.min(rou.farness, tmpMinFarness);
            // Both sums are weighted by the number of role users in the org unit, and then divided
            // by the total number of users.
            tmpAvgFarness += rou.farness * rou.users.size();
            tmpSpread += rou.farness * rou.farness * rou.users.size();
        }
        tmpAvgFarness /= transactionCount();
        tmpSpread /= transactionCount();
        // This is the user-weighted standard deviation of farness, sqrt(E[f^2] - E[f]^2). In the
        // A/B example the mean is (1*2 + 2*1)/3 = 4/3 and E[f^2] = (1*2 + 4*1)/3 = 2, so spread =
        // sqrt(2/9), about 0.471. Math.abs keeps rounding from producing a slightly negative
        // value, which would give NaN.
        tmpSpread = Math.sqrt(Math.abs(tmpSpread - tmpAvgFarness * tmpAvgFarness));
        return Tuple.tuple(tmpMinFarness, tmpAvgFarness, tmpSpread);
    }

    /*
     * Compute the org unit coverage of this role. Return a 3-uple with the different kind of coverage: all the elements, the average coverage per element, the maximum coverage for single element.
     */
    private Tuple.ThreeTuple<Set<RoleOrgUnit>, Double, Double> computeOrgUnitAndCoverages() {
        Map<User, OrgUnit> userToOrgUnit = inputData.getUserToOrgUnit();
        Set<RoleOrgUnit> tmpOrgUnits = new HashSet<>();
        double tmpAvgCoverage = 0;
        double tmpMaxCoverage = 0;
        // Returns an empty set and zero coverages when there is no user-to-org-unit map or the
        // role has no users.
        if (userToOrgUnit == null || userToOrgUnit.isEmpty() || transactionCount() == 0) {
            return Tuple.tuple(tmpOrgUnits, tmpAvgCoverage, tmpMaxCoverage);
        }

        CollectionMap<RoleOrgUnit, User, Set<User>> orgUnitUsers = CollectionMap.newCollectionMap(new HashSet<>());
        for (User u : transactions()) {
            OrgUnit ou;
            // Every role user must have an org unit, otherwise construction fails.
            if ((ou = userToOrgUnit.get(u)) == null) {
                throw new RuntimeException("User without an OrgUnit");
            }
            // A new RoleOrgUnit is created for each user. Equality by org unit groups all users of
            // the same unit under one key.
            orgUnitUsers.putItem(new RoleOrgUnit(ou), u);
        }
        for (Map.Entry<RoleOrgUnit, Set<User>> e : orgUnitUsers.entrySet()) {
            // Moves each grouped user set onto its key. The coverage and farness computations rely
            // on users being set and non-empty for every org unit of the role.
            e.getKey().users = e.getValue();
        }
        tmpOrgUnits.addAll(orgUnitUsers.keySet());
        for (RoleOrgUnit rou : tmpOrgUnits) {
            // Every org unit of a role user needs an entry in this map, since the count is unboxed
            // into an int.
            int allUserCount = inputData.getOrgUnitUserCount().get(rou.getOrgUnit());
            if (rou.users != null && !rou.users.isEmpty()) {
                // Coverage is the share of the org unit's users that belong to this role. For
                // example, 2 role users in an org unit of 8 gives 0.25.
                rou.coverage = (double) rou.users.size() / allUserCount;
                tmpAvgCoverage += rou.coverage;
                tmpMaxCoverage = Math.max(rou.coverage, tmpMaxCoverage);
            } else {
                throw new RuntimeException("Role OrgUnit without users");
            }
        }
        // This is an unweighted mean over distinct org units. The set is never empty here, because
        // there is at least one user and every user adds its org unit.
        tmpAvgCoverage /= tmpOrgUnits.size();
        return Tuple.tuple(tmpOrgUnits, tmpAvgCoverage, tmpMaxCoverage);
    }

    /*
     * Compute the applications coverage of this role.
     */
    private Set<RoleApplication> computeApplications() {
        Map<Permission, Application> permToApplication = inputData.getPermToApplication();
        Set<RoleApplication> res = new HashSet<>();
        // There are no applications when the mapping is missing or empty, or when the role has no
        // permissions.
        if (permToApplication == null || permToApplication.isEmpty() || itemCount() == 0) {
            return res;
        }
        Application a;
        for (Permission p : items()) {
            // Permissions with no application are skipped. Permissions of the same application add
            // only one entry, since RoleApplication equality uses the application.
            if ((a = permToApplication.get(p)) != null) {
                res.add(new RoleApplication(a));
            }
        }
        return res;
    }

    /*
     * Compute the number of different userAttr.
     */
    private void computeUserAttrsCount(int i) {
        // The count is 0 when this attribute has no mapping or the role has no users. Otherwise it
        // is the number of distinct values among the role's users.
        if (inputData.getUserToAttribute(i) == null || inputData.getUserToAttribute(i).isEmpty() || transactionCount() == 0) {
            userAttrsCount[i] = 0;
            return;
        }
        HashSet<String> attributes = new HashSet<>();
        for (User u : this.transactions()) {
            attributes.add(inputData.getUserToAttribute(i).get(u));
        }
        userAttrsCount[i] = attributes.size();
    }

    /*
     * Compute the number of different permAttr.
     */
    private void computePermAttrsCount(int i) {
        // The count is 0 when this attribute has no mapping or the role has no permissions.
        // Otherwise it is the number of distinct values among the role's permissions.
        if (inputData.getPermToAttribute(i) == null || inputData.getPermToAttribute(i).isEmpty() || itemCount() == 0) {
            permAttrsCount[i] = 0;
            return;
        }
        HashSet<String> attributes = new HashSet<>();
        for (Permission p : this.items()) {
            attributes.add(inputData.getPermToAttribute(i).get(p));
        }
        permAttrsCount[i] = attributes.size();
    }

    private Role(Role r, ExtraSet<User> newUsers, ExtraSet<Permission> newPerms) {
        super(newUsers == null ? r.transactions() : newUsers, newPerms == null ? r.items() : newPerms);
        inputData = r.inputData;
        // The user-derived fields depend only on the users, so they are reused when the users are
        // unchanged (null or equal). The orgUnits set and its RoleOrgUnit objects are shared with
        // the source role, not copied.
        if (newUsers == null || r.transactions().equals(newUsers)) {
            orgUnits = r.orgUnits;
            avgCoverage = r.avgCoverage;
            maxCoverage = r.maxCoverage;
            minFarness = r.minFarness;
            avgFarness = r.avgFarness;
            spread = r.spread;
            userAttrsCount = r.userAttrsCount;
            // This copy is needed, not optional: when the permissions change, the loop further
            // down writes new counts into permAttrsCount, and a shared array would change the
            // source role's counts too. userAttrsCount is never written after construction, so it
            // is shared.
            permAttrsCount = r.permAttrsCount == null ? null : r.permAttrsCount.clone();
        } else {
            Tuple.ThreeTuple<Set<RoleOrgUnit>, Double, Double> orgUnitsAndCoverages = computeOrgUnitAndCoverages();
            orgUnits = orgUnitsAndCoverages.first;
            avgCoverage = orgUnitsAndCoverages.second;
            maxCoverage = orgUnitsAndCoverages.third;
            Tuple.ThreeTuple<Double, Double, Double> farnessAndSpread = computeFarnessAndSpread();
            minFarness = farnessAndSpread.first;
            avgFarness = farnessAndSpread.second;
            spread = farnessAndSpread.third;
            if (inputData.getUserAttributeCount() > 0) {
                userAttrsCount = new int[inputData.getUserAttributeCount()];
                for (int i = 0; i < userAttrsCount.length; i++) {
                    computeUserAttrsCount(i);
                }
            } else {
                userAttrsCount = null;
            }
            if (inputData.getPermAttributeCount() > 0) {
                permAttrsCount = new int[inputData.getPermAttributeCount()];
                for (int i = 0; i < permAttrsCount.length; i++) {
                    computePermAttrsCount(i);
                }
            } else {
                permAttrsCount = null;
            }
        }
        // Applications depend only on the permissions, so they are reused when the permissions are
        // unchanged.
        if (newPerms == null || r.items().equals(newPerms)) {
            applications = r.applications;
        } else {
            applications = computeApplications();
            // Recomputes permission attribute counts against the new permissions, in the array
            // owned by this copy.
            for (int i = 0; permAttrsCount != null && i < permAttrsCount.length; i++) {
                computePermAttrsCount(i);
            }
        }
        // The RoleJunior entries stay bound to the source role r, so their diffs are still
        // computed against r and not against this copy.
        juniors.addAll(r.juniors);
    }

    /**
     * Create a new object that is a shallow copy of this Role, and with the given users and permissions.
     *
     * @param newUsers the new users.
     * @param newPerms the new permissions.
     */
    @Override
    protected Role shallowCopy(ExtraSet<User> newUsers, ExtraSet<Permission> newPerms) {
        return new Role(this, newUsers, newPerms);
    }

    /**
     * Compute the difference of two roles.
     *
     * @param r the other role.
     * @return the computed difference.
     */
    @Override
    public Role difference(Cluster<User, Permission> r) {
        return (Role) super.difference(r);
    }

    /**
     * This public method return a string containing the users, permissions and computed fields of the role in order to help debugging.
     *
     * @return the string with debug information.
     */
    public String debugInfo() {
        StringBuilder s = new StringBuilder();
        Formatter f = new Formatter(s, Locale.ENGLISH);
        // Spaces are stripped from the user and permission lists to keep each line compact.
        f.format("\tUsers:    %d %s\n", transactionCount(), transactions().toString().replace(" ", ""));
        f.format("\tPerms:    %d %s\n", itemCount(), items().toString().replace(" ", ""));
        f.format("\tApps:     %d %s\n", applications.size(), applications);
        f.format("\tOrgUnits: %d %s\n", orgUnits.size(), orgUnits);
        f.format("\tJuniors:  %d %s\n", juniors.size(), juniors);
        s.append("\t---\n");
        f.format("\tMin Farness:   %f\n", minFarness);
        f.format("\tAvg Farness:   %f\n", avgFarness);
        f.format("\tSpread:        %f\n", spread);
        f.format("\tAvg Coverage:  %f\n", avgCoverage);
        f.format("\tMax Coverage:  %f\n", maxCoverage);
        s.append("\tUserAttrs Cnt: [");
        if (userAttrsCount != null) {
            for (int i = 0; i < userAttrsCount.length; i++) {
                f.format("attr%d=%d", i, userAttrsCount[i]);
                if (i == userAttrsCount.length - 1) {
                    s.append("]\n");
                } else {
                    s.append(", ");
                }
            }
        } else {
            s.append("]\n");
        }
        s.append("\tPermAttrs Cnt: [");
        if (permAttrsCount != null) {
            for (int i = 0; i < permAttrsCount.length; i++) {
                f.format("attr%d=%d", i, permAttrsCount[i]);
                if (i == permAttrsCount.length - 1) {
                    // Unlike the user attribute line, the permission attribute line ends without a
                    // newline.
                    s.append("]");
                } else {
                    s.append(", ");
                }
            }
        } else {
            s.append("]");
        }
        return s.toString();
    }

    /**
     * Return the support of this role in the set of input users.
     *
     * @return the support of this role in the set of input users.
     */
    public double getUserSupport() {
        // The fraction of all input users that hold this role. For example, 5 role users out of 50
        // gives 0.1.
        return (double) transactionCount() / inputData.getAssignments().allTransactions().size();
    }

    /**
     * Return the support of this role in the set of input permissions.
     *
     * @return the support of this role in the set of input permissions.
     */
    public double getPermSupport() {
        return (double) itemCount() / inputData.getAssignments().allItems().size();
    }

    /**
     * Returns the applications of the role.
     *
     * @return the applications of the role.
     */
    public Set<RoleApplication> getApplications() {
        return applications;
    }

    /**
     * Returns the applications count of the role.
     *
     * @return the applications count of the role.
     */
    public int getApplicationCount() {
        return applications.size();
    }

    /**
     * Returns the application support of the role.
     *
     * @return the application support of the role.
     */
    public double getApplicationSupport() {
        // The fraction of all input applications that the role's permissions reach.
        return (double) applications.size() / inputData.getApplications().size();
    }

    /**
     * Returns the org units of the role.
     *
     * @return the org units of the role.
     */
    public Set<RoleOrgUnit> getOrgUnits() {
        return orgUnits;
    }

    /**
     * Returns the org units count of the role.
     *
     * @return the org units count of the role.
     */
    public int getOrgUnitCount() {
        return orgUnits.size();
    }

    /**
     * Returns the org unit support of the role.
     *
     * @return the org unit support of the role.
     */
    public double getOrgUnitSupport() {
        return (double) orgUnits.size() / inputData.getOrgUnits().size();
    }

    /**
     * Returns the minimum farness based on the orgUnitTree of the input.
     *
     * @return the minimum farness based on the orgUnitTree of the input.
     */
    public double getMinFarness() {
        return minFarness;
    }

    /**
     * Returns the average farness based on the orgUnitTree of the input and the cardinality of each OrgUnit.
     *
     * @return the average farness based on the orgUnitTree of the input and the cardinality of each OrgUnit.
     */
    public double getAvgFarness() {
        return avgFarness;
    }

    /**
     * Returns the spread based on the orgUnitTree of the input and the cardinality of each OrgUnit.
     *
     * @return the spread based on the orgUnitTree of the input and the cardinality of each OrgUnit.
     */
    public double getSpread() {
        return spread;
    }

    /**
     * Returns the average coverage of the user org units.
     *
     * @return the average coverage of the user org units.
     */
    public double getAvgCoverage() {
        return avgCoverage;
    }

    /**
     * Returns the maximum coverage of the user org units.
     *
     * @return the maximum coverage of the user org units.
     */
    public double getMaxCoverage() {
        return maxCoverage;
    }

    /**
     * Obtain the number of users' attributes of the i-th type of attribute of the users of the role.
     *
     * @param i a valid index of the user attribute.
     * @return the number of users' attributes of the i-th type of attribute of the users of the role.
     */
    public int getUserAttrsCount(int i) {
        return userAttrsCount[i];
    }

    /**
     * Obtain the number of permissions' attributes of the i-th type of attribute of the permissions of the role.
     *
     * @param i a valid index of the permission attribute.
     * @return the number of permissions' attributes of the i-th type of attribute of the permissions of the role.
     */
    public int getPermAttrsCount(int i) {
        return permAttrsCount[i];
    }

    public List<RoleJunior> getJuniors() {
        // The live list is returned, so callers can add or remove juniors.
        return juniors;
    }

    /**
     * Compute the pairs of the cluster.
     *
     * @return the pairs of the cluster.
     * @see Cluster#pairs()
     */
    @Override
    public PairExtraSet<User, Permission> pairs() {
        // The pairs are built lazily and cached. The private copy constructor does not carry this
        // field over, so a copy builds its own from its own users and permissions.
        if (pairs == null) {
            // Starts from an empty pair set obtained from the input assignments.
            pairs = inputData.getAssignments().empty();
            // This is the full cross product: 3 users and 4 permissions give 12 pairs. The
            // permissions are copied to an array once and reused for every user.
            Permission[] items = this.items().toArray(new Permission[itemCount()]);
            for (User u : transactions()) {
                for (Permission p : items) {
                    pairs.add(u, p);
                }
            }
        }
        return pairs;
    }

    /**
     * Returns the input data of the role.
     *
     * @return the input data of the role.
     */
    public InputData getInputData() {
        return inputData;
    }

    /**
     * Equality function for Role.
     *
     * @param obj the second other.
     * @return true iff they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Roles with the same users and permissions but different input data are not equal.
        return super.equals(obj) && inputData.equals(((Role) obj).inputData);
    }


}
