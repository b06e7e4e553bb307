/*
 * Describes one reference feature for the view SQL generator, passing namespace, name, feature id,
 * owner and column to AbstractFeature.
 */
package com.brabelia.modeler.noplugin.relational.view;

public class ReferenceFeature extends AbstractFeature {
    
    /**
     * Construct an instance of ReferenceFeature.
     * 
     */
    public ReferenceFeature(String metamodelNamespace, String name, int featureId, String ownerName, String columnName) {
        super(metamodelNamespace, name, featureId, ownerName, columnName);
    }
       
}
