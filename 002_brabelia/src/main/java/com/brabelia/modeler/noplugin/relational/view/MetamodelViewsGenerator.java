/*
 * Builds a relational view model from an Ecore metamodel resource. Each concrete EClass and each
 * EEnum becomes a read-only virtual table whose SQL comes from the query generator. Many-to-many
 * references and multi-valued attributes each get a separate link view. generateViewModel walks
 * the resource once, and createVirtualTableData fills shared lists of primary keys, foreign keys,
 * many-to-many references and multi-valued attributes. The link views are then built from those
 * lists, and all views go to the inherited generateViewModel. Key constraints are added to the
 * resulting resource, and finally NameInSource is set on tables and columns and the resource is
 * saved.
 */
package com.brabelia.modeler.noplugin.relational.view;

import com.brabelia.core.util.ArgCheck;
import com.brabelia.core.util.StringUtil;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.modeler.core.util.ModelVisitor;
import com.brabelia.modeler.core.util.ModelVisitorProcessor;
import com.brabelia.modeler.noplugin.relational.RelationalDataFactory;
import com.brabelia.modeler.noplugin.relational.data.ForeignKeyData;
import com.brabelia.modeler.noplugin.relational.data.PrimaryKeyData;
import com.brabelia.modeler.noplugin.relational.data.VirtualTableData;
import com.brabelia.modeler.noplugin.relational.editors.RelationalEObjectEditor;
import com.brabelia.modeler.noplugin.util.Inflector;
import com.brabelia.modeler.noplugin.util.RelationalModelUtil;
import com.brabelia.query.sql.ReservedWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;

public final class MetamodelViewsGenerator extends RelationalModelGenerator {
    
    /** Separator placed between the two element names of a relationship view name. */
    private static final String TO = "To";
    
    /** Name of the column that represents the unique identifier in MetaModels. */
    public static final String UID = "id"; //$NON-NLS-1$
    
    /** Suffix appended to an ENamedElement name to represent a foreign key. */
    public static final String ID_SUFFIX = "_Id"; //$NON-NLS-1$
    
    /**
     * Prefix passed with the view model name when computing each table's NameInSource.
     */
    private static final String MMR_SCHEMA_TABLE_PREFIX = "MMR"; //$NON-NLS-1$
    
    /**
     * Set once in the constructor and used for the SQL of every class, enum, link and attribute
     * view.
     */
    private final IMetaModelViewSqlQueryGenerator sqlGenerator; 
    
    public MetamodelViewsGenerator() throws Exception {
        super();
        sqlGenerator = new EfficientViewSqlGenerator();
    }

