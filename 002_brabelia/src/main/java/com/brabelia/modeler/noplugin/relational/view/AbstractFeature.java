package com.brabelia.modeler.noplugin.relational.view;

/**
 * Holds one metamodel feature (namespace, owner, name, id) together with the view column it maps
 * to; all fields are fixed at construction.
 */
public abstract class AbstractFeature {

    private final String namespace;
    private final String name;
    private final int featureId;
    private final String ownerName;
    private final String columnName;

    /**
     * Construct an instance of AbstractFeature.
     * @param metamodelNamespace the metamodel namespace URI
     * @param name the name of the feature
     * @param featureId the id of the feature
     * @param ownerName the name of the object that contains this feature
     * @param columnName the column name used in the view
     */
    protected AbstractFeature( String metamodelNamespace, String name, int featureId, String ownerName, String columnName ) {
        // Values are stored as given, so null or untrimmed names pass through unchanged to the SQL
        // generator.
        this.namespace = metamodelNamespace;
        this.featureId = featureId;
        this.name = name;
        this.ownerName = ownerName;
        this.columnName = columnName;
    }

    public String getOwnerNamespace() {
        return this.namespace;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public String getName() {
        return this.name;
    }

    public int getFeatureId() {
        return this.featureId;
    }

    public String getColumnName() {
        return this.columnName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Renders as "column => namespace#owner.name (id=n)"; null fields appear as the text
        // "null".
        StringBuffer sb = new StringBuffer();
        sb.append(this.columnName);
        sb.append(" => ");
        sb.append(this.namespace);
        sb.append("#");
        sb.append(this.ownerName);
        sb.append(".");
        sb.append(this.name);
        sb.append(" (id=");
        sb.append(this.featureId);
        sb.append(")");
        return sb.toString();
    }
}
