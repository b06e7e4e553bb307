/*
 * Builds a small Ecore library metamodel in memory, runs MetamodelViewsGenerator on it, loads the
 * library.xmi file that run is expected to write, and checks the relational views inside.
 * library() assembles the metamodel through add and addClass. describe, with help from names,
 * turns the loaded views into one line of text per view, so a single string comparison covers view
 * names, source names, updatability, columns, primary keys and foreign keys. The written file is
 * deleted in a finally block, so a failed assertion leaves no file behind.
 */
package com.brabelia.modeler.noplugin.relational.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.RelationalEntity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.Test;

public class MetamodelViewsGeneratorTest {

    /**
     * One shared factory creates every package, classifier, feature and literal the metamodel
     * needs.
     */
    private static final EcoreFactory FACTORY = EcoreFactory.eINSTANCE;

    /**
     * Names the feature, types it, bounds it and attaches it to owner. A true many sets upper
     * bound -1, EMF's unbounded multiplicity, and such features come out as separate views:
     * keywords becomes BookKeywords and books becomes LibraryToBooks. The lower bound keeps its
     * default.
     */
    private static EStructuralFeature add( EClass owner, EStructuralFeature feature, String name, EClassifier type, boolean many ) {
        feature.setName(name);
        feature.setEType(type);
        feature.setUpperBound(many ? -1 : 1);
        owner.getEStructuralFeatures().add(feature);
        return feature;
    }

    /**
     * superType may be null for a root class. Classes join pkg's classifiers in call order, after
     * the Genre enum that library() adds first.
     */
    private static EClass addClass( EPackage pkg, String name, EClass superType ) {
        EClass eClass = FACTORY.createEClass();
        eClass.setName(name);
        if (superType != null) {
            eClass.getESuperTypes().add(superType);
        }
        pkg.getEClassifiers().add(eClass);
        return eClass;
    }

    /** The library metamodel: Library holds many Books; a Book is an abstract Item with a Genre. */
    private static Resource library() {
        EcorePackage ecore = EcorePackage.eINSTANCE;
        EPackage pkg = FACTORY.createEPackage();
        pkg.setName("library"); //$NON-NLS-1$
        pkg.setNsURI("http://example.com/library"); //$NON-NLS-1$
        EEnum genre = FACTORY.createEEnum();
        genre.setName("Genre"); //$NON-NLS-1$
        EEnumLiteral fiction = FACTORY.createEEnumLiteral();
        fiction.setName("FICTION"); //$NON-NLS-1$
        genre.getELiterals().add(fiction);
        pkg.getEClassifiers().add(genre);
        // Item is abstract and gets no view of its own in the expected output. Its title attribute
        // shows up as a Book column instead, right after id, modelId and className.
        EClass item = addClass(pkg, "Item", null); //$NON-NLS-1$
        item.setAbstract(true);
        add(item, FACTORY.createEAttribute(), "title", ecore.getEString(), false); //$NON-NLS-1$
        EClass lib = addClass(pkg, "Library", null); //$NON-NLS-1$
        EClass book = addClass(pkg, "Book", item); //$NON-NLS-1$
        // books is many-valued, while Book.library below is single-valued. The expected views hold
        // a LibraryToBooks link table for the former, and library_Id and library_Name columns plus
        // FkLibrary on Book for the latter.
        add(lib, FACTORY.createEReference(), "books", book, true); //$NON-NLS-1$
        add(book, FACTORY.createEAttribute(), "genre", genre, false); //$NON-NLS-1$
        add(book, FACTORY.createEAttribute(), "order", ecore.getEInt(), false); //$NON-NLS-1$
        add(book, FACTORY.createEAttribute(), "keywords", ecore.getEString(), true); //$NON-NLS-1$
        add(book, FACTORY.createEReference(), "library", lib, false); //$NON-NLS-1$
        // This resource stays in memory under a relative URI; only the generator's output is read
        // from disk.
        Resource resource = new XMIResourceImpl(URI.createURI("library.ecore")); //$NON-NLS-1$
        resource.getContents().add(pkg);
        return resource;
    }

