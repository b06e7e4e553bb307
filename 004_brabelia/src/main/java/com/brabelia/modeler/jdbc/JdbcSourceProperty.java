package com.brabelia.modeler.jdbc;

import org.eclipse.emf.ecore.EObject;

/**
 * One name/value connection property of a {@link JdbcSource}.
 */
public interface JdbcSourceProperty extends EObject {

    /**
     * Sets the owning source; this also adds the property to the source's
     * {@link JdbcSource#getProperties() properties}.
     */
    void setSource( JdbcSource source );

    /**
     * Name and value are plain strings with no default; when unset they read as null.
     */
    String getName();

    void setName( String name );

    String getValue();

    void setValue( String value );

}
