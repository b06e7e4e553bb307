package com.brabelia.modeler.noplugin.util;

import java.util.Iterator;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Names used when a relational model is made from a metamodel: the metamodel's namespace, and the
 * names that its tables and columns have in a database.
 */
public final class RelationalModelUtil {

    private static final char SEPARATOR = '_';

    private RelationalModelUtil() {
    }

    /**
     * @return the namespace URI of the first package in <code>resource</code>, or null if it holds
     * none (or is null)
     */
    public static String getNsURI( Resource resource ) {
        // Only the first EPackage among the roots counts; roots of other types before it are
        // skipped.
        if (resource != null) {
            for (Iterator iter = resource.getContents().iterator(); iter.hasNext();) {
                Object root = iter.next();
                if (root instanceof EPackage) {
                    return ((EPackage)root).getNsURI();
                }
            }
        }
        return null;
    }

    /**
     * @return the database name of table <code>name</code> of model <code>modelName</code>: the
     * prefix, the model name and the table name joined by "_", e.g. "MMR_LIBRARY_BOOK"; a null
     * prefix or model name is left out
     */
    public static String computeTableNameForDB( String name, String prefix, String modelName ) {
        StringBuffer result = new StringBuffer();
        String[] parts = new String[] {prefix, modelName, name};
        for (int i = 0; i < parts.length; i++) {
            // Null and empty parts are both left out, so no separator is doubled: a null prefix,
            // "Library" and "Book" give "LIBRARY_BOOK".
            if (parts[i] != null && parts[i].length() != 0) {
                if (result.length() != 0) {
                    result.append(SEPARATOR);
                }
                result.append(parts[i]);
            }
        }
        // The joined name goes through the column rules too, so spaces become "_" and all is upper
        // case: "mmr", "my library" and "book" give "MMR_MY_LIBRARY_BOOK".
        return computeColumnNameForDB(result.toString());
    }

    /**
     * @return the database name of column <code>name</code>: without the quotes of a quoted name,
     * each character that can't be in a plain database name replaced by "_", in upper case, e.g.
     * "'order'" gives "ORDER" and "owner_Id" gives "OWNER_ID"
     */
    public static String computeColumnNameForDB( String name ) {
        if (name == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Quotes are dropped, not replaced, so "Bob's" gives "BOBS" rather than "BOB_S".
            if (c == '\'' || c == '"') {
                continue;
            }
            // Character.isLetterOrDigit accepts any Unicode letter, so accented letters stay; a
            // space, dot or dash each becomes one "_".
            result.append(Character.isLetterOrDigit(c) ? Character.toUpperCase(c) : SEPARATOR);
        }
        return result.toString();
    }

    /**
     * @return the name of the package that holds <code>eClass</code>, or null if none holds it
     */
    public static String getContainerName( EClass eClass ) {
        // eClass must not be null; only a class without a package gives null.
        EPackage container = eClass.getEPackage();
        return container == null ? null : container.getName();
    }
}
