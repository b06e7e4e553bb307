package com.brabelia.modeler.jdbc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Whether, and how, the imported objects are given the names they have in the source.
 */
public enum SourceNames implements Enumerator {

    /** No source names are set. */
    NONE(0, "NONE", "NONE"), //$NON-NLS-1$ //$NON-NLS-2$

    /** The source name is the object's own name. */
    UNQUALIFIED(1, "UNQUALIFIED", "UNQUALIFIED"), //$NON-NLS-1$ //$NON-NLS-2$

    /** The source name is the name qualified by its catalog and schema. */
    FULLY_QUALIFIED(2, "FULLY_QUALIFIED", "FULLY_QUALIFIED"); //$NON-NLS-1$ //$NON-NLS-2$

    /** All the literals, in order. */
    public static final List VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * @return the literal whose text is <code>literal</code>, or null if there is none
     */
    public static SourceNames get( String literal ) {
        // Matches the literal exactly, case included. A null or unknown text returns null, where
        // valueOf would throw.
        for ( int i = 0; i < VALUES.size(); ++i ) {
            SourceNames result = (SourceNames)VALUES.get(i);
            if ( result.toString().equals(literal) ) {
                return result;
            }
        }
        return null;
    }

    /**
     * These three are copied into the literals of the model's enumeration. A saved model names its
     * value by the literal, so changing a literal breaks models already saved.
     */
    private final int value;
    private final String name;
    private final String literal;

    private SourceNames( int value, String name, String literal ) {
        this.value = value;
        this.name = name;
        this.literal = literal;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getLiteral() {
        return literal;
    }

    /**
     * @return the literal text
     */
    public String toString() {
        return literal;
    }

}
