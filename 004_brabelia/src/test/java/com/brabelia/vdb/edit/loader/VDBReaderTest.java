/*
 * Writes a VDB definition to a stream with VDBReader and reads it back. The checks cover the
 * connector type's definitions, a binding found by its routing and its property value, and the
 * model-to-binding mapping. After the model and binding are removed, a second round trip must give
 * no bindings and no mappings. Unreadable XML and a binding that names an undeclared connector
 * type must give validity errors rather than exceptions.
 */
package com.brabelia.vdb.edit.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConnectorBinding;
import com.brabelia.common.config.api.PropertyDefinition;
import com.brabelia.common.config.model.BasicComponentType;
import com.brabelia.common.config.model.BasicComponentTypeDefn;
import com.brabelia.common.config.model.BasicConnectorBinding;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

/**
 * The VDB definition as VDBReader writes and reads it.
 */
public class VDBReaderTest {

    /**
     * Encodes the XML text as UTF-8 bytes, so the reader gets a byte stream like one read from a
     * file.
     */
    private static BasicVDBDefn read( String xml ) throws Exception {
        return VDBReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aWrittenDefinitionReadsBackWithItsBindingsAndRouting() throws Exception {
        BasicVDBDefn defn = new BasicVDBDefn();
        defn.setName("Sales"); //$NON-NLS-1$
        defn.setFileName("Sales.vdb"); //$NON-NLS-1$
        ComponentTypeID typeID = new ComponentTypeID("H2 Connector"); //$NON-NLS-1$
        // A type with two definitions: Driver has a default value and is not masked, while
        // password has no default and is masked.
        defn.addConnectorType(new BasicComponentType(typeID, Arrays.asList(new Object[] {
            new BasicComponentTypeDefn("Driver", new PropertyDefinition("org.h2.Driver", false)), //$NON-NLS-1$ //$NON-NLS-2$
            new BasicComponentTypeDefn("password", new PropertyDefinition(null, true))}))); //$NON-NLS-1$
        Properties values = new Properties();
        values.setProperty("password", "c2VjcmV0=="); // kept as given (encrypted) //$NON-NLS-1$ //$NON-NLS-2$
        // "Src" is the key under which the mapping reads back, with the binding's routing "r-1" as
        // its only entry.
        defn.addConnectorBinding("Src", new BasicConnectorBinding("Src", typeID, "r-1", values)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The definition is written with a null second argument and read straight back from the
        // stream it produces.
        BasicVDBDefn back = VDBReader.read(VDBReader.createVDBDefnInputStream(defn, null));
        assertFalse(back.doesVDBHaveValidityError());
        assertEquals("Sales", back.getName()); //$NON-NLS-1$
        assertEquals("Sales.vdb", back.getFileName()); //$NON-NLS-1$
        assertTrue(back.getConnectorType("H2 Connector").getComponentTypeDefinitions().size() == 2); //$NON-NLS-1$
        ConnectorBinding binding = back.getConnectorBindingByRouting("r-1"); //$NON-NLS-1$
        assertEquals("c2VjcmV0==", binding.getProperty("password")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Collections.singletonList("r-1"), back.getModelToBindingMappings().get("Src")); //$NON-NLS-1$ //$NON-NLS-2$

        // Both the model info and the binding are removed before the second round trip, which must
        // then give empty bindings and empty mappings.
        back.removeModelInfo("Src"); //$NON-NLS-1$
        back.removeConnectorBinding("Src"); //$NON-NLS-1$
        BasicVDBDefn removed = VDBReader.read(VDBReader.createVDBDefnInputStream(back, null));
        assertTrue(removed.getConnectorBindings().isEmpty() && removed.getModelToBindingMappings().isEmpty());
    }

    @Test
    public void anUnreadableDefinitionOrABindingOfAnUnknownTypeIsInvalid() throws Exception {
        // The XML is cut off mid-tag, and the reader reports that as a validity error instead of
        // throwing.
        BasicVDBDefn broken = read("<vdb name=\"Sales\""); //$NON-NLS-1$
        assertTrue(broken.doesVDBHaveValidityError());

        // "Nope" is not a declared connector type, so exactly one error is expected, built from
        // the bundle key with the binding name and the type name.
        BasicVDBDefn unknown = read("<vdb name=\"Sales\"><connectorBinding name=\"Src\" connectorType=\"Nope\" routing=\"r\"/></vdb>"); //$NON-NLS-1$
        assertArrayEquals(new String[] {ModelerCore.Util.getString("VDBReader.unknownType", "Src", "Nope")}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                          unknown.getVDBValidityErrors());
    }
}
