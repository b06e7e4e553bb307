package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EObject;

/**
 * A column of a {@link Table}, typed with a datatype of the container's datatype manager.
 */
public interface Column extends RelationalEntity {

    /**
     * @return the datatype (an XML Schema simple type), or null if the source type maps to none
     */
    EObject getType();

    /**
     * Null is allowed, for a source type that maps to no datatype.
     */
    void setType( EObject type );

    /**
     * @return the type name the source reports
     */
    String getNativeType();

    /**
     * Kept apart from the type, so the source's name stays when getType is null.
     */
    void setNativeType( String nativeType );

    int getLength();

    void setLength( int length );

    int getPrecision();

    void setPrecision( int precision );

    int getScale();

    void setScale( int scale );

    boolean isNullable();

    void setNullable( boolean nullable );
}
