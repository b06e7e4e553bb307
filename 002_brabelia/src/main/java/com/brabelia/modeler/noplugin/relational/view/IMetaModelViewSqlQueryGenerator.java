/*
 * Declares the four SQL builders for metamodel views: one query each for an attribute, a reference
 * and an enumeration, and one that combines an object type's features.
 */
package com.brabelia.modeler.noplugin.relational.view;

import java.util.List;

public interface IMetaModelViewSqlQueryGenerator {

    public String createSql( AttributeFeature attribute);

    public String createSql( ReferenceFeature reference);

    public String createSql( EnumerationInfo enumeration );
    
    public String createSql( String metamodelNamespace, String[] superclassNames, String[] subclassNames,
                                    List featureInfos);


}