    /**
     * Key constraints go in only after generateViewModel returns a resource holding every view,
     * because many foreign keys name link views such as BookToAuthors that are created only in the
     * second and third loops.
     */
    public void generateViewModel(Resource resource) throws Exception {
        String nsUri = RelationalModelUtil.getNsURI(resource);
        // These lists are filled by createVirtualTableData during the walk and read afterwards, so
        // the walk must finish before any link view or constraint is built.
        List views = new ArrayList();
        List pks = new ArrayList();
        List fks = new ArrayList();
        List manyToManyRefs = new ArrayList();
        List multivalueAttrs = new ArrayList();
        // getAllContents visits every nested element of the resource, so classes and enums inside
        // subpackages are included.
        TreeIterator iterator = resource.getAllContents();
        while (iterator.hasNext()) {
            EObject obj = (EObject) iterator.next();
            if (obj instanceof EClass) {
                // only process non-abstract classes
                if (((EClass) obj).isAbstract()) {
                    continue;
                }
                VirtualTableData table = createVirtualTableData((EClass) obj, nsUri, pks, fks, manyToManyRefs, multivalueAttrs);
                // Every generated view, including link views, is meant for reading; class and enum
                // views are explicitly marked as not updatable.
                table.setSupportsUpdate(false);
                views.add(table);
            } else if (obj instanceof EEnum) {
                VirtualTableData table = createVirtualTableData((EEnum) obj, nsUri, pks);
                table.setSupportsUpdate(false);
                views.add(table);
            } 
        }
        
        // create the relationship views
        if (!manyToManyRefs.isEmpty()) {
            Iterator iter = manyToManyRefs.iterator();
            while (iter.hasNext()) {
                // Each entry is {tableName, EReference, containerName} as stored by
                // createVirtualTableData; the container name is not read here.
                Object[] obj = (Object[])iter.next();
                String tableName = (String) obj[0];
                EReference ref = (EReference) obj[1];
                // Uses the reference's own name, not its type: for a reference named owners the
                // column is Owners.
                String columnName = getReferencedElementName(ref);
                ReferenceFeature refFeature = new ReferenceFeature(nsUri, ref.getName(), 
                        ref.getFeatureID(), tableName, columnName);
                String sql = sqlGenerator.createSql(refFeature);
                // The view name is the capitalized table name, To, then the reference name, e.g.
                // Book and authors give BookToAuthors; it must match the name used for this view's
                // foreign keys.
                views.add(RelationalDataFactory.createVirtualTableData(getReferenceTableName(tableName, ref), null, null, sql));
            }
        }
        
        // create the multi-value attributes views
        if (!multivalueAttrs.isEmpty()) {
            Iterator iter = multivalueAttrs.iterator();
            while (iter.hasNext()) {
                // Each entry is {tableName, EAttribute}, added only for multi-valued attributes.
                Object[] obj = (Object[])iter.next();
                String tableName = (String) obj[0];
                EAttribute attr = (EAttribute) obj[1];
                int type = getAttributeType(attr);
                // If the attribute name is a reserved SQL word, it comes back wrapped in single
                // quotes.
                String columnName = getValidNameForSQL(attr.getName());
                String defaultValue = attr.getDefaultValueLiteral();
                AttributeFeature attribute = new AttributeFeature(nsUri, attr.getName(), 
                        attr.getFeatureID(), tableName, columnName, type, defaultValue);
                String sql = sqlGenerator.createSql(attribute);
                // The view name, e.g. BookTags for attribute tags on Book, is the same one
                // getAttributeTableName gives the foreign key added for this attribute.
                views.add(RelationalDataFactory.createVirtualTableData(getAttributeTableName(tableName, attr), null, null, sql));
            }
        }    
        
        // Null when the first root object is not an EPackage or the resource is empty.
        String viewModelName = getViewModelName(resource);
        Resource modelResource = generateViewModel(viewModelName, views);    
        addConstraints(modelResource, pks);
        addConstraints(modelResource, fks);
        setNameInSources(modelResource, viewModelName);
    }
    
    /**
     * Updates the post-transformation target model with NameInSource settings
     */
    protected void setNameInSources(Resource modelResource, final String viewModelName) throws Exception {
        
        // Setup a ModelVisitor that sets the NameInSource of tables and columns ...
        ModelVisitor visitor = new ModelVisitor() {
            // Tables get a name built from their own name, the MMR prefix and the view model name,
            // and columns a name built from their own name. Other relational entities are left as
            // they are.
            public boolean visit(EObject object) {
                if ( object instanceof RelationalEntity ) {
                    RelationalEntity relEntity = (RelationalEntity)object;
                    RelationalEObjectEditor editor = new RelationalEObjectEditor(relEntity,modelResource);
                    String nameInSource = null;
                    if( relEntity instanceof Table ) {
                        nameInSource = RelationalModelUtil.computeTableNameForDB(relEntity.getName(),MMR_SCHEMA_TABLE_PREFIX, viewModelName);
                    } else if( relEntity instanceof Column ) {
                        nameInSource = RelationalModelUtil.computeColumnNameForDB(relEntity.getName());
                    }
                    if (nameInSource!=null) {
                        editor.setNameInSource(nameInSource);
                    }
                }
                // Returning true lets the walk descend into the children, so the columns inside
                // each table are reached.
                return true;
            }
            public boolean visit(Resource resource) {
                return true;
            }
        };

        ModelVisitorProcessor processor = new ModelVisitorProcessor(visitor);
        // The save comes after the full-depth walk so that all NameInSource edits are written
        // together, with an empty option map.
        processor.walk(modelResource, ModelVisitorProcessor.DEPTH_INFINITE);
        modelResource.save(new HashMap());        
    }    
    
