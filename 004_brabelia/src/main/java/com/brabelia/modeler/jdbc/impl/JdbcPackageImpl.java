/*
 * Builds the Ecore metamodel of the JDBC model in code and keeps its classes and features in
 * fields that JdbcFactoryImpl and JdbcImportSettingsImpl read directly. init runs the private
 * constructor, which registers the package with its factory. It then runs createContents, which
 * adds two enumerations, three classes and their attributes and references, and finally freezes
 * the package. The helpers createEnum, createClass, createAttribute and createReference each build
 * one Ecore element and attach it to its owner. Enum literals are tied to the Java enum constants,
 * which lets the typed getters cast what eGet returns.
 */
package com.brabelia.modeler.jdbc.impl;

import com.brabelia.modeler.jdbc.CaseConversion;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.modeler.jdbc.SourceNames;

import java.util.List;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The JDBC model, built in code: the classes JdbcSource, JdbcSourceProperty and
 * JdbcImportSettings and the enumerations CaseConversion and SourceNames. Its objects are created
 * by {@link JdbcFactoryImpl}.
 */
public class JdbcPackageImpl extends EPackageImpl implements JdbcPackage {

    /** The namespace URI that models (XMI) name the package by. */
    public static final String NS_URI = "http://www.brabelia.com/metamodels/JDBC"; //$NON-NLS-1$

    /**
     * The prefix used for the namespace when models of this package are written as XML.
     */
    public static final String NS_PREFIX = "jdbc"; //$NON-NLS-1$

    public static final String NAME = "jdbc"; //$NON-NLS-1$

    /**
     * Builds the package and registers it under {@link #NS_URI}; {@link JdbcPackage#eINSTANCE} holds
     * the result.
     */
    public static JdbcPackage init() {
        // The constructor is private, so this is the only place an instance is made;
        // JdbcPackage.eINSTANCE calls it once, when that interface is initialized.
        JdbcPackageImpl pkg = new JdbcPackageImpl();
        // createContents must run before any object is created: JdbcFactoryImpl.create compares
        // the requested class against the fields filled in here, and while those fields are null
        // every request falls through to EFactoryImpl.create.
        pkg.createContents();
        // Freezing comes last, once every classifier and feature exists.
        pkg.freeze();
        return pkg;
    }

    /**
     * These fields are package-private so that the factory and the object implementations in this
     * package can read them without getters. All of them stay null until createContents runs.
     */
    EClass jdbcSource;
    EAttribute jdbcSource_Name;
    EAttribute jdbcSource_DriverName;
    EAttribute jdbcSource_DriverClass;
    EAttribute jdbcSource_Username;
    EAttribute jdbcSource_Url;
    EReference jdbcSource_Properties;
    EReference jdbcSource_ImportSettings;

    EClass jdbcSourceProperty;
    EAttribute jdbcSourceProperty_Name;
    EAttribute jdbcSourceProperty_Value;
    EReference jdbcSourceProperty_Source;

    EClass jdbcImportSettings;
    EAttribute jdbcImportSettings_CreateCatalogsInModel;
    EAttribute jdbcImportSettings_CreateSchemasInModel;
    EAttribute jdbcImportSettings_ConvertCaseInModel;
    EAttribute jdbcImportSettings_GenerateSourceNamesInModel;
    EAttribute jdbcImportSettings_IncludedTableTypes;
    EAttribute jdbcImportSettings_IncludeForeignKeys;
    EAttribute jdbcImportSettings_IncludeIndexes;
    EAttribute jdbcImportSettings_IncludeProcedures;
    EAttribute jdbcImportSettings_IncludeApproximateIndexes;
    EAttribute jdbcImportSettings_IncludeUniqueIndexes;
    EAttribute jdbcImportSettings_ExcludedObjectPaths;

    private JdbcPackageImpl() {
        // registers this package under NS_URI and sets its factory
        super(NS_URI, new JdbcFactoryImpl());
        setName(NAME);
        setNsPrefix(NS_PREFIX);
        // This is the same URI that the super constructor registered the package under.
        setNsURI(NS_URI);
    }

