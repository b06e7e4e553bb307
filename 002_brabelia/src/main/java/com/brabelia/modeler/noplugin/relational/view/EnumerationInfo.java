package com.brabelia.modeler.noplugin.relational.view;

/**
 * Identifies an enumeration by metamodel namespace and name for the literal-listing query.
 */
public class EnumerationInfo {

    private final String namespace;
    private final String name;

    /**
     * Construct an instance of EnumerationInfo.
     * @param metamodelNamespace the metamodel namespace URI
     * @param name the name of the enumeration
     */
    protected EnumerationInfo( String metamodelNamespace, String name ) {
        this.namespace = metamodelNamespace;
        this.name = name;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getName() {
        return this.name;
    }

}