    /**
     * Concatenates the capitalized table and attribute names, e.g. Book and tags give BookTags.
     */
    private String getAttributeTableName(String tableName, EAttribute attr) {
        return new StringBuffer().append(StringUtil.firstLetterUppercase(tableName)).append(StringUtil.firstLetterUppercase(attr.getName())).toString();
    }
    
    /**
     * Registers the primary key Pk<table> on the id column, then scans every feature, including
     * inherited ones. Single-valued references and enum attributes add foreign keys on this table.
     * Qualifying many-valued references and all multi-valued attributes are queued for link views
     * along with their keys. The SQL is built from the single-valued features only.
     */
    private VirtualTableData createVirtualTableData(EClass tableObj, String nsUri, List pks, List fks, List manyToManyRefs, List multivalueAttrs) {
        String tableName = getTableName(tableObj);
        PrimaryKeyData pk = RelationalDataFactory.createPrimaryKeyData(new StringBuffer("Pk").append(tableName).toString(), tableName, null); //$NON-NLS-1$
        pk.addColumn(RelationalDataFactory.createColumnData(UID, null, null));
        pks.add(pk);
        
        List features = getFeatures(tableObj);
        for (int i = 0; i < features.size(); i++) {
            Object obj = features.get(i);
            if (obj instanceof EReference) {
                EReference ref = (EReference)obj;
                // Named after the reference's type, so a reference typed Author points to the
                // Author view and its key PkAuthor.
                String refTableName = getReferencedElementName(ref.getEType());
                if (shouldAddToView(ref)) {
                    // The column is the singular reference name plus _Id with the first letter
                    // lowercased, e.g. owner gives owner_Id if singularizing leaves it unchanged.
                    String columnName = getValidNameForSQL(new StringBuffer().append(getValidColumnName(ref)).append(ID_SUFFIX).toString());
                    fks.add(createForeignKeyData(tableName,
                            new StringBuffer("Fk").append(getElementName(ref)).toString(), //$NON-NLS-1$
                            columnName,
                            new StringBuffer("Pk").append(refTableName).toString(), //$NON-NLS-1$
                            refTableName));  
                } else if (shouldCreateReferenceView(ref) && !isRefTableExisted(manyToManyRefs, tableName, ref)) {
                    // Reached only for many-valued references whose opposite is absent or also
                    // many-valued. isRefTableExisted keeps a second reference that yields the same
                    // link view name, ignoring case, from being queued twice.
                    manyToManyRefs.add(new Object[] {tableName, ref, 
                            RelationalModelUtil.getContainerName(tableObj)});
                    // The two link columns come from the singular owning table name and the
                    // singular reference name, e.g. Book and authors give book_Id and author_Id if
                    // the singular forms are book and author.
                    String fromColumnName = Inflector.getInstance().singularize(tableName);
                    String toColumnName = Inflector.getInstance().singularize(getReferencedElementName(ref));
                    String fromFkName = new StringBuffer("Fk").append(tableName).append(StringUtil.firstLetterUppercase(fromColumnName)).toString(); //$NON-NLS-1$
                    String toFkName = new StringBuffer("Fk").append(tableName).append(StringUtil.firstLetterUppercase(toColumnName)).toString(); //$NON-NLS-1$
                    fromColumnName = MetamodelViewsGenerator.firstLetterLowercase(new StringBuffer().append(fromColumnName).append(ID_SUFFIX).toString());
                    toColumnName = MetamodelViewsGenerator.firstLetterLowercase(new StringBuffer().append(toColumnName).append(ID_SUFFIX).toString());                    
                    // For a self-reference such as Person.persons, both columns would be
                    // person_Id, so the target column and its key name get _1 to stay distinct.
                    if (toColumnName.equalsIgnoreCase(fromColumnName)) {
                        toColumnName = new StringBuffer(toColumnName).append("_1").toString(); //$NON-NLS-1$
                        toFkName =  new StringBuffer(toFkName).append("_1").toString(); //$NON-NLS-1$
                    }
                    // The first key ties the link view to the owning table's id; the second,
                    // below, ties it to the id of the referenced type's view.
                    fks.add(createForeignKeyData(getReferenceTableName(tableName, ref), 
                            fromFkName, fromColumnName,
                            new StringBuffer("Pk").append(tableName).toString(), //$NON-NLS-1$
                            tableName)); 
                    fks.add(createForeignKeyData(getReferenceTableName(tableName, ref), 
                            toFkName, toColumnName,
                            new StringBuffer("Pk").append(refTableName).toString(), //$NON-NLS-1$
                            refTableName)); 
                } 
            } else if (obj instanceof EAttribute) {
                EAttribute attr = (EAttribute)obj;
                // A multi-valued attribute gets its own view with one foreign key back to the
                // owner, e.g. column book_Id for table Book.
                if (!shouldAddToView(attr)) {
                    multivalueAttrs.add(new Object[] {tableName, attr});
                    String columnName = Inflector.getInstance().singularize(tableName);
                    columnName = MetamodelViewsGenerator.firstLetterLowercase(new StringBuffer().append(columnName).append(ID_SUFFIX).toString());
                    fks.add(createForeignKeyData(getAttributeTableName(tableName, attr), 
                            new StringBuffer("Fk").append(tableName).toString(), columnName,  //$NON-NLS-1$
                            new StringBuffer("Pk").append(tableName).toString(), //$NON-NLS-1$
                            tableName));
                } else if (attr.getEType() instanceof EEnum) {
                    String pkTableName = attr.getEType().getName();
                    String columnName = getValidNameForSQL(new StringBuffer().append(getValidColumnName(attr)).append(ID_SUFFIX).toString());
                    fks.add(createForeignKeyData(tableName,
                            new StringBuffer("Fk").append(getElementName(attr)).toString(), //$NON-NLS-1$
                            columnName,
                            new StringBuffer("Pk").append(pkTableName).toString(), //$NON-NLS-1$
                            pkTableName));
                }
            }
        }
        
        // Lists the class itself first, then every supertype, skipping repeated names; the
        // subclass array below holds only the class's own name.
        List superclassNames = new ArrayList();
        superclassNames.add(tableObj.getName());
        Iterator iter = tableObj.getEAllSuperTypes().iterator();
        while (iter.hasNext()) {
            EClass superType = (EClass)iter.next();
            String name = superType.getName();
            if (!superclassNames.contains(name)) {
                superclassNames.add(name);
            }
        }
        String[] superclassNamesArray = (String[])superclassNames.toArray(new String[superclassNames.size()]);
        List subclassNames = new ArrayList();  
        subclassNames.add(tableObj.getName());
        String[] subclassNamesArray = (String[])subclassNames.toArray(new String[subclassNames.size()]);
        List featureInfos = new ArrayList(features.size()); 
        Iterator featureIter = features.iterator();
        while (featureIter.hasNext()) {
            EStructuralFeature feature = (EStructuralFeature) featureIter.next();
            // Multi-valued features are skipped here because their data is served by the separate
            // link and attribute views.
            if (feature.isMany()) {
                continue;
            }
            String name = feature.getName();
            String uri = RelationalModelUtil.getNsURI(feature.eResource());
            String columnName = getValidColumnName(feature);
            int featureId = feature.getFeatureID();
            if (feature instanceof EAttribute) {
                EAttribute attr = (EAttribute)feature;
                int type = getAttributeType(attr);
                String defaultValue = attr.getDefaultValueLiteral();
                // For an EBoolean attribute, a default of "true" in any case becomes "1", and any
                // other default becomes "0".
                if (type == AttributeFeature.Type.BOOLEAN && defaultValue != null) {
                    defaultValue =  defaultValue.equalsIgnoreCase("true") ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
                }                
                featureInfos.add(new AttributeFeature(uri, name, featureId, tableName, columnName, type, defaultValue));
            } else if (feature instanceof EReference) {
                featureInfos.add(new ReferenceFeature(uri, name, featureId, tableName, columnName));
            }
        }
        // One SQL query per class view, built from the namespace, the class names and the column
        // descriptions gathered above.
        String sql = sqlGenerator.createSql(nsUri, superclassNamesArray, subclassNamesArray, featureInfos);
        return RelationalDataFactory.createVirtualTableData(tableName, null, null, sql);
    }   
    
