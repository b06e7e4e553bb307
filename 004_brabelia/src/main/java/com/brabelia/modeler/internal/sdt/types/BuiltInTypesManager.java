package com.brabelia.modeler.internal.sdt.types;

import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.internal.core.container.ContainerImpl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDConstants;

/**
 * The {@link DatatypeManager} of the built-in datatypes: the simple types of XML Schema.
 */
public class BuiltInTypesManager implements DatatypeManager {

    /**
     * Makes the built-in datatypes available in the container: a reference to a type of the XML
     * Schema namespace (such as <code>http://www.w3.org/2001/XMLSchema#//string;XSDSimpleTypeDefinition=9</code>)
     * resolves there to the shared schema of XML Schema, which is never loaded into the container
     * itself.
     * @param container the container
     */
    public void initialize( final ContainerImpl container ) {
        Map resources = container.getURIResourceMap();
        if (resources == null) {
            resources = new HashMap();
            container.setURIResourceMap(resources);
        }
        resources.put(URI.createURI(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001),
                      XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001).eResource());
    }
}
