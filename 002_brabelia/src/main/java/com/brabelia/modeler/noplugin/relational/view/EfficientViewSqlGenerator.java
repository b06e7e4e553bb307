/*
 * Builds SQL text for metamodel views over a generic store in which the FeatureValues, Features
 * and Objects tables hold one row per feature value. Each query joins these three tables, or the
 * enumeration tables, and filters by namespace, class name and feature name. The single-feature
 * methods return one row per value, and the enumeration method lists literals with their index.
 * The multi-feature method pivots many value rows into one row per object, using MAX(CASE ...)
 * grouped by object id. All four fill a template through createString, whose {n} placeholders are
 * 1-based, and they pass column aliases through getValidColumnName; no state is kept between
 * calls.
 */
package com.brabelia.modeler.noplugin.relational.view;

import com.brabelia.modeler.noplugin.util.Inflector;
import com.brabelia.query.sql.ReservedWords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class EfficientViewSqlGenerator implements IMetaModelViewSqlQueryGenerator {

    public EfficientViewSqlGenerator() {
        super();
    }

    /** 
     * @see com.brabelia.modeler.noplugin.relational.view.IMetaModelViewSqlQueryGenerator#createSql(com.brabelia.modeler.noplugin.relational.view.AttributeFeature)
     */
    public String createSql( AttributeFeature attribute ) {
        // The id alias comes from the trimmed, singularized owner name, while className below
        // keeps the raw owner name because the WHERE clause matches it against Features.classname.
        final String ownerName = Inflector.getInstance().singularize(attribute.getOwnerName().trim());
        final String idName = getValidColumnName(ownerName + "_Id");
        // The type name picks the value column: an INT attribute gives "int", so {2}Value becomes
        // VALUE.intValue, and any unlisted type code falls back to "string".
        final String type = attribute.getTypeName();
        final String valueName = getValidColumnName(Inflector.getInstance().singularize(attribute.getColumnName()));
        final String nsUri = attribute.getOwnerNamespace();
        final String className = attribute.getOwnerName();
        final String featureName = attribute.getName();

        // Values are pasted into the template as they are, so the namespace, class and feature
        // names land unchanged inside the quoted literals.
        final String template =
            "SELECT Objects.id AS {1}, VALUE.{2}Value AS {3} FROM FeatureValues AS VALUE JOIN Features " +
            "ON VALUE.featureId = Features.featureId JOIN Objects ON VALUE.objectId = Objects.id " +
            "WHERE Features.namespace = '{4}' AND Features.classname = '{5}' AND Features.featureName = '{6}'";

        return createString(template, new Object[] {idName, type, valueName, nsUri, className, featureName});
    }

    /** 
     * @see com.brabelia.modeler.noplugin.relational.view.IMetaModelViewSqlQueryGenerator#createSql(com.brabelia.modeler.noplugin.relational.view.ReferenceFeature)
     */
    public String createSql( ReferenceFeature reference ) {
        // Both ends of the reference get an _Id alias, the owner from Objects.id and the target
        // from VALUE.referencedObjectId, and VALUE.index passes through under the alias index.
        final String ownerName = Inflector.getInstance().singularize(reference.getOwnerName().trim());
        final String referenceName = Inflector.getInstance().singularize(reference.getColumnName().trim());
        final String fromIdName = getValidColumnName(ownerName + "_Id");
        final String toIdName = getValidColumnName(referenceName + "_Id");
        final String nsUri = reference.getOwnerNamespace();
        final String className = reference.getOwnerName();
        final String featureName = reference.getName();

        final String template =
            "SELECT Objects.id AS {1}, VALUE.referencedObjectId AS {2}, VALUE.index AS index " +
            "FROM FeatureValues AS VALUE " +
            "JOIN Features ON VALUE.featureId = Features.featureId " +
            "JOIN Objects ON VALUE.objectId = Objects.id " +
            "WHERE Features.namespace = '{3}' AND Features.classname = '{4}' AND Features.featureName = '{5}'";

        return createString(template, new Object[] {fromIdName, toIdName, nsUri, className, featureName});
    }

    /** 
     * @see com.brabelia.modeler.noplugin.relational.view.IMetaModelViewSqlQueryGenerator#createSql(com.brabelia.modeler.noplugin.relational.view.EnumerationInfo)
     */
    public String createSql( EnumerationInfo enumeration ) {
        // Finds the enumeration object by name and namespace, reaches the objects it contains
        // through ResolvedObjects, and reports each literal's References.index as its value
        // column.
        final String template =
            "SELECT LITERAL.id AS id, LITERAL.name AS name, References.index AS value " +
            "FROM Models " +
            "JOIN Objects AS ENUM ON Models.id=ENUM.modelId " +
            "JOIN ResolvedObjects ON ENUM.id = ResolvedObjects.containerId " +
            "JOIN References ON ResolvedObjects.objectId = References.toId " +
            "JOIN Objects AS LITERAL ON References.toId = LITERAL.id " +
            "WHERE namespace = '{1}' AND ENUM.name = '{2}'";
        return createString(template, new Object[] {enumeration.getNamespace(), enumeration.getName()});
    }
    
    /** 
     * @see com.brabelia.modeler.noplugin.relational.view.IMetaModelViewSqlQueryGenerator#createSql(java.lang.String, java.lang.String[], java.lang.String[], java.util.List)
     */
    public String createSql( String metamodelNamespace, String[] superclassNames, String[] subclassNames,
                             List featureInfos )  {
        // featuresSql collects select expressions, the set holds upper-cased names so that "size"
        // after "Size" is skipped, featureNamesCriteria becomes the quoted IN list, and
        // featureNsUris gathers distinct namespaces.
        String featuresSql = "";
        Set namesOfFeaturesAlreadyProcessed = new HashSet();
        String featureNamesCriteria = "";
        Set featureNsUris = new HashSet();
        
        // Handle the features ...
        if ( featureInfos != null ) {
            final Iterator iter = featureInfos.iterator();
            while ( iter.hasNext() ) {
                final AbstractFeature feature = (AbstractFeature) iter.next();
                if ( feature == null ) {
                    continue;
                }
                final String featureName = feature.getName();
                // Namespaces are collected before the duplicate check, so a skipped duplicate
                // still adds its namespace to the IN list.
                final String featureNsUri = feature.getOwnerNamespace();
                if ( featureNsUri != null && featureNsUri.trim().length() != 0 ) {
                    featureNsUris.add(featureNsUri);
                }
                if ( namesOfFeaturesAlreadyProcessed.contains(featureName.toUpperCase())) {
                    continue;
                }
                if ( featuresSql.trim().length() != 0 ) {
                    featuresSql += ", ";
                }
                // Build up all the expressions for each attribute ...
                String columnName = Inflector.getInstance().singularize(feature.getColumnName());
                // Enum attributes use all three aliases, references use _Id and _Name, and other
                // attributes use the bare column name.
                String idColumnName = getValidColumnName(columnName + "_Id");
                String nameColumnName = getValidColumnName(columnName + "_Name");
                String valueColumnName = getValidColumnName(columnName + "_Value");
                if ( feature instanceof AttributeFeature ) {
                    final AttributeFeature attr = (AttributeFeature)feature;
		    
		    String template = null;
		    // Rows for other features give NULL, which MAX ignores, so grouping by object leaves
		    // each object's own enumId, enumValue and enumName.
		    if (attr.getType() == AttributeFeature.Type.ENUM) {
			template = "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.enumId ELSE NULL END ) AS {2}, " +
				    "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.enumValue ELSE NULL END ) AS {3}, " +
				    "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.enumName ELSE NULL END ) AS {4}";
			// Need to include all three columns for this feature

			featuresSql = featuresSql + createString(template,
                            new Object[] {featureName, idColumnName, valueColumnName, nameColumnName});	    
		    } else {
			String defaultValue = attr.getDefaultValue();
			// Booleans are converted to integer for MAX and then back to boolean, and their
			// default goes in unquoted.
			if (attr.getType() == AttributeFeature.Type.BOOLEAN) {
			    template = "convert( MAX(CASE WHEN Features.featureName = '{1}' THEN convert(VALUE.{2}Value,integer) ELSE {3} END ), boolean) AS {4}";
			} else if (attr.getType() == AttributeFeature.Type.BYTE) {
			    if ( defaultValue != null ) {
				// Single quotes are doubled before wrapping, so a default of O'Neil becomes
				// 'O''Neil'.
				defaultValue = '\'' + defaultValue.replace("'", "''") + "\'"; // must quote string values
			    }
			    template = "convert( MAX(CASE WHEN Features.featureName = '{1}' THEN convert(VALUE.{2}Value,integer) ELSE {3} END ), byte) AS {4}";
			} else {
			    if ( defaultValue != null ) {
				defaultValue = '\'' + defaultValue.replace("'", "''") + "\'"; // must quote string values
			    }
			    // For feature size of type INT with default 5, this gives MAX(CASE WHEN
			    // Features.featureName = 'size' THEN VALUE.intValue ELSE '5' END ) AS followed by
			    // the column alias.
			    template = "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.{2}Value ELSE {3} END ) AS {4}";
			}
			if ( defaultValue == null ) {
			    // A missing default becomes the unquoted keyword NULL, so objects without a value
			    // get null rather than a string.
			    defaultValue = "NULL";
			}
                	featuresSql = featuresSql + createString(template,
                            new Object[] {featureName, attr.getTypeName(), defaultValue, getValidColumnName(columnName)});
		    }
                	namesOfFeaturesAlreadyProcessed.add(featureName.toUpperCase());
                } else if (feature instanceof ReferenceFeature) {
                    final String template =
                        "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.referencedObjectId ELSE NULL END ) AS {2}, " +
                        "MAX(CASE WHEN Features.featureName = '{1}' THEN VALUE.referencedObjectName ELSE NULL END ) AS {3}";
                    featuresSql = featuresSql + createString(template,
                            new Object[] {featureName, idColumnName, nameColumnName});
                    namesOfFeaturesAlreadyProcessed.add(featureName.toUpperCase());
                }

                // Build up list of feature names
                if ( featureNamesCriteria.trim().length() != 0 ) {
                    featureNamesCriteria += ",";
                }
                // Builds a list such as 'size','owner' for the Features.featureName IN filter.
                featureNamesCriteria += "'" + featureName + "'"; 
            }
            // The leading comma is added once here because the outer template puts {1} directly
            // after the className column.
            if ( featuresSql.trim().length() != 0 ) {
                featuresSql = ", " + featuresSql;
            }
        }
        
        // superclassNames fill Features.classname IN ({3}) and subclassNames fill
        // Objects.className IN ({4}); both arrays must be non-null, and each name becomes a quoted
        // item such as 'A','B'.
        String superclassesNamesList = "";
        for ( int i=0; i!=superclassNames.length; ++i ) {
            if ( i != 0 ) superclassesNamesList = superclassesNamesList + ',';
            superclassesNamesList = superclassesNamesList + createString("'{1}'",new Object[] {superclassNames[i]});
        }
        
        String subclassesNamesList = "";
        for ( int i=0; i!=subclassNames.length; ++i ) {
            if ( i != 0 ) subclassesNamesList = subclassesNamesList + ',';
            subclassesNamesList = subclassesNamesList + createString("'{1}'",new Object[] {subclassNames[i]});
        }
        
        // The set drops duplicate namespaces, and sorting keeps the IN list in the same order for
        // the same inputs.
        if ( metamodelNamespace != null ) {
            featureNsUris.add(metamodelNamespace);
        }
        List orderedFeatureNsUris = new ArrayList(featureNsUris);
        Collections.sort(orderedFeatureNsUris);
        String featureNsUriList = "";
        Iterator iter = orderedFeatureNsUris.iterator();
        while ( iter.hasNext() ) {
            final String nsUri = (String)iter.next();
            // Blank entries are skipped here, since metamodelNamespace was only checked for null.
            if ( nsUri == null || nsUri.trim().length() == 0 ) continue;
            if ( featureNsUriList.trim().length() != 0) {
                featureNsUriList = featureNsUriList + ',';
            }
            featureNsUriList = featureNsUriList + createString("'{1}'",new Object[] {nsUri}); 
        }
        
        String template =
	    "SELECT Objects.id AS id, Objects.modelId AS modelId, Objects.className as className{1} " +
            "FROM FeatureValues AS VALUE " + 
            "JOIN Features ON VALUE.featureId = Features.featureId " +
            "JOIN Objects ON VALUE.objectId = Objects.id " +
            "WHERE Objects.className IN ({4}) AND Features.namespace IN ({2}) AND Features.classname IN ({3}) AND Features.featureName IN ({5}) " +
            "GROUP BY Objects.id, Objects.modelId, Objects.className";

        // With no feature names collected, the variant without the featureName filter is used, {1}
        // becomes empty, and the fifth argument goes unused.
        if ( featureNamesCriteria.trim().length() == 0 ) {
            template =
		"SELECT Objects.id AS id, Objects.modelId AS modelId, Objects.className as className{1} " +
		"FROM FeatureValues AS VALUE " + 
		"JOIN Features ON VALUE.featureId = Features.featureId " +
		"JOIN Objects ON VALUE.objectId = Objects.id " +
		"WHERE Objects.className IN ({4}) AND Features.namespace IN ({2}) AND Features.classname IN ({3}) " +
                "GROUP BY Objects.id, Objects.modelId, Objects.className";
        }
        
        return createString(template, new Object[] {featuresSql, featureNsUriList, superclassesNamesList, subclassesNamesList, featureNamesCriteria});
    }

    /**
     * Replaces each {n} placeholder in the pattern with the n-th (1-based) parameter.
     */
    public String createString( String pattern, Object[] parameters ) {
        // An empty pattern returns early, and null or empty parameters leave the pattern
        // unchanged, placeholders included.
        if (pattern.length() == 0) {
            return "";
        }
        if (parameters == null || parameters.length == 0) {
            return pattern;
        }
        String result = pattern;
        // Placeholders are replaced in order, so a value inserted for {1} that itself contains {2}
        // is replaced again by the second pass.
        for (int i = 0, length = parameters.length; i != length; i++) {
            Object object = parameters[i];
            // Values are copied as they are, "$" and "\" included; null becomes an empty string.
            result = result.replaceAll("\\{" + (i + 1) + "\\}", Matcher.quoteReplacement(object != null ? object.toString() : ""));
        }
        return result;
    }
    
    /**
     * The reserved-word check runs on the name after firstLetterLowercase, and a reserved result
     * is wrapped in single quotes before it is used as an alias.
     */
    public String getValidColumnName( final String columnName ) {
        String result = MetamodelViewsGenerator.firstLetterLowercase(columnName);
        if (ReservedWords.isReservedWord(result)) {
            result = "'" + result + "'";
        }
        return result;
    }

}
