package com.brabelia.modeler.internal.sdt.types;

import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.internal.core.container.ContainerImpl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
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
     * itself. That schema is given the namespace as its URI, so that models saved with references
     * to its types name them by the namespace too.
     * @param container the container
     */
    public void initialize( final ContainerImpl container ) {
        // The container may have no URI-to-resource map yet. One is created and set so that the
        // schema entry below has a place to go.
        Map resources = container.getURIResourceMap();
        if (resources == null) {
            resources = new HashMap();
            container.setURIResourceMap(resources);
        }
        URI uri = URI.createURI(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
        // This is the shared schema of XML Schema, so setting its resource's URI changes it for
        // every user of that schema, not only for this container.
        Resource schema = XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001).eResource();
        schema.setURI(uri);
        resources.put(uri, schema);
    }

    /**
     * @return the simple type of XML Schema with this name, or null if there is none
     */
    public EObject getBuiltInDatatype( final String name ) {
        // an unknown name resolves to a new definition outside the schema
        XSDSimpleTypeDefinition type = XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001).resolveSimpleTypeDefinition(name);
        // A name that is not a built-in type yields a definition with no container, and that is
        // reported as null.
        return (type.getContainer() == null ? null : type);
    }
}
