package com.brabelia.metamodels.db.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Constants of the repository's metamodel tables.
 */
public final class MetamodelsDBConstants {

    /**
     * Local names of the attributes that the shredder does not store as feature values: the XMI
     * uuid when it is written without its namespace.
     */
    public static final Collection MM_SPECIFIC_FEATURES_EXCLUDED = Collections.unmodifiableSet(new HashSet(Collections.singleton("uuid"))); //$NON-NLS-1$

    /**
     * Constants only; the excluded set is unmodifiable, so adding to it throws
     * UnsupportedOperationException.
     */
    private MetamodelsDBConstants() {
    }
}
