package com.brabelia.metamodels.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * The kind of a model, kept in its {@link ModelAnnotation}: a physical model describes a real
 * source, a virtual model is defined over other models.
 */
public final class ModelType extends AbstractEnumerator {

    /**
     * Each int value equals the literal's position in VALUES.
     */
    public static final int PHYSICAL = 0;

    public static final int VIRTUAL = 1;

    public static final ModelType PHYSICAL_LITERAL = new ModelType(PHYSICAL, "PHYSICAL"); //$NON-NLS-1$

    public static final ModelType VIRTUAL_LITERAL = new ModelType(VIRTUAL, "VIRTUAL"); //$NON-NLS-1$

    /**
     * All the literals, in the order of their values.
     */
    public static final List VALUES = Collections.unmodifiableList(Arrays.asList(new ModelType[] {PHYSICAL_LITERAL,
        VIRTUAL_LITERAL}));

    /**
     * @return the literal with the given name, or null if there is none
     */
    public static ModelType get( final String literal ) {
        // Matching is exact and case-sensitive on the literal, which is the name given at
        // construction: PHYSICAL matches, physical does not. Null or unknown input gives null.
        for (int i = 0; i < VALUES.size(); ++i) {
            ModelType result = (ModelType)VALUES.get(i);
            if (result.getLiteral().equals(literal)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Private, so the two constants are the only instances.
     */
    private ModelType( final int value,
                       final String name ) {
        super(value, name);
    }
}