    /**
     * Enum views get the primary key Pk<enum> on id and SQL generated from the namespace and enum
     * name alone.
     */
    private VirtualTableData createVirtualTableData(EEnum enumObj, String nsUri, List pks) {
        PrimaryKeyData pk = RelationalDataFactory.createPrimaryKeyData(new StringBuffer("Pk").append(enumObj.getName()).toString(), enumObj.getName(), null); //$NON-NLS-1$
        pk.addColumn(RelationalDataFactory.createColumnData(UID, null, null));
        pks.add(pk);
        String sql = sqlGenerator.createSql(new EnumerationInfo(nsUri, enumObj.getName()));
        return RelationalDataFactory.createVirtualTableData(enumObj.getName(), null, null, sql);
    }    
    
    /**
     * Matches only by the computed link view name, ignoring case, so References and references on
     * one class count as the same view.
     */
    protected boolean isRefTableExisted(List manyToManyRefs, String tableName, EReference ref) {
        if (manyToManyRefs.isEmpty()) {
            return false;
        }
        Iterator iter = manyToManyRefs.iterator();
        while (iter.hasNext()) {
            Object[] obj = (Object[])iter.next();
            if (getReferenceTableName(tableName,ref).equalsIgnoreCase(getReferenceTableName((String)obj[0], (EReference)obj[1]))) {
                return true;
            }
        }
        return false;
    }
    
