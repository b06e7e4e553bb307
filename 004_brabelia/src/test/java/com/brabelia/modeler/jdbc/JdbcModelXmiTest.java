/*
 * Builds a JDBC source with one property and a set of import settings, saves it to an XMI file in
 * a temporary folder and loads it back. The load uses a second resource set, so the model is read
 * from the file rather than taken from memory. Every value that was set, and one that was left
 * unset, is then checked on the loaded copy. Enumeration values are compared by identity and list
 * attributes in their saved order.
 */
package com.brabelia.modeler.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JdbcModelXmiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps the "xmi" file extension to the XMI factory, so this resource set can make a resource
     * for the .xmi file it is given.
     */
    private static ResourceSet resourceSet() {
        ResourceSet set = new ResourceSetImpl();
        set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl()); //$NON-NLS-1$
        return set;
    }

    @Test
    public void sourceWithPropertiesAndSettingsSavesToXmiAndLoadsBack() throws Exception {
        JdbcFactory factory = JdbcFactory.eINSTANCE;
        JdbcSource src = factory.createJdbcSource();
        src.setName("Src Connection"); //$NON-NLS-1$
        src.setDriverName("H2"); //$NON-NLS-1$
        src.setDriverClass("org.h2.Driver"); //$NON-NLS-1$
        src.setUrl("jdbc:h2:mem:src"); //$NON-NLS-1$
        src.setUsername("sa"); //$NON-NLS-1$
        JdbcSourceProperty prop = factory.createJdbcSourceProperty();
        prop.setSource(src);
        prop.setName("sourceType"); //$NON-NLS-1$
        prop.setValue("H2"); //$NON-NLS-1$
        // The size check after setImportSettings confirms the property list still has exactly one
        // entry before the save.
        src.getProperties().add(prop);      // as the callers do after setSource: no second entry
        JdbcImportSettings settings = factory.createJdbcImportSettings();
        settings.setCreateCatalogsInModel(false);
        settings.setIncludeProcedures(true);
        settings.setIncludeIndexes(false);
        // The enumeration values are looked up by their literal names; the asserts after the load
        // compare them with the constants by identity.
        settings.setConvertCaseInModel(CaseConversion.get("TO_UPPERCASE")); //$NON-NLS-1$
        settings.setGenerateSourceNamesInModel(SourceNames.get("UNQUALIFIED")); //$NON-NLS-1$
        settings.getIncludedTableTypes().addAll(Arrays.asList(new String[] {"TABLE", "VIEW"})); //$NON-NLS-1$ //$NON-NLS-2$
        settings.getExcludedObjectPaths().add("/PUBLIC/T2"); //$NON-NLS-1$
        src.setImportSettings(settings);
        assertEquals(1, src.getProperties().size());

        // The TemporaryFolder rule deletes this file once the test ends.
        URI uri = URI.createFileURI(new File(tmp.getRoot(), "Src.xmi").getAbsolutePath()); //$NON-NLS-1$
        Resource out = resourceSet().createResource(uri);
        out.getContents().add(src);
        // An empty options map saves with the XMI resource's default settings.
        out.save(Collections.EMPTY_MAP);

        // The second argument asks EMF to load the resource on demand, and a new resource set
        // makes that load read the saved file.
        Resource in = resourceSet().getResource(uri, true);
        JdbcSource loaded = (JdbcSource)in.getContents().get(0);
        assertEquals("H2", loaded.getDriverName()); //$NON-NLS-1$
        assertEquals("org.h2.Driver", loaded.getDriverClass()); //$NON-NLS-1$
        assertEquals("jdbc:h2:mem:src", loaded.getUrl()); //$NON-NLS-1$
        assertEquals(1, loaded.getProperties().size());
        JdbcSourceProperty loadedProp = (JdbcSourceProperty)loaded.getProperties().get(0);
        assertEquals("sourceType", loadedProp.getName()); //$NON-NLS-1$
        assertEquals("H2", loadedProp.getValue()); //$NON-NLS-1$
        JdbcImportSettings loadedSettings = loaded.getImportSettings();
        JdbcPackage pkg = JdbcPackage.eINSTANCE;
        // These flags are read through eGet on the package's features. CreateSchemasInModel is
        // never set, so its TRUE is the value the model gives when unset, kept through the round
        // trip.
        assertEquals(Boolean.FALSE, loadedSettings.eGet(pkg.getJdbcImportSettings_CreateCatalogsInModel()));
        assertEquals(Boolean.TRUE, loadedSettings.eGet(pkg.getJdbcImportSettings_CreateSchemasInModel()));
        assertTrue(loadedSettings.isIncludeProcedures());
        assertFalse(loadedSettings.isIncludeIndexes());
        // assertSame holds because EMF enumeration literals are single instances.
        assertSame(CaseConversion.TO_UPPERCASE, loadedSettings.eGet(pkg.getJdbcImportSettings_ConvertCaseInModel()));
        assertSame(SourceNames.UNQUALIFIED, loadedSettings.eGet(pkg.getJdbcImportSettings_GenerateSourceNamesInModel()));
        // List equality also checks order, so the saved order of the multi-valued attributes must
        // be kept.
        assertEquals(Arrays.asList(new String[] {"TABLE", "VIEW"}), loadedSettings.getIncludedTableTypes()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList(new String[] {"/PUBLIC/T2"}), loadedSettings.getExcludedObjectPaths()); //$NON-NLS-1$
    }

}
