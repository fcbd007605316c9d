package com.jaldefen.rm.algorithms.dataset;

import com.crossideas.set.extras.PairExtraSet;
import com.crossideas.set.pair.Pair;
import com.jaldefen.rm.algorithms.utilities.Tree;
import com.jaldefen.rm.algorithms.utilities.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores input data needed by an optimization algorithm, such as mappings between different entities.
 * <p>
 * An application is composed of one or more <b>permissions</b>.<br>
 * A permission is assigned to one or more <b>users</b>.
 * <p>
 * an application is associated with 0..N permissions<br> A permission belongs to exactly one application (or
 * no application)<br> a permission is assigned to 0..N users (may be no associated users)<br> a user was
 * assigned to 0..N permission (may be no assigned permissions)
 * <p>
 * An assignment is inherited if originated by a role which is nested (through other roles) into another role
 * which is finally assigned to the user.<br>
 * An inherited assignment is stored with the information of the <i>assigning role</i>, i.e. the top role which
 * was directly (first level) assigned to the user.
 */


public class InputData implements Cloneable, Serializable {
    /** Copyright statement. */
    public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n"
            + "5725-T18\n"
            + "(C)Copyright Examplesoft 2014-2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

    /**
     * Changing this value makes streams written earlier unreadable, failing with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1830211936549793686L;

    /** Mapping users to org units. */
    private Map<User, OrgUnit> userToOrgUnit = null;
    /** Tree describing org unit hierarchy. */
    private Tree<OrgUnit> orgUnitTree = null;
    /** Mapping permissions to applications. */
    private Map<Permission, Application> permToApplication = null;
    /** Mappings users to values of other attributes (based on their indexes). */
    private List<Map<User, String>> userToAttributes = null;
    /** Mappings permissions to values of other attributes (based on their indexes). */
    private List<Map<Permission, String>> permToAttributes = null;
    /** Set of assignments. */
    private PairExtraSet<User, Permission> assignments = null;
    /** Inherited assignments, each mapped to its top-level role. */
    private Map<Pair<User, Permission>, String> inheritedAssignments = null;

    /** Set of involved applications (derived from permToApplication). */
    private Set<Application> applications = null;
    /** Mapping applications to number of involved permissions (derived from permToApplication). */
    private Map<Application, Integer> applicationPermCount = null;
    /** Set of involved org units (derived from userToOrgUnit). */
    private Set<OrgUnit> orgUnits = null;
    /** Mapping org units to number of involved users (derived from userToOrgUnit). */
    private Map<OrgUnit, Integer> orgUnitUserCount = null;

    /**
     * Stream which compresses with GZIP everything written to it before forwarding it to the underlying
     * stream.
     */
    private class ZipObjectOutputStream extends ObjectOutputStream {

        /**
         * Kept so close can call finish on the GZIP layer directly.
         */
        private GZIPOutputStream out;


        ZipObjectOutputStream(ObjectOutputStream out)
                throws IOException {
            // The GZIP layer sits between this object stream and the caller's stream, so
            // everything this stream writes, including its own stream header, is compressed.
            this(new GZIPOutputStream(out));
        }


        ZipObjectOutputStream(GZIPOutputStream out)
                throws IOException {
            super(out);
            this.out = out;
        }


        @Override
        public void close()
                throws IOException {
            out.finish();
        }
    }


    /**
     * Stream which decompresses the GZIP data read from the underlying stream.
     */
    private static class ZipObjectInputStream extends ObjectInputStream {

        ZipObjectInputStream(ObjectInputStream in)
                throws IOException {
            // The GZIPInputStream constructor reads the GZIP header and the superclass constructor
            // then reads the object stream header, so bytes are consumed from in as soon as this
            // is built.
            super(new GZIPInputStream(in));
        }
    }