    /**
     * Joins entity names with commas in list order; an empty list gives "".
     */
    private static String names( List entities ) {
        StringBuffer result = new StringBuffer();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            RelationalEntity entity = (RelationalEntity)iter.next();
            result.append(result.length() == 0 ? "" : ",").append(entity.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result.toString();
    }

    /**
     * Each view as "name nameInSource [read-only] (columns) pk(columns) fk(columns)->table ...".
     */
    private static String describe( Resource model ) {
        StringBuffer result = new StringBuffer();
        for (Iterator iter = model.getContents().iterator(); iter.hasNext();) {
            // Every root of the loaded resource is cast to BaseTable, so a root of any other kind
            // fails the test with a ClassCastException.
            BaseTable table = (BaseTable)iter.next();
            result.append(table.getName()).append(' ').append(table.getNameInSource());
            // A view that does not support update gets " read-only". In the expected text only the
            // two link tables, LibraryToBooks and BookKeywords, lack it.
            result.append(table.isSupportsUpdate() ? "" : " read-only").append(" (").append(names(table.getColumns())).append(')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (table.getPrimaryKey() != null) {
                result.append(' ').append(table.getPrimaryKey().getName()).append('(').append(names(table.getPrimaryKey().getColumns())).append(')');
            }
            for (Iterator fks = table.getForeignKeys().iterator(); fks.hasNext();) {
                ForeignKey fk = (ForeignKey)fks.next();
                result.append(' ').append(fk.getName()).append('(').append(names(fk.getColumns())).append(")->"); //$NON-NLS-1$
                // A foreign key's target is printed as the name of the entity that contains its
                // unique key, e.g. FkGenre(genre_Id)->Genre.
                result.append(((RelationalEntity)fk.getUniqueKey().eContainer()).getName());
            }
            result.append('\n');
        }
        return result.toString();
    }

    @Test
    public void generatesAndSavesTheViewModel() throws Exception {
        // A relative path, resolved against the working directory, which is where the test looks
        // for the generator's output.
        File file = new File("library.xmi"); //$NON-NLS-1$
        try {
            new MetamodelViewsGenerator().generateViewModel(library());

            ResourceSet resourceSet = new ResourceSetImpl();
            // Registers the XMI factory on this resource set's own registry, so the file loads as
            // XMI without relying on any global extension mapping.
            resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl()); //$NON-NLS-1$
            Resource model = resourceSet.getResource(URI.createFileURI(file.getAbsolutePath()), true);
            assertEquals("Genre MMR_LIBRARY_GENRE read-only (id,name,value) PkGenre(id)\n" //$NON-NLS-1$
                         + "Library MMR_LIBRARY_LIBRARY read-only (id,modelId,className) PkLibrary(id)\n" //$NON-NLS-1$
                         + "Book MMR_LIBRARY_BOOK read-only (id,modelId,className,title,genre_Id,genre_Value,genre_Name,order,library_Id,library_Name)" //$NON-NLS-1$
                         + " PkBook(id) FkGenre(genre_Id)->Genre FkLibrary(library_Id)->Library\n" //$NON-NLS-1$
                         + "LibraryToBooks MMR_LIBRARY_LIBRARYTOBOOKS (library_Id,book_Id,index)" //$NON-NLS-1$
                         + " FkLibraryLibrary(library_Id)->Library FkLibraryBook(book_Id)->Book\n" //$NON-NLS-1$
                         + "BookKeywords MMR_LIBRARY_BOOKKEYWORDS (book_Id,keyword) FkBook(book_Id)->Book\n", describe(model)); //$NON-NLS-1$
            // Index 2 is Book, the third view after Genre and Library in the expected order.
            BaseTable book = (BaseTable)model.getContents().get(2);
            // Counting from 0, column 7 is order: id, modelId, className, title, genre_Id,
            // genre_Value, genre_Name, order. Its source name is upper-cased, while the column
            // name keeps the attribute's spelling.
            assertEquals("ORDER", ((Column)book.getColumns().get(7)).getNameInSource()); //$NON-NLS-1$
            // The select SQL must alias the column with the quoted name 'order'; the assertion
            // message prints the whole SQL on failure.
            assertTrue(book.getSelectSql(), book.getSelectSql().contains(" AS 'order', ")); //$NON-NLS-1$
        } finally {
            file.delete();
        }
    }
}