    private void createContents() {
        // The enumerations and classes are created first because the attributes and references
        // below use them as types; for example, convertCaseInModel is typed by caseConversion and
        // properties by jdbcSourceProperty.
        EEnum caseConversion = createEnum("CaseConversion", CaseConversion.class, CaseConversion.VALUES); //$NON-NLS-1$
        EEnum sourceNames = createEnum("SourceNames", SourceNames.class, SourceNames.VALUES); //$NON-NLS-1$

        jdbcSource = createClass("JdbcSource", JdbcSource.class); //$NON-NLS-1$
        jdbcSourceProperty = createClass("JdbcSourceProperty", JdbcSourceProperty.class); //$NON-NLS-1$
        jdbcImportSettings = createClass("JdbcImportSettings", JdbcImportSettings.class); //$NON-NLS-1$

        // Each feature joins its class in the order of these calls, and that order sets the order
        // of the class's structural features and so their feature IDs.
        jdbcSource_Name = createAttribute(jdbcSource, "name", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        jdbcSource_DriverName = createAttribute(jdbcSource, "driverName", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        jdbcSource_DriverClass = createAttribute(jdbcSource, "driverClass", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        jdbcSource_Username = createAttribute(jdbcSource, "username", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        jdbcSource_Url = createAttribute(jdbcSource, "url", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        // properties is a many-valued containment, so each property belongs to one source and is
        // saved inside it; importSettings is a single containment that holds at most one settings
        // object.
        jdbcSource_Properties = createReference(jdbcSource, "properties", jdbcSourceProperty, true, true); //$NON-NLS-1$
        jdbcSource_ImportSettings = createReference(jdbcSource, "importSettings", jdbcImportSettings, true, false); //$NON-NLS-1$

        jdbcSourceProperty_Name = createAttribute(jdbcSourceProperty, "name", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        jdbcSourceProperty_Value = createAttribute(jdbcSourceProperty, "value", EcorePackage.Literals.ESTRING, null, false); //$NON-NLS-1$
        // the container of a property: the opposite of JdbcSource.properties
        jdbcSourceProperty_Source = createReference(jdbcSourceProperty, "source", jdbcSource, false, false); //$NON-NLS-1$
        // Setting the opposite on both sides makes the pair bidirectional. Because properties is a
        // containment, source becomes the container reference: adding a property to the list sets
        // its source, and setting the source adds the property to the list.
        jdbcSourceProperty_Source.setEOpposite(jdbcSource_Properties);
        jdbcSource_Properties.setEOpposite(jdbcSourceProperty_Source);

        // Catalogs and schemas are created in the model unless the settings say otherwise.
        jdbcImportSettings_CreateCatalogsInModel = createAttribute(jdbcImportSettings, "createCatalogsInModel", EcorePackage.Literals.EBOOLEAN, "true", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_CreateSchemasInModel = createAttribute(jdbcImportSettings, "createSchemasInModel", EcorePackage.Literals.EBOOLEAN, "true", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_ConvertCaseInModel = createAttribute(jdbcImportSettings, "convertCaseInModel", caseConversion, null, false); //$NON-NLS-1$
        jdbcImportSettings_GenerateSourceNamesInModel = createAttribute(jdbcImportSettings, "generateSourceNamesInModel", sourceNames, null, false); //$NON-NLS-1$
        // A many-valued string attribute with no default, read as a list.
        jdbcImportSettings_IncludedTableTypes = createAttribute(jdbcImportSettings, "includedTableTypes", EcorePackage.Literals.ESTRING, null, true); //$NON-NLS-1$
        // The default literals are turned into Booleans by the EBoolean type. An unset settings
        // object therefore reports foreign keys, indexes and approximate indexes as included, and
        // procedures and unique indexes as not included.
        jdbcImportSettings_IncludeForeignKeys = createAttribute(jdbcImportSettings, "includeForeignKeys", EcorePackage.Literals.EBOOLEAN, "true", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_IncludeIndexes = createAttribute(jdbcImportSettings, "includeIndexes", EcorePackage.Literals.EBOOLEAN, "true", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_IncludeProcedures = createAttribute(jdbcImportSettings, "includeProcedures", EcorePackage.Literals.EBOOLEAN, "false", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_IncludeApproximateIndexes = createAttribute(jdbcImportSettings, "includeApproximateIndexes", EcorePackage.Literals.EBOOLEAN, "true", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_IncludeUniqueIndexes = createAttribute(jdbcImportSettings, "includeUniqueIndexes", EcorePackage.Literals.EBOOLEAN, "false", false); //$NON-NLS-1$ //$NON-NLS-2$
        jdbcImportSettings_ExcludedObjectPaths = createAttribute(jdbcImportSettings, "excludedObjectPaths", EcorePackage.Literals.ESTRING, null, true); //$NON-NLS-1$
    }

    /**
     * An enumeration whose literals are the constants of the Java enum, so that loaded values are
     * those constants.
     */
    private EEnum createEnum( String name,
                              Class instanceClass,
                              List values ) {
        // Each literal copies its value, name and literal text from the Java constant; for
        // CaseConversion.TO_LOWERCASE these are 2, TO_LOWERCASE and TO_LOWERCASE.
        EEnum result = EcoreFactory.eINSTANCE.createEEnum();
        result.setName(name);
        result.setInstanceClass(instanceClass);
        for ( int i = 0; i < values.size(); ++i ) {
            Enumerator value = (Enumerator)values.get(i);
            EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
            literal.setName(value.getName());
            literal.setLiteral(value.getLiteral());
            literal.setValue(value.getValue());
            // setInstance makes EEnumLiteral.getInstance return the Java constant, which
            // JdbcFactoryImpl.createFromString hands back when a model is loaded.
            literal.setInstance(value);
            result.getELiterals().add(literal);
        }
        // Adding the enumeration to getEClassifiers makes it part of this package, so it can be
        // found there by name.
        getEClassifiers().add(result);
        return result;
    }

    private EClass createClass( String name,
                                Class instanceClass ) {
        // No supertypes are set, so each class stands alone, with the given interface as its
        // instance class.
        EClass result = EcoreFactory.eINSTANCE.createEClass();
        result.setName(name);
        result.setInstanceClass(instanceClass);
        getEClassifiers().add(result);
        return result;
    }

    private EAttribute createAttribute( EClass owner,
                                        String name,
                                        EClassifier type,
                                        String defaultValue,
                                        boolean many ) {
        EAttribute result = EcoreFactory.eINSTANCE.createEAttribute();
        result.setName(name);
        result.setEType(type);
        // A null literal leaves the attribute with no explicit default.
        result.setDefaultValueLiteral(defaultValue);
        if ( many ) {
            // UNBOUNDED_MULTIPLICITY (-1) makes the feature many-valued, so eGet returns a list;
            // otherwise the upper bound stays at one.
            result.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        }
        owner.getEStructuralFeatures().add(result);
        return result;
    }

    private EReference createReference( EClass owner,
                                        String name,
                                        EClass type,
                                        boolean containment,
                                        boolean many ) {
        EReference result = EcoreFactory.eINSTANCE.createEReference();
        result.setName(name);
        result.setEType(type);
        // With containment false the reference is a plain cross-reference, and it only becomes a
        // container reference when it is paired with a containment opposite.
        result.setContainment(containment);
        if ( many ) {
            result.setUpperBound(ETypedElement.UNBOUNDED_MULTIPLICITY);
        }
        owner.getEStructuralFeatures().add(result);
        return result;
    }

    /**
     * These getters return the fields set in createContents, through the JdbcPackage interface.
     */
    public EAttribute getJdbcImportSettings_CreateCatalogsInModel() {
        return jdbcImportSettings_CreateCatalogsInModel;
    }

    public EAttribute getJdbcImportSettings_CreateSchemasInModel() {
        return jdbcImportSettings_CreateSchemasInModel;
    }

    public EAttribute getJdbcImportSettings_ConvertCaseInModel() {
        return jdbcImportSettings_ConvertCaseInModel;
    }

    public EAttribute getJdbcImportSettings_GenerateSourceNamesInModel() {
        return jdbcImportSettings_GenerateSourceNamesInModel;
    }

    public EAttribute getJdbcImportSettings_IncludedTableTypes() {
        return jdbcImportSettings_IncludedTableTypes;
    }

    public EAttribute getJdbcImportSettings_IncludeForeignKeys() {
        return jdbcImportSettings_IncludeForeignKeys;
    }

    public EAttribute getJdbcImportSettings_IncludeIndexes() {
        return jdbcImportSettings_IncludeIndexes;
    }

    public EAttribute getJdbcImportSettings_IncludeProcedures() {
        return jdbcImportSettings_IncludeProcedures;
    }

    public EAttribute getJdbcImportSettings_IncludeApproximateIndexes() {
        return jdbcImportSettings_IncludeApproximateIndexes;
    }

    public EAttribute getJdbcImportSettings_IncludeUniqueIndexes() {
        return jdbcImportSettings_IncludeUniqueIndexes;
    }

    /**
     * Only the import-settings attributes have getters; the features of JdbcSource and
     * JdbcSourceProperty are reached through the package-private fields.
     */
    public EAttribute getJdbcImportSettings_ExcludedObjectPaths() {
        return jdbcImportSettings_ExcludedObjectPaths;
    }

}
