/*
 * Holds a permission name as a record, so equality and hashing follow the name alone. That lets it
 * serve as a map key, as in the example's permission-to-application map.
 */
package com.jaldefen.rm.algorithms.dataset;

import java.io.Serializable;

/**
 * A permission, named by a String.
 */
public record Permission(String name) implements Serializable {
    /** Copyright statement. */
    public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n"
            + "5725-T18\n"
            + "(C)Copyright Examplesoft 2014-2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

    /**
     * Prints only the name, not the record form, so role output stays readable.
     */
    @Override
    public String toString() {
        return name;
    }
}
