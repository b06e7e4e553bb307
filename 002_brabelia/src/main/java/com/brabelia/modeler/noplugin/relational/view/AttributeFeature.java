package com.brabelia.modeler.noplugin.relational.view;

/**
 * A single-valued attribute feature whose type code selects which VALUE.<type>Value column the
 * generated SQL reads.
 */
public class AttributeFeature extends AbstractFeature {

    private final int type;
    private final String defaultValue;

    /**
     * Construct an instance of AttributeFeature.
     * @param metamodelNamespace the metamodel namespace URI
     * @param name the name of the feature
     * @param featureId the id of the feature
     * @param ownerName the name of the object that contains this feature
     * @param columnAlias the column that this attribute maps to within the view
     * @param expectedType the type of this attribute within the view
     * @param defaultValue the default value of this attribute, or null
     */
    public AttributeFeature( String metamodelNamespace, String name, int featureId, String ownerName, String columnAlias, int expectedType, String defaultValue) {
        super(metamodelNamespace, name, featureId, ownerName, columnAlias);
        // A null default is kept as null; the view SQL generator substitutes NULL for it.
        this.defaultValue = defaultValue;
        this.type = expectedType;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }
    
    public int getType() {
        return this.type;
    }
    
    /**
     * Any code not matched below, including STRING and unknown values, maps to "string", so the
     * result is always a usable column prefix.
     */
    public String getTypeName() {
        if ( this.type == Type.BOOLEAN ) {
            return "boolean";
        }
        if ( this.type == Type.BYTE ) {
            return "byte";
        }
        if ( this.type == Type.DOUBLE ) {
            return "double";
        }
        if ( this.type == Type.FLOAT ) {
            return "float";
        }
        if ( this.type == Type.INT ) {
            return "int";
        }
        if ( this.type == Type.LONG ) {
            return "long";
        }
        if ( this.type == Type.SHORT ) {
            return "short";
        }
        if ( this.type == Type.CHAR ) {
            return "char";
        }
        if ( this.type == Type.CLOB ) {
            return "clob";
        }
        if ( this.type == Type.ENUM ) {
            return "enum";
        }
        return "string";
    }
    
    /**
     * Integer type codes compared by getTypeName; the numbers only need to be distinct.
     */
    public static class Type {
        public static final int BOOLEAN = 1;
        public static final int BYTE = 2;
        public static final int DOUBLE = 3;
        public static final int FLOAT = 4;
        public static final int INT = 5;
        public static final int LONG = 6;
        public static final int SHORT = 7;
        public static final int CHAR = 8;
        public static final int STRING = 9;
        public static final int CLOB = 10;
        public static final int ENUM = 11;
    }
}