    private String getReferenceTableName(String tableName, EReference ref) {
        // Capitalized table name, To, then the capitalized reference name; a reference named id
        // gives TableToId_1.
        return  new StringBuffer().append(StringUtil.firstLetterUppercase(tableName)).append(TO).append(getReferencedElementName(ref)).toString(); 
    }
       
    /**
     * The referenced key is described by name and table with the single id column, matching how
     * the primary keys registered in createVirtualTableData are built.
     */
    private ForeignKeyData createForeignKeyData(String fkTableName, String fkName, String fkColumnName, String pkName, String pkLocation) {
        ForeignKeyData fk = RelationalDataFactory.createForeignKeyData(fkName, fkTableName, null);
        fk.addColumn(RelationalDataFactory.createColumnData(fkColumnName, null, null));
        PrimaryKeyData pk = RelationalDataFactory.createPrimaryKeyData(pkName, pkLocation, null);
        pk.addColumn(RelationalDataFactory.createColumnData(UID, null, null));
        fk.setUniqueKeyData(pk);
        return fk;
    }
    
    private String getTableName(EClass tableObj) {
        return tableObj.getName();
    }
    
    /**
     * ArgCheck rejects a null first root before its type is tested.
     */
    public static String getViewModelName(Resource resource) {
        if (resource.getContents().iterator().hasNext()) {
            Object object = resource.getContents().iterator().next();
            ArgCheck.isNotNull(object);
            if (object instanceof EPackage) {
                return ((EPackage)object).getName();
            }  
        }
        return null;
    }
    
    /**
     * getEAllStructuralFeatures includes inherited features, so a subclass view carries its
     * supertypes' columns as well.
     */
    private List getFeatures(EClass tableObj) {
        List features = new ArrayList();
        Iterator iterator = tableObj.getEAllStructuralFeatures().iterator();
        while (iterator.hasNext()) {
            features.add(iterator.next());
        }
        return features;
    } 

    /**
     * Single-valued elements become plain columns of the owning view; many-valued ones do not.
     */
    public static boolean shouldAddToView(ETypedElement ref) {
        return !ref.isMany();
    }
    
