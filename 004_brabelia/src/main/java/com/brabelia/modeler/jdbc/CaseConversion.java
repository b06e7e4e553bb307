package com.brabelia.modeler.jdbc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * How the case of imported names is converted in the model.
 */
public enum CaseConversion implements Enumerator {

    /** Names keep the case the database reports. */
    NONE(0, "NONE", "NONE"), //$NON-NLS-1$ //$NON-NLS-2$

    /** Names are converted to upper case. */
    TO_UPPERCASE(1, "TO_UPPERCASE", "TO_UPPERCASE"), //$NON-NLS-1$ //$NON-NLS-2$

    /** Names are converted to lower case. */
    TO_LOWERCASE(2, "TO_LOWERCASE", "TO_LOWERCASE"); //$NON-NLS-1$ //$NON-NLS-2$

    /** All the literals, in order. */
    public static final List VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    /**
     * @return the literal whose text is <code>literal</code>, or null if there is none
     */
    public static CaseConversion get( String literal ) {
        // Matches the literal exactly, case included. A null or unknown text returns null rather
        // than throwing as valueOf would.
        for ( int i = 0; i < VALUES.size(); ++i ) {
            CaseConversion result = (CaseConversion)VALUES.get(i);
            if ( result.toString().equals(literal) ) {
                return result;
            }
        }
        return null;
    }

    /**
     * JdbcPackageImpl copies value, name and literal into the enumeration's literals. Models save
     * the value by its literal, so renaming a literal breaks models already saved.
     */
    private final int value;
    private final String name;
    private final String literal;

    private CaseConversion( int value, String name, String literal ) {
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
