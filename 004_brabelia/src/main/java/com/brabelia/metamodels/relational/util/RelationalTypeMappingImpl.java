package com.brabelia.metamodels.relational.util;

import com.brabelia.modeler.core.types.DatatypeManager;

import java.sql.Types;

import org.eclipse.emf.ecore.EObject;

/**
 * Maps the types of a JDBC source to the datatypes of a relational model, which it finds through a
 * {@link DatatypeManager}.
 */
public class RelationalTypeMappingImpl {

    private final DatatypeManager datatypeManager;

    /**
     * @param datatypeManager the manager of the datatypes that the source's types map to
     */
    public RelationalTypeMappingImpl( final DatatypeManager datatypeManager ) {
        this.datatypeManager = datatypeManager;
    }

    /**
     * @param jdbcType the type, one of {@link Types}
     * @return the datatype of a column of that type, or null if the manager has none
     */
    public EObject getDatatype( final int jdbcType ) {
        // Always null without a manager; whether a name has a built-in datatype is up to the
        // manager.
        return (datatypeManager == null ? null : datatypeManager.getBuiltInDatatype(getDatatypeName(jdbcType)));
    }

    /**
     * @return the name of the built-in datatype of the JDBC type; anySimpleType for types that have
     * no closer one
     */
    public static String getDatatypeName( final int jdbcType ) {
        // Returns built-in XML Schema type names, e.g. Types.INTEGER gives int and Types.VARCHAR
        // gives string.
        switch (jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            // Large character objects map like their short forms; the length is not kept.
            case Types.CLOB:
            case Types.NCLOB:
                return "string"; //$NON-NLS-1$
            // BIT maps to boolean, not to a number.
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean"; //$NON-NLS-1$
            case Types.TINYINT:
                return "byte"; //$NON-NLS-1$
            case Types.SMALLINT:
                return "short"; //$NON-NLS-1$
            case Types.INTEGER:
                return "int"; //$NON-NLS-1$
            case Types.BIGINT:
                return "long"; //$NON-NLS-1$
            case Types.REAL:
                return "float"; //$NON-NLS-1$
            // JDBC FLOAT is double precision, so it maps with DOUBLE; only REAL maps to float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double"; //$NON-NLS-1$
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "decimal"; //$NON-NLS-1$
            case Types.DATE:
                return "date"; //$NON-NLS-1$
            case Types.TIME:
            // The time zone variants map like their plain forms, so the zone is not reflected in
            // the datatype name.
            case Types.TIME_WITH_TIMEZONE:
                return "time"; //$NON-NLS-1$
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "dateTime"; //$NON-NLS-1$
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "base64Binary"; //$NON-NLS-1$
            // Every other type, e.g. ARRAY, STRUCT or OTHER, gets anySimpleType.
            default:
                return "anySimpleType"; //$NON-NLS-1$
        }
    }
}
