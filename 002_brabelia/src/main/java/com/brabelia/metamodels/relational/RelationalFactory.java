/*
 * Turns each concrete class of the Relational metamodel into an instance of its own implementation
 * class, so that objects made in code and objects made while a model loads are typed objects
 * rather than plain dynamic ones. The typed createX methods look their class up on
 * RelationalPackage.eINSTANCE and pass it to create, which picks the implementation by comparing
 * the class object itself.
 */
package com.brabelia.metamodels.relational;

import com.brabelia.metamodels.relational.impl.BaseTableImpl;
import com.brabelia.metamodels.relational.impl.CatalogImpl;
import com.brabelia.metamodels.relational.impl.ColumnImpl;
import com.brabelia.metamodels.relational.impl.ForeignKeyImpl;
import com.brabelia.metamodels.relational.impl.IndexImpl;
import com.brabelia.metamodels.relational.impl.PrimaryKeyImpl;
import com.brabelia.metamodels.relational.impl.SchemaImpl;
import com.brabelia.metamodels.relational.impl.ViewImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the {@link RelationalPackage} as typed objects, also when a model is
 * loaded.
 */
public final class RelationalFactory extends EFactoryImpl {

    /**
     * The only instance, since the constructor is private; RelationalPackage hands this instance
     * to its own constructor.
     */
    public static final RelationalFactory eINSTANCE = new RelationalFactory();

    private RelationalFactory() {
        super();
    }

    /**
     * Classes are matched by identity with the ones held by the package this factory belongs to,
     * so an EClass of the same name from elsewhere falls through; classes with no case here, such
     * as the abstract Table, RelationalEntity and ColumnSetKey, go to the base factory.
     */
    public EObject create( final EClass eClass ) {
        final RelationalPackage pkg = (RelationalPackage)getEPackage();
        if (eClass == pkg.getCatalog()) {
            return new CatalogImpl(eClass);
        } else if (eClass == pkg.getSchema()) {
            return new SchemaImpl(eClass);
        } else if (eClass == pkg.getBaseTable()) {
            return new BaseTableImpl(eClass);
        } else if (eClass == pkg.getView()) {
            return new ViewImpl(eClass);
        } else if (eClass == pkg.getColumn()) {
            return new ColumnImpl(eClass);
        } else if (eClass == pkg.getPrimaryKey()) {
            return new PrimaryKeyImpl(eClass);
        } else if (eClass == pkg.getForeignKey()) {
            return new ForeignKeyImpl(eClass);
        } else if (eClass == pkg.getIndex()) {
            return new IndexImpl(eClass);
        }
        return super.create(eClass);
    }

    /**
     * Each typed method's cast holds because create returns the implementation class that
     * implements the requested interface, e.g. BaseTableImpl for BaseTable.
     */
    public Catalog createCatalog() {
        return (Catalog)create(RelationalPackage.eINSTANCE.getCatalog());
    }

    public Schema createSchema() {
        return (Schema)create(RelationalPackage.eINSTANCE.getSchema());
    }

    public BaseTable createBaseTable() {
        return (BaseTable)create(RelationalPackage.eINSTANCE.getBaseTable());
    }

    public View createView() {
        return (View)create(RelationalPackage.eINSTANCE.getView());
    }

    public Column createColumn() {
        return (Column)create(RelationalPackage.eINSTANCE.getColumn());
    }

    public PrimaryKey createPrimaryKey() {
        return (PrimaryKey)create(RelationalPackage.eINSTANCE.getPrimaryKey());
    }

    public ForeignKey createForeignKey() {
        return (ForeignKey)create(RelationalPackage.eINSTANCE.getForeignKey());
    }

    public Index createIndex() {
        return (Index)create(RelationalPackage.eINSTANCE.getIndex());
    }
}
