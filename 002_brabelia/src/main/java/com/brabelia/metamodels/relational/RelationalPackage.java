/*
 * Builds the Relational metamodel in memory: the constructor creates every class, links each to
 * its Java interface and superclass, then adds the attributes and references through three small
 * builders. RelationalFactory reads the concrete classes back through the getters and compares
 * them by identity to choose an implementation, and the implementation classes look features up by
 * the names given here. The package and the factory refer to each other: each is a singleton, and
 * this one passes the factory's instance to its inherited constructor.
 */
package com.brabelia.metamodels.relational;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The Relational metamodel, built in code: catalogs, schemas, tables and views with their columns,
 * primary and foreign keys and indexes. Its objects are created by {@link RelationalFactory}. The
 * package registers itself under its namespace URI when it is first used.
 */
public final class RelationalPackage extends EPackageImpl {

    public static final String eNAME = "relational"; //$NON-NLS-1$

    public static final String eNS_URI = "http://www.brabelia.com/metamodels/Relational"; //$NON-NLS-1$

    public static final String eNS_PREFIX = "relational"; //$NON-NLS-1$

    /**
     * Built during class initialization; eNAME, eNS_URI and eNS_PREFIX are compile-time string
     * constants, so their values are already in place when this constructor runs.
     */
    public static final RelationalPackage eINSTANCE = new RelationalPackage();

    /**
     * Holds every class; the concrete ones have public getters and the abstract ones have none.
     */
    private final EClass relationalEntity;
    private final EClass catalog;
    private final EClass schema;
    private final EClass table;
    private final EClass baseTable;
    private final EClass view;
    private final EClass column;
    private final EClass columnSetKey;
    private final EClass primaryKey;
    private final EClass foreignKey;
    private final EClass index;

    private RelationalPackage() {
        super(eNS_URI, RelationalFactory.eINSTANCE);
        setName(eNAME);
        setNsURI(eNS_URI);
        setNsPrefix(eNS_PREFIX);
        final EcorePackage ecore = EcorePackage.eINSTANCE;

        // Every class is created before any feature, because references such as the catalog's
        // "schemas" point at classes made later in the list, and each superclass is created before
        // the classes that extend it. Features declared on an abstract class are inherited: name
        // and nameInSource reach every class, and "columns" on Table serves both BaseTable and
        // View.
        relationalEntity = createClass("RelationalEntity", RelationalEntity.class, null); //$NON-NLS-1$
        relationalEntity.setAbstract(true);
        createAttribute(relationalEntity, "name", ecore.getEString(), null); //$NON-NLS-1$
        createAttribute(relationalEntity, "nameInSource", ecore.getEString(), null); //$NON-NLS-1$

        catalog = createClass("Catalog", Catalog.class, relationalEntity); //$NON-NLS-1$
        schema = createClass("Schema", Schema.class, relationalEntity); //$NON-NLS-1$
        table = createClass("Table", Table.class, relationalEntity); //$NON-NLS-1$
        table.setAbstract(true);
        baseTable = createClass("BaseTable", BaseTable.class, table); //$NON-NLS-1$
        view = createClass("View", View.class, table); //$NON-NLS-1$
        column = createClass("Column", Column.class, relationalEntity); //$NON-NLS-1$
        columnSetKey = createClass("ColumnSetKey", ColumnSetKey.class, relationalEntity); //$NON-NLS-1$
        columnSetKey.setAbstract(true);
        primaryKey = createClass("PrimaryKey", PrimaryKey.class, columnSetKey); //$NON-NLS-1$
        foreignKey = createClass("ForeignKey", ForeignKey.class, columnSetKey); //$NON-NLS-1$
        index = createClass("Index", Index.class, columnSetKey); //$NON-NLS-1$

        // Containment references own their targets, so a table sits in one catalog or schema at a
        // time; the "columns" of ColumnSetKey is not containment, so a key only points at columns
        // that its table's own "columns" list holds.
        createReference(catalog, "schemas", schema, true, true); //$NON-NLS-1$
        createReference(catalog, "tables", table, true, true); //$NON-NLS-1$
        createReference(schema, "tables", table, true, true); //$NON-NLS-1$
        createReference(table, "columns", column, true, true); //$NON-NLS-1$
        createReference(baseTable, "primaryKey", primaryKey, true, false); //$NON-NLS-1$
        createReference(baseTable, "foreignKeys", foreignKey, true, true); //$NON-NLS-1$
        createReference(baseTable, "indexes", index, true, true); //$NON-NLS-1$
        // Default literals are converted by the attribute's data type, so a new BaseTable reports
        // supportsUpdate true, a new Column length, precision and scale 0 and nullable true, and a
        // new Index unique false.
        createAttribute(baseTable, "supportsUpdate", ecore.getEBoolean(), "true"); //$NON-NLS-1$ //$NON-NLS-2$
        createAttribute(baseTable, "selectSql", ecore.getEString(), null); //$NON-NLS-1$
        // the datatype lives in another resource (the XML Schema types of the datatype manager)
        createReference(column, "type", ecore.getEObject(), false, false); //$NON-NLS-1$
        createAttribute(column, "nativeType", ecore.getEString(), null); //$NON-NLS-1$
        createAttribute(column, "length", ecore.getEInt(), "0"); //$NON-NLS-1$ //$NON-NLS-2$
        createAttribute(column, "precision", ecore.getEInt(), "0"); //$NON-NLS-1$ //$NON-NLS-2$
        createAttribute(column, "scale", ecore.getEInt(), "0"); //$NON-NLS-1$ //$NON-NLS-2$
        createAttribute(column, "nullable", ecore.getEBoolean(), "true"); //$NON-NLS-1$ //$NON-NLS-2$
        createReference(columnSetKey, "columns", column, false, true); //$NON-NLS-1$
        createReference(foreignKey, "uniqueKey", primaryKey, false, false); //$NON-NLS-1$
        createAttribute(index, "unique", ecore.getEBoolean(), "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Adding the class to the package's classifiers is what makes it part of this package;
     * superType is null only for RelationalEntity, the root.
     */
    private EClass createClass( final String name,
                                final Class instanceClass,
                                final EClass superType ) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        eClass.setInstanceClass(instanceClass);
        if (superType != null) {
            eClass.getESuperTypes().add(superType);
        }
        getEClassifiers().add(eClass);
        return eClass;
    }

    /**
     * A null defaultValueLiteral leaves the attribute with no literal default.
     */
    private EAttribute createAttribute( final EClass owner,
                                        final String name,
                                        final EClassifier type,
                                        final String defaultValue ) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        attribute.setDefaultValueLiteral(defaultValue);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    /**
     * A reference not marked many keeps the default upper bound of one, so primaryKey, type and
     * uniqueKey hold a single value and setting a new one replaces the old.
     */
    private EReference createReference( final EClass owner,
                                        final String name,
                                        final EClass type,
                                        final boolean containment,
                                        final boolean many ) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(containment);
        if (many) {
            reference.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        }
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }

    /**
     * These getters return the same EClass objects on every call, which RelationalFactory.create
     * relies on when it compares with ==.
     */
    public EClass getCatalog() {
        return catalog;
    }

    public EClass getSchema() {
        return schema;
    }

    public EClass getBaseTable() {
        return baseTable;
    }

    public EClass getView() {
        return view;
    }

    public EClass getColumn() {
        return column;
    }

    public EClass getPrimaryKey() {
        return primaryKey;
    }

    public EClass getForeignKey() {
        return foreignKey;
    }

    public EClass getIndex() {
        return index;
    }
}