    /**
     * A many-valued reference qualifies when it has no opposite or its opposite is also
     * many-valued; one whose opposite is single-valued gets no link view.
     */
    public static boolean shouldCreateReferenceView(EReference ref) {
        if (!ref.isMany()) {
            return false;
        }
        if (ref.getEOpposite() != null) {
            EReference opposite = ref.getEOpposite();
            if (!opposite.isMany()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A name equal to id, ignoring case, gets _1 before capitalizing, so id becomes Id_1 and ID
     * becomes ID_1.
     */
    public static String getReferencedElementName(ENamedElement element) {
        String name = element.getName();
        if (UID.equalsIgnoreCase(name)) {
            name = new StringBuffer(name).append("_1").toString(); //$NON-NLS-1$
        }
        return StringUtil.firstLetterUppercase(name);
    }

    /**
     * Same rule as getReferencedElementName, used for foreign key names.
     */
    private String getElementName(ENamedElement element) {
        String name = element.getName();
        if (UID.equalsIgnoreCase(name)) {
            name = new StringBuffer(name).append("_1").toString(); //$NON-NLS-1$
        }
        return StringUtil.firstLetterUppercase(name);
    }
    
    /**
     * Null or empty input returns null, not an empty string.
     */
    public static String firstLetterLowercase(String str) {
        if(str == null || str.length() == 0 ){
        	return null;
        }
        if(str.length() == 1 ){
        	return str.toLowerCase();
        }
        return new StringBuffer(str.substring( 0, 1 ).toLowerCase()).append( str.substring( 1 ) ).toString();
    }       
     
    /**
     * The id check runs before lowercasing, so ID becomes ID_1 and then iD_1. Reserved words are
     * checked on the lowercased form and wrapped in single quotes.
     */
    public static String getValidNameForSQL(String name) { 
        if (UID.equalsIgnoreCase(name)) {
            name = new StringBuffer(name).append("_1").toString(); //$NON-NLS-1$
        }
        name = firstLetterLowercase(name);
        if (ReservedWords.isReservedWord(name)) {
           return new StringBuffer("'").append(name).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return name;
    }
    
    /**
     * The id check runs on the singular form, and unlike getValidNameForSQL the first letter is
     * left as is.
     */
    public static String getValidColumnName(ENamedElement element) {
        String name = element.getName();
        name = Inflector.getInstance().singularize(name);
        if (UID.equalsIgnoreCase(name)) {
            name = new StringBuffer(name).append("_1").toString(); //$NON-NLS-1$
        }
        return name;
    }
    
    /**
     * The isClob annotation detail takes precedence over the EMF type. A missing annotation or
     * detail reads as false, since Boolean.valueOf(null) is false. Enums map to ENUM, and any
     * other unlisted type falls back to STRING.
     */
    public static int getAttributeType(EAttribute attr) {
        if (Boolean.valueOf(findDetail(attr, "http://com.brabelia", "isClob")).booleanValue()) { //$NON-NLS-1$ //$NON-NLS-2$
            return AttributeFeature.Type.CLOB;
        }
        String featureTypeName = attr.getEType().getName();
        if ("EString".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.STRING;
        } else if ("EBoolean".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.BOOLEAN;
        } else if ("EByte".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.BYTE;
        } else if ("EDouble".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.DOUBLE;
        } else if ("EFloat".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.FLOAT;
        } else if ("EInt".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.INT;
        } else if ("ELong".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.LONG;
        } else if ("EShort".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.SHORT;
        } else if ("EChar".equals(featureTypeName)) { //$NON-NLS-1$
            return AttributeFeature.Type.CHAR;
        } else if (attr.getEType() instanceof EEnum) {
            return AttributeFeature.Type.ENUM;
        } 
        return AttributeFeature.Type.STRING;
    }
    
    /**
     * Null when the element has no annotation with this source or the key is absent.
     */
    private static String findDetail(EModelElement object, String uri, Object key) {
        EMap details = findDetails(object, uri);
        if (details == null) {
            return null;
        }
        return (String)details.get(key);
    }

    private static EMap findDetails(EModelElement object, String uri) {
        EAnnotation annotation = object.getEAnnotation(uri);
        if (annotation == null) {
            return null;
        } else {
            return annotation.getDetails();
        }
    }
}
