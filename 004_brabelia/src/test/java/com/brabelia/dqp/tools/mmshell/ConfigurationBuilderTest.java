/*
 * Runs the modeler setup MMShell uses from the shipped configuration folder, then checks it end to
 * end on one new model. The ID factory is set first, the configuration is built, and a container
 * gets a built-in datatypes manager before ModelEditorImpl is pointed at it. A resource created
 * there is saved to memory, reloaded into a second resource, and compared for model type, primary
 * metamodel and annotation ID. The test ends by resolving the XML Schema string type through the
 * container.
 */
package com.brabelia.dqp.tools.mmshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brabelia.core.id.IDGenerator;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.ModelEditorImpl;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;
import com.brabelia.modeler.internal.sdt.types.BuiltInTypesManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDConstants;
import org.junit.Test;

public class ConfigurationBuilderTest {

    private static final String RELATIONAL = "http://www.brabelia.com/metamodels/Relational"; //$NON-NLS-1$

    /**
     * Sets up the modeler core from the shipped tools/config as MMShell's constructor does, makes a
     * container as VDBContext does, and saves and reloads a new model.
     */
    @Test
    public void shippedConfigurationGivesContainerWhoseNewObjectsGetMmuuidIds() throws Exception {
        // The factory is static and set before the container exists, so objects it creates get IDs
        // prefixed mmuuid.
        ContainerImpl.setObjectIDFactory(IDGenerator.getInstance().getFactory("mmuuid")); //$NON-NLS-1$
        // The path is relative, so the test must run from the directory that holds 004_brabelia.
        ConfigurationBuilder.build("004_brabelia/src/main/mmshell/tools/config", false); //$NON-NLS-1$
        Container ctnr = ModelerCore.createContainer("MMShell Container"); //$NON-NLS-1$
        BuiltInTypesManager mgr = new BuiltInTypesManager();
        // The manager is initialized on the container before being set on it, so the datatypes are
        // in place once the container uses it.
        mgr.initialize((ContainerImpl)ctnr);
        ((ContainerImpl)ctnr).setDatatypeManager(mgr);
        ModelEditorImpl.setContainer((ContainerImpl)ctnr);

        EmfResource resrc = (EmfResource)ctnr.createResource(URI.createURI("/Sales/Src.xmi")); //$NON-NLS-1$
        ModelAnnotation annotation = resrc.getModelAnnotation();
        annotation.setModelType(ModelType.PHYSICAL_LITERAL);
        annotation.setPrimaryMetamodelUri(RELATIONAL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resrc.save(out, Collections.EMPTY_MAP);
        String xmi = out.toString("UTF-8"); //$NON-NLS-1$
        // (?s) lets dot span the multi-line XMI; 36 hex digits and hyphens fit the 8-4-4-4-12 UUID
        // text form.
        assertTrue(xmi, xmi.matches("(?s).*xmi:id=\"mmuuid:[0-9a-f-]{36}\".*")); //$NON-NLS-1$

        MtkXmiResourceImpl copy = (MtkXmiResourceImpl)ctnr.createResource(URI.createURI("/Sales/Copy.xmi")); //$NON-NLS-1$
        copy.load(new ByteArrayInputStream(out.toByteArray()), ctnr.getLoadOptions());
        assertEquals(URI.createURI(RELATIONAL), copy.getPrimaryMetamodelUri());
        assertSame(ModelType.PHYSICAL_LITERAL, copy.getModelType());
        // Equal annotation IDs show the saved xmi:id is read back rather than a new one being
        // generated on load.
        assertEquals(((MtkXmiResourceImpl)resrc).getID(annotation), copy.getID(copy.getModelAnnotation()));

        // the built-in datatypes resolve in the container
        EObject string = XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001).resolveSimpleTypeDefinition("string"); //$NON-NLS-1$
        // The URI is the schema-for-schema namespace plus the fragment that locates string inside
        // its own resource.
        URI stringUri = URI.createURI(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001).appendFragment(string.eResource().getURIFragment(string));
        // assertSame means the container hands back the built-in instance itself, not a loaded
        // copy.
        assertSame(string, ctnr.getEObject(stringUri, true));
    }
}