    /** Serialize custom object with manually handled compression. */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Both paths run for one object. A caller's plain stream takes the else branch, which
        // opens a GZIP-backed ObjectOutputStream over it and writes this same instance again. That
        // nested write calls back here with the Zip stream and stores the fields normally. The
        // instanceof test is what stops the recursion.
        if (out instanceof ZipObjectOutputStream) {
            out.defaultWriteObject();
        } else {
            // The fields of the outer record are never written. Its only content is the compressed
            // bytes, which pass through the caller's stream as custom data of this object. The
            // nested stream keeps its own handle table, so writing this again produces a full copy
            // rather than a back-reference.
            ZipObjectOutputStream z = new ZipObjectOutputStream(out);
            z.writeObject(this);
            // close here only finishes the GZIP data (pending output and trailer) and leaves the
            // caller's stream open, so the caller can keep writing objects after this one.
            z.close();
        }
    }

    /** For manually handled compression. */
    private transient Object deserialized;


    /** Return the object read with manually handled compression. */
    @SuppressWarnings({ "unused", "static-method" })
    private Object readResolve() throws ObjectStreamException {
        // Runs after readObject. The nested copy still has deserialized null and resolves to
        // itself. The outer shell resolves to the nested copy, so a caller of readObject receives
        // the populated instance, not the empty shell.
        if (deserialized == null) deserialized = this;

        return deserialized;
    }


    /** Deserialize custom object with manually handled compression. */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Mirrors writeObject. A plain stream carries only the compressed copy, so the real
        // instance is read through a GZIP-backed stream and kept in deserialized, while this outer
        // instance keeps null fields. A Zip stream means this is the nested copy, whose fields
        // were written with defaultWriteObject.
        if (!(in instanceof ZipObjectInputStream)) {
            ObjectInputStream ois = new ZipObjectInputStream(in);
            deserialized = ois.readObject();
        } else {
            in.defaultReadObject();
        }
    }


    /**
     * Tells if the <i>assignment</i> set is empty, possibly null.
     * 
     * @return true if and only if the <i>assignment</i> set is empty or null.
     */
    public boolean isEmpty() {
        // Only the assignments decide emptiness; the mappings and inherited assignments are
        // ignored.
        return assignments == null || assignments.isEmpty();
    }


    /**
     * Return a copy of this object. N.B.: the returned object is <i>superficially</i> cloned.
     * 
     * @return a copy of this object
     */
    @Override
    public InputData clone() {
        try {
            // Shallow copy. The clone shares every map, set, list and tree with this object, so
            // edits to those collections show in both. A setter on one replaces references only in
            // that one.
            return (InputData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(); // this should never happen since we are cloneable
        }
    }


    /**
     * Return a map from inherited assignments to their assigning roles.
     * 
     * @return a Map from each inherited assignment to its assigning role
     */
    public Map<Pair<User, Permission>, String> getInheritedAssignments() {
        // Returns the stored map itself, so edits to it change this object.
        return inheritedAssignments;
    }


    /**
     * Set a map from inherited assignments to their assigning roles.
     * 
     * @param inheritedAssignments
     *        a Map from each inherited assignment to its assigning role
     */
    public void setInheritedAssignments(Map<Pair<User, Permission>, String> inheritedAssignments) {
        this.inheritedAssignments = inheritedAssignments;
    }


    /**
     * Set OrgUnit tree description.
     * 
     * @param hier
     *        - OrgUnit tree
     */
    public void setOrgUnitTree(Tree<OrgUnit> hier) {
        this.orgUnitTree = hier;
    }


    /**
     * Set user-to-OrgUnit mapping.
     * 
     * @param userToOrgUnit
     *        - User and OrgUnit association
     */
    public void setUsersAndOrgUnits(Map<User, OrgUnit> userToOrgUnit) {
        this.userToOrgUnit = userToOrgUnit;

        // The derived set and counts are built here as new collections. Later edits to the passed
        // map do not update orgUnits or orgUnitUserCount; call this setter again instead. A null
        // map clears both.
        Tuple.TwoTuple<Set<OrgUnit>, Map<OrgUnit, Integer>> valuesAndFrequency = extractValuesAndFrequency(userToOrgUnit);
        if (valuesAndFrequency == null) {
            this.orgUnits = null;
            this.orgUnitUserCount = null;
        } else {
            this.orgUnits = valuesAndFrequency.first;
            this.orgUnitUserCount = valuesAndFrequency.second;
        }
    }


    /**
     * Set permission-to-application mapping.
     * 
     * @param permToApplication
     *        permission and application association
     */
    public void setPermsAndApplications(Map<Permission, Application> permToApplication) {
        this.permToApplication = permToApplication;

        // As with org units, applications and applicationPermCount are snapshots of the map at
        // this call, and a null map clears both.
        Tuple.TwoTuple<Set<Application>, Map<Application, Integer>> valuesAndFrequency = extractValuesAndFrequency(permToApplication);
        if (valuesAndFrequency == null) {
            this.applications = null;
            this.applicationPermCount = null;
        } else {
            this.applications = valuesAndFrequency.first;
            this.applicationPermCount = valuesAndFrequency.second;
        }
    }


    /**
     * Set user-permission assignments.
     * 
     * @param assignments
     *        user and permission of each assignment
     */
    public void setAssignments(PairExtraSet<User, Permission> assignments) {
        // Stored as given, not copied. Every getAssignmentsBy and getInvolved method iterates it
        // and needs it set.
        this.assignments = assignments;
    }


    /**
     * Set user-to-attribute mapping, where the attribute index refers to the order in which it is added
     * (starting from 0). I.e., the first attribute set has index 0.
     * 
     * @param attributeIndex
     *        index of the set of attributes (starting from 0)
     * @param userToAttribute
     *        association between users and attributes
     * @throws IndexOutOfBoundsException
     *         if <i>attributeIndex</i> is negative
     */
    public void setUserAttributes(int attributeIndex, Map<User, String> userToAttribute) {
        if (attributeIndex < 0) throw new IndexOutOfBoundsException(String.valueOf(attributeIndex));

        if (userToAttributes == null) userToAttributes = new ArrayList<Map<User, String>>();
        // Pads with null so that index can be set directly. Example: size 1 and index 3 give gap
        // 3, the list grows to 4, and slot 3 is then set. An index below the size gives a gap of 0
        // or less and overwrites that slot. Padded slots stay null and are counted by
        // getUserAttributeCount.
        for (int i = 0, gap = attributeIndex + 1 - userToAttributes.size(); i < gap; ++i)
            userToAttributes.add(null); // put placeholders (if needed) for attributes, so that we can then
                                        // insert in the right position

        userToAttributes.set(attributeIndex, userToAttribute);
    }


    /**
     * Set permission-to-attribute mapping, where the attribute index refers to the order in which it is added
     * (starting from 0). I.e., the first attribute set has index 0.
     * 
     * @param attributeIndex
     *        index of the set of attributes (starting from 0)
     * @param permToAttribute
     *        association between permissions and attributes
     * @throws IndexOutOfBoundsException
     *         if <i>attributeIndex</i> is negative
     */
    public void setPermAttributes(int attributeIndex, Map<Permission, String> permToAttribute) {
        if (attributeIndex < 0) throw new IndexOutOfBoundsException(String.valueOf(attributeIndex));

        if (permToAttributes == null) permToAttributes = new ArrayList<Map<Permission, String>>();
        // Same padding as for user attributes. Example: empty list and index 2 give gap 3, so
        // slots 0 and 1 stay null. Padded slots are counted by getPermAttributeCount.
        for (int i = 0, gap = attributeIndex + 1 - permToAttributes.size(); i < gap; ++i)
            permToAttributes.add(null); // put placeholders (if needed) for attributes, so that we can then
                                        // insert in the right position

        permToAttributes.set(attributeIndex, permToAttribute);
    }


    /**
     * Get user-permission assignments of a given application.<br>
     * In other words, each assignment doesn't directly refer to the given application, but it involves
     * permissions of the given application.
     * <p>
     * N.B.: this information is only available if a mapping between permissions and applications was provided
     * beforehand (see {@link #setPermsAndApplications(Map)}).
     * 
     * @param application
     * @return set of assignments involving the given application. Null if no assignments were found for the
     *         given application
     * @throws IllegalArgumentException
     *         - missing permission-to-application mapping
     */
    public PairExtraSet<User, Permission> getAssignmentsByApplication(Application application) {
        // Only a null mapping is rejected; an empty one just yields null. assignments must have
        // been set, since it is iterated without a check. item is the permission of each pair.
        if(permToApplication == null) throw new IllegalArgumentException();

        List<Pair<User, Permission>> res = new ArrayList<Pair<User, Permission>>();
        for (Iterator<? extends Pair<User, Permission>> iterator=assignments.iterator(); iterator.hasNext();) {
            Pair<User, Permission> assignment = iterator.next();
            Application app = permToApplication.get(assignment.item);
            if (app != null && app.equals(application))
                res.add(assignment);
        }

        // No match returns null, never an empty set, so callers must check for null.
        if (res.isEmpty()) return null;
        return new PairExtraSet<User, Permission>(res, true);
    }


    /**
     * Get user-permission assignments of a given org unit (optionally including assignments of sub org units).
     * <p>
     * In other words, if {@code hier} is true, each assignment may refer to any OU underneath {@code orgUnit}
     * (while each assigned user is <i>directly</i> associated with an OU within the sub-hierarchy under
     * {@code orgUnit}).
     * <p>
     * N.B.: this information is only available if a mapping between users and org units was provided beforehand
     * (see {@link #setUsersAndOrgUnits(Map)}).
     * 
     * @param orgUnit
     *        - OrgUnit to match
     * @param hier
     *        - true if we want also the assignments of the children of {@code orgUnit} (recursively)
     * @return a set of assignements, or null if no assignments were found for the given org unit
     * @throws IllegalArgumentException
     *         - missing user-to-OrgUnit mapping
     * @throws IllegalArgumentException
     *         - missing OrgUnit hierarchy
     */
    public PairExtraSet<User, Permission> getAssignmentsByOrgUnit(OrgUnit orgUnit, boolean hier) {
        // userToOrgUnit is always required, but orgUnitTree only when hier is true. assignments
        // must also have been set, since it is iterated without a check.
        if(userToOrgUnit == null) throw new IllegalArgumentException();
        if (hier) {
            if(orgUnitTree == null) throw new IllegalArgumentException();
        }

        List<Pair<User, Permission>> res = new ArrayList<Pair<User, Permission>>();
        for (Iterator<? extends Pair<User, Permission>> iterator=assignments.iterator(); iterator.hasNext();) {
            Pair<User, Permission> assignment = iterator.next();
            OrgUnit ou;
            // Users with no org unit never match, even with hier. With hier, a user matches when
            // orgUnit is among the units returned by allParents for the user's own unit.
            if ((ou = userToOrgUnit.get(assignment.transaction)) != null) { // missing user-to-Ou association:
                                                                            // ignore?
                if (ou.equals(orgUnit))
                    res.add(assignment);
                else if (hier) {
                    Collection<OrgUnit> parents = orgUnitTree.allParents(ou);
                    if (parents != null && parents.contains(orgUnit))
                        res.add(assignment);
                }
            }
        }

        if (res.isEmpty()) return null;
        return new PairExtraSet<User, Permission>(res, true);
    }


    /**
     * Get user-permission assignments preserved by a given attribute (i.e. assignments involving users with
     * that attribute), indexed by the attribute index (position within the list of attributes).
     * <p>
     * In other words, an assignment is preserved if and only if its user has the value {@code value} for the
     * given attribute.
     * <p>
     * N.B.: this information is only available if a number of mapping between users and attributes was
     * provided beforehand (see {@link #setUserAttributes(int, Map)}).
     * 
     * @param index
     *        - attribute index (based on the order in which they were added)
     * @param value
     *        - values to match
     * @return a set of assignments, or null if no assignments were found for the given attribute
     * @throws IllegalArgumentException
     *         if the index doesn't refer to any attribute
     */
    public PairExtraSet<User, Permission> getAssignmentsByUserAttribute(int index, String value) {
        // A padded slot counts as missing, so an index reached only by padding still throws here.
        // Users with no value for this attribute never match.
        if(userToAttributes == null || index < 0 || index >= userToAttributes.size() || userToAttributes.get(index) == null)
            throw new IllegalArgumentException();

        List<Pair<User, Permission>> res = new ArrayList<Pair<User, Permission>>();
        for (Iterator<? extends Pair<User, Permission>> iterator = assignments.iterator(); iterator.hasNext();) {
            Pair<User, Permission> assignment = iterator.next();
            String att;
            if ((att = userToAttributes.get(index).get(assignment.transaction)) != null) { // missing
                                                                                           // user-to-att
                                                                                           // association:
                                                                                           // ignore?
                if (att.equals(value))
                    res.add(assignment);
            }
        }

        if (res.isEmpty()) return null;
        return new PairExtraSet<User, Permission>(res, true);
    }


    /**
     * Get user-permission assignments preserved by a given attribute (i.e. assignments involving involved
     * permissions with that attribute), indexed by the attribute index (position within the list of
     * attributes).
     * <p>
     * In other words, an assignment is preserved if and only if its permission has the value {@code value}
     * for the given attribute.
     * <p>
     * N.B.: this information is only available if a number of mapping between permissions and attributes was
     * provided beforehand (see {@link #setPermAttributes(int, Map)}).
     * 
     * @param index
     *        - attribute index (based on the order in which they were added)
     * @param value
     *        - value to match
     * @return a set of assignments, or null if no assignments were found for the given attribute
     * @throws IllegalArgumentException
     *         if the index doesn't refer to any attribute
     */
    public PairExtraSet<User, Permission> getAssignmentsByPermAttribute(int index, String value) {
        // A padded slot counts as missing and throws. Permissions with no value for this attribute
        // never match.
        if(permToAttributes == null || index < 0 || index >= permToAttributes.size() || permToAttributes.get(index) == null)
            throw new IllegalArgumentException();

        List<Pair<User, Permission>> res = new ArrayList<Pair<User, Permission>>();
        for (Iterator<? extends Pair<User, Permission>> iterator = assignments.iterator(); iterator.hasNext();) {
            Pair<User, Permission> assignment = iterator.next();
            String att;
            if ((att = permToAttributes.get(index).get(assignment.item)) != null) {
                if (att.equals(value))
                    res.add(assignment);
            }
        }

        if (res.isEmpty()) return null;
        return new PairExtraSet<User, Permission>(res, true);
    }


    /**
     * Get inherited user-perm assignments of a given application. Each assignment is mapped to its top-level
     * role.
     * <p>
     * In other words, each assignment doesn't directly refer to the given application, but it involves
     * permissions of the given application.
     * <p>
     * N.B.: this information is only available if a mapping between permissions and applications was provided
     * beforehand.
     * 
     * @param application
     * @return a map from assignments to their top-level roles. Null if no assignments were found for the
     *         given application
     * @throws IllegalArgumentException
     *         - missing permission-to-application mapping
     */
    public Map<Pair<User, Permission>, String> getInheritedAssignmentsByApplication(Application application) {
        if (permToApplication == null)
            throw new IllegalArgumentException();

        Map<Pair<User, Permission>, String> res = new HashMap<Pair<User, Permission>, String>();
        // Requires setInheritedAssignments first, since the map is iterated without a null check.
        // Matching entries keep their original role names.
        for (Map.Entry<Pair<User, Permission>, String> entry : inheritedAssignments.entrySet()) {
            Application app = permToApplication.get(entry.getKey().item);
            if (app != null && app.equals(application))
                res.put(entry.getKey(), entry.getValue());
        }

        if (res.isEmpty()) return null;
        return res;
    }


    /**
     * Get inherited user-permission assignments of a given org unit (optionally including assignments of sub
     * org units). Each assignment is mapped to its top-level role.
     * <p>
     * In other words, if {@code hier} is true, each assignment may refer to any OU underneath {@code orgUnit}
     * (while each assigned user is <i>directly</i> associated with an OU within the sub-hierarchy under
     * {@code orgUnit}).
     * <p>
     * N.B.: this information is only available if a mapping between users and org units was provided beforehand.
     * 
     * @param orgUnit
     *        - OrgUnit to match
     * @param hier
     *        - true if we want also the assignments of the children of {@code orgUnit} (recursively)
     * @return a map from assignments to their top-level roles, or null if no assignments were found for the
     *         given org unit
     * @throws IllegalArgumentException
     *         - missing user-to-OrgUnit mapping
     * @throws IllegalArgumentException
     *         - missing OrgUnit hierarchy
     */
    public Map<Pair<User, Permission>, String> getInheritedAssignmentsByOrgUnit(OrgUnit orgUnit, boolean hier) {
        // As for direct assignments, the tree is needed only when hier is true.
        // inheritedAssignments must have been set.
        if(userToOrgUnit == null) throw new IllegalArgumentException();
        if (hier) {
            if(orgUnitTree == null) throw new IllegalArgumentException();
        }

        Map<Pair<User, Permission>, String> res = new HashMap<Pair<User, Permission>, String>();
        for (Iterator<Map.Entry<Pair<User, Permission>, String>> iterator = inheritedAssignments.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Pair<User, Permission>, String> entry = iterator.next();
            OrgUnit ou;
            if ((ou = userToOrgUnit.get(entry.getKey().transaction)) != null) { // missing user-to-Ou
                                                                                // association: ignore?
                if (ou.equals(orgUnit))
                    res.put(entry.getKey(), entry.getValue());
                else if (hier) {
                    Collection<OrgUnit> parents = orgUnitTree.allParents(ou);
                    if (parents != null && parents.contains(orgUnit))
                        res.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (res.isEmpty()) return null;
        return res;
    }


    /**
     * Get inherited user-permission assignments preserved by a given attribute (i.e. assignments involving
     * users with that attribute), indexed by the attribute index (position within the list of attributes).
     * Each assignment is mapped to its top-level role.
     * <p>
     * In other words, an assignment is preserved if and only if its user has the value {@code value} for the
     * given attribute.
     * <p>
     * N.B.: this information is only available if a number of mapping between users and attributes was
     * provided beforehand (see {@link #setUserAttributes(int, Map)}).
     * 
     * @param index
     *        - attribute index (based on the order in which they were added)
     * @param value
     *        - values to match
     * @return a map from assignments to their top-level roles, or null if no assignments were found for the
     *         given attribute
     * @throws IllegalArgumentException
     *         if the index doesn't refer to any attribute
     */
    public Map<Pair<User, Permission>, String> getInheritedAssignmentsByUserAttribute(int index, String value) {
        // A padded slot throws here too. inheritedAssignments must have been set.
        if(userToAttributes == null || index < 0 || index >= userToAttributes.size() || userToAttributes.get(index) == null)
            throw new IllegalArgumentException();

        Map<Pair<User, Permission>, String> res = new HashMap<Pair<User, Permission>, String>();
        for (Iterator<Map.Entry<Pair<User, Permission>, String>> iterator = inheritedAssignments.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Pair<User, Permission>, String> entry = iterator.next();
            String att;
            if ((att = userToAttributes.get(index).get(entry.getKey().transaction)) != null) { // missing
                                                                                               // user-to-att
                                                                                               // association:
                                                                                               // ignore?
                if (att.equals(value))
                    res.put(entry.getKey(), entry.getValue());
            }
        }

        if (res.isEmpty()) return null;
        return res;
    }


    /**
     * Get inherited user-permission assignments preserved by a given attribute (i.e. assignments involving
     * involved permissions with that attribute), indexed by the attribute index (position within the list of
     * attributes). Each assignment is mapped to its top-level role.
     * <p>
     * In other words, an assignment is preserved if and only if its permission has the value {@code value}
     * for the given attribute.
     * <p>
     * N.B.: this information is only available if a number of mapping between permissions and attributes was
     * provided beforehand (see {@link #setPermAttributes(int, Map)}).
     * 
     * @param index
     *        - attribute index (based on the order in which they were added)
     * @param value
     *        - value to match
     * @return a map from assignments to their top-level roles, or null if no assignments were found for the
     *         given attribute
     * @throws IllegalArgumentException
     *         if the index doesn't refer to any attribute
     */
    public Map<Pair<User, Permission>, String> getInheritedAssignmentsByPermAttribute(int index, String value) {
        // A padded slot throws here too. inheritedAssignments must have been set.
        if(permToAttributes == null || index < 0 || index >= permToAttributes.size() || permToAttributes.get(index) == null)
            throw new IllegalArgumentException();

        Map<Pair<User, Permission>, String> res = new HashMap<Pair<User, Permission>, String>();
        for (Iterator<Map.Entry<Pair<User, Permission>, String>> iterator = inheritedAssignments.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Pair<User, Permission>, String> entry = iterator.next();
            String att;
            if ((att = permToAttributes.get(index).get(entry.getKey().item)) != null) { // missing
                                                                                        // perm-to-att
                                                                                        // association:
                                                                                        // ignore?
                if (att.equals(value))
                    res.put(entry.getKey(), entry.getValue());
            }
        }

        if (res.isEmpty()) return null;
        return res;
    }


    /**
     * Get the involved applications.
     * <p>
     * In other words, those applications which are associated, by any permission, with at least one
     * &lt;user,permission&gt; assignment within the <i>assignments</i> set
     * <p>
     * N.B.: this information is only available if a mapping between permissions and applications was provided
     * beforehand (see {@link #setPermsAndApplications(Map)}).
     * 
     * @return set of involved applications
     * @throws RuntimeException
     *         if a mapping between permissions and applications wasn't provided beforehand
     */
    public Set<Application> getInvolvedApplications() {
        // Unlike getAssignmentsByApplication, an empty mapping is rejected as well. Permissions
        // without an application are skipped, and the result is an empty set, not null, when
        // nothing matches.
        if(permToApplication == null || permToApplication.isEmpty())
            throw new RuntimeException("Missing perm-to-application mapping");


        Set<Application> res = new HashSet<Application>();
        for(Iterator<Permission> iterator=assignments.involvedItems().iterator(); iterator.hasNext();) {
              Permission p = iterator.next();
              Application app = permToApplication.get(p);
              if(app != null)
                  res.add(app);
        }

        return res;
    }


    /**
     * Get the involved user attributes, for the attribute with the given index (the i-th attribute set added
     * with {@link #setUserAttributes(int, Map)}).
     * <p>
     * In other words, those attribute values which are assigned to the involved users within the
     * <i>assignments</i> set
     * <p>
     * N.B.: this information is only available if a mapping from users to involved attributes was provided
     * beforehand.
     * 
     * @param index
     * @return set of involved user attributes
     * @throws RuntimeException
     *         if the user attributes weren't provided beforehand
     */
    public Set<String> getInvolvedUserAttributes(int index) {
        // An index past the end throws IndexOutOfBoundsException from List.get, not this
        // RuntimeException. A padded slot is null and reaches the RuntimeException. The result is
        // empty, not null, when no involved user has a value.
        Map<User, String> map = userToAttributes.get(index);
        if (map == null || map.isEmpty())
            throw new RuntimeException("Missing user-to-attribute mapping");


        Set<String> res = new HashSet<String>();
        for(Iterator<User> iterator=assignments.involvedTransactions().iterator(); iterator.hasNext();) {
            User u = iterator.next();
            String value = map.get(u);
            if(value != null)
                res.add(value);
      }


        return res;
    }


    /**
     * Get the involved permission attributes, for the attribute with the given index (the i-th attribute set
     * added with {@link #setPermAttributes(int, Map)}).
     * <p>
     * In other words, those attribute values which are assigned to the involved permissions within the
     * <i>assignments</i> set
     * <p>
     * N.B.: this information is only available if a mapping from permissions to involved attributes was
     * provided beforehand.
     * 
     * @param index
     * @return set of involved permission attributes
     * @throws RuntimeException
     *         if the perm attributes weren't provided beforehand
     */
    public Set<String> getInvolvedPermAttributes(int index) {
        // An index past the end throws IndexOutOfBoundsException from List.get. A padded slot is
        // null and reaches the RuntimeException. The result is empty, not null, when no involved
        // permission has a value.
        Map<Permission, String> map = permToAttributes.get(index);
        if (map == null || map.isEmpty())
            throw new RuntimeException("Missing perm-to-attribute mapping");


        Set<String> res = new HashSet<String>();
        for(Iterator<Permission> iterator=assignments.involvedItems().iterator(); iterator.hasNext();) {
            Permission p = iterator.next();
            String value = map.get(p);
            if(value != null)
                res.add(value);
      }


        return res;
    }


    /**
     * Get the involved org units, of the hierarchical tree rooted at {@code top}, indexed with a boolean which
     * indicates if the given org unit has at least one sub-hierarchical branch with at least one user.
     * <p>
     * If {@code top} hierarchical tree has no users bound to it, the returned map is empty.<br>
     * N.B.: {@code top} is included if it has users directly associated with it, regardless of the hierarchy
     * depth specified.
     * <p>
     * If {@code top} has at least one branch with at least one user and {@code depth} is zero, then this
     * method returns a map with {@code top} as the single involved org unit, therefore the boolean associated
     * with it is false (regardless of its parent org units).
     * <p>
     * N.B.: this information is only available if a mapping between users and org units was provided
     * beforehand.
     * 
     * @param top
     *        - org unit to start from
     * @param depth
     *        - max depth of the returned hierarchy (up until leafs) <br>
     *        0: means {@code top} only <br>
     *        1: means {@code top} and its children only <br>
     *        &gt;1: means {@code top} and its descendants up until level {@code depth}<br>
     *        Negative values: means infinite (until the leaves)
     * @return involved org units
     * @throws RuntimeException
     *         - missing user-to-OrgUnit mapping
     * @throws RuntimeException
     *         - missing OrgUnit hierarchy
     */
    public Map<OrgUnit, Boolean> getInvolvedOrgUnits(OrgUnit top, int depth) {
        // Both the tree and a non-empty mapping are required here whatever the depth.
        if(orgUnitTree == null)
            throw new RuntimeException("Missing OrgUnit hierarchy");
        if(userToOrgUnit == null || userToOrgUnit.isEmpty())
            throw new RuntimeException("Missing user-to-OrgUnit mapping");

        // convert negative depth to infinite
        if (depth < 0) depth = Integer.MAX_VALUE;

        // Only units of users that appear in assignments count. A user without a unit is skipped,
        // and a unit whose users have no assignments is treated as having no users.
        Collection<OrgUnit> ouWithUsers = new HashSet<OrgUnit>();
        for(Iterator<User> iterator=assignments.involvedTransactions().iterator(); iterator.hasNext();) {
            User u = iterator.next();
            OrgUnit ou;
            if ((ou = userToOrgUnit.get(u)) != null) { // missing user-to-OrgUnit association: ignore?
                ouWithUsers.add(ou);
            }
        }

        Map<OrgUnit, Boolean> res = new HashMap<OrgUnit, Boolean>();
        // The Boolean is true only when the unit has users, depth allows going below it, and a
        // child has users. A top without direct users is added only at depth 0 when a child has
        // users, and then as FALSE. At depth above 0 it is left out and its children are reported
        // instead.
        if (ouWithUsers.contains(top)) {
            // res is {top}
            res.put(top, (depth > 0 && isBranchWithUsers(top, ouWithUsers))); // if there is at least one
                                                                               // branch with at least one user
                                                                               // and we don't limit at level
                                                                               // 0 (only top), then it's
                                                                               // derivable, otherwise it's a
                                                                               // base ou
        } else if (depth == 0 && isBranchWithUsers(top, ouWithUsers))
            // special case, without at least a level, this is the only ou to report
            res.put(top, Boolean.FALSE);

        // Index 0 holds the children of top, so level i is i+1 steps below top. The loop therefore
        // stops after depth levels.
        List<? extends Collection<OrgUnit>> levels = orgUnitTree.allChildrenByLevel(top);
        if (depth == 0 || levels == null || levels.isEmpty())
            return res;

        // Example with depth 2: children (i=0) with users get true when one of their children has
        // users. Grandchildren (i=1) with users always get FALSE, and a grandchild without users
        // but with a child that has users is added as FALSE. A negative depth was turned into
        // MAX_VALUE, so every unit with users can get true.
        for (int i = 0; i < levels.size() && i < depth; ++i) {
            for (OrgUnit child : levels.get(i)) {
                if (ouWithUsers.contains(child))
                    // add child: is total if we can go further and if it has at least one branch with at
                    // least one user
                    res.put(child, (i < depth - 1 && isBranchWithUsers(child, ouWithUsers)));
                else if (i == depth - 1 && isBranchWithUsers(child, ouWithUsers))
                    // add child: special case, we are at last level allowed and it's totally involved
                    res.put(child, Boolean.FALSE);
            }
        }

        return res;
    }


    /**
     * Returns true if at least one direct child of {@code top} has users itself or it has a descendant with
     * users
     * 
     * @param top
     * @param ouWithUsers
     *        org units having at least one user
     * @return true if at least one branch of these tree has users
     */
    private boolean isBranchWithUsers(OrgUnit top, Collection<OrgUnit> ouWithUsers) {
        // Checks only membership of the units returned by allChildren. A null result yields false.
        Collection<OrgUnit> children = orgUnitTree.allChildren(top);
        if (children != null) {
            for (OrgUnit child : children) {
                if (ouWithUsers.contains(child))
                    return true;
            }
        }

        return false;
    }


    /**
     * @return number of user attributes
     */
    public int getUserAttributeCount() {
        return userToAttributes == null ? 0 : userToAttributes.size();
    }


    /**
     * @return number of perm attributes
     */
    public int getPermAttributeCount() {
        return permToAttributes == null ? 0 : permToAttributes.size();
    }


    public Map<User, OrgUnit> getUserToOrgUnit() { return userToOrgUnit; }


    public Set<OrgUnit> getOrgUnits() { return orgUnits; }


    public Map<Permission, Application> getPermToApplication() { return permToApplication; }


    public Set<Application> getApplications() { return applications; }


    public PairExtraSet<User, Permission> getAssignments() { return assignments; }


    public Map<OrgUnit, Integer> getOrgUnitUserCount() { return orgUnitUserCount; }


    public Map<Application, Integer> getApplicationPermCount() { return applicationPermCount; }


    /**
     * Throws IndexOutOfBoundsException past the end and returns null for a padded slot.
     */
    public Map<User, String> getUserToAttribute(int index) { return userToAttributes.get(index); }


    /**
     * Throws IndexOutOfBoundsException past the end and returns null for a padded slot.
     */
    public Map<Permission, String> getPermToAttribute(int index) { return permToAttributes.get(index); }


    public Tree<OrgUnit> getOrgUnitTree() { return orgUnitTree; }


    /**
     * Example: {u1=A, u2=A, u3=B} gives values {A, B} and counts {A=2, B=1}. Every value becomes a
     * count key, so values always equals counts.keySet(). A null map returns null, not empty
     * collections.
     */
    private <K, V> Tuple.TwoTuple<Set<V>, Map<V, Integer>> extractValuesAndFrequency(Map<K, V> map) {
        if (map == null) return null;

        Set<V> values = new HashSet<V>(map.values());
        Map<V, Integer> counts = new HashMap<V, Integer>();
        Integer count;
        for (Map.Entry<K, V> entry: map.entrySet()) {
            count = counts.get(entry.getValue());
            counts.put(entry.getValue(), count == null ? 1 : count + 1);
        }


        return Tuple.tuple(values, counts);
    }


    @Override
    public String toString() {
        // inheritedAssignments is not printed.
        StringBuilder s = new StringBuilder();
        s.append("assignments: ").append(assignments).append('\n');
        s.append("userToOrgUnit: ").append(userToOrgUnit).append('\n');
        s.append("permToApplication: ").append(permToApplication).append('\n');
        s.append("userToAttributes: ").append(userToAttributes).append('\n');
        s.append("permToAttributes: ").append(permToAttributes).append('\n');
        s.append("orgUnitUserCount: ").append(orgUnitUserCount).append('\n');
        s.append("applicationPermCount: ").append(applicationPermCount).append('\n');
        s.append("applications: ").append(applications).append('\n');
        s.append("orgUnits: ").append(orgUnits).append('\n');
        s.append("orgUnitTree:\n").append(orgUnitTree);
        return s.toString();
    }


    /* ********************** EQUALS ********************** */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // inheritedAssignments and the derived fields (applications, orgUnits and both counts) are
        // left out. Two instances that differ only in inheritedAssignments are therefore equal and
        // hash alike.
        result = prime * result + ((assignments == null) ? 0 : assignments.hashCode());
        result = prime * result + ((orgUnitTree == null) ? 0 : orgUnitTree.hashCode());
        result = prime * result + ((permToApplication == null) ? 0 : permToApplication.hashCode());
        result = prime * result + ((permToAttributes == null) ? 0 : permToAttributes.hashCode());
        result = prime * result + ((userToAttributes == null) ? 0 : userToAttributes.hashCode());
        result = prime * result + ((userToOrgUnit == null) ? 0 : userToOrgUnit.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InputData)) return false;

        InputData other = (InputData) obj;
        // Compares the same six fields as hashCode; keep the two in step.
        if (assignments == null) {
            if (other.assignments != null) return false;
        } else if (!assignments.equals(other.assignments)) return false;
        if (orgUnitTree == null) {
            if (other.orgUnitTree != null) return false;
        } else if (!orgUnitTree.equals(other.orgUnitTree)) return false;
        if (permToApplication == null) {
            if (other.permToApplication != null) return false;
        } else if (!permToApplication.equals(other.permToApplication)) return false;
        if (permToAttributes == null) {
            if (other.permToAttributes != null) return false;
        } else if (!permToAttributes.equals(other.permToAttributes)) return false;
        if (userToAttributes == null) {
            if (other.userToAttributes != null) return false;
        } else if (!userToAttributes.equals(other.userToAttributes)) return false;
        if (userToOrgUnit == null) {
            if (other.userToOrgUnit != null) return false;
        } else if (!userToOrgUnit.equals(other.userToOrgUnit)) return false;

        return true;
    }
}
