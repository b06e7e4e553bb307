package com.brabelia.metabase.repository.internal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLSave;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xmi.impl.XMISaveImpl;
import org.eclipse.xsd.XSDPackage;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

import com.brabelia.core.id.UUID;

/**
 * Writes XML Schemas as XMI models of the XSD metamodel, the form the shredder reads. Each element
 * of the XMI gets an xmi:uuid made from its schema document and its path there; references to other
 * schemas are hrefs to the same ids, and references to components that belong to no schema (such
 * as the ones the XSD library makes up on the fly) are left out.
 */
public final class XsdToXmiUtil {

    /** schemaType of getBuiltInXSDXMIStream: the schema for schemas of the namespace */
    public static final int SCHEMA_FOR_SCHEMA = 0;
    /** schemaType of getBuiltInXSDXMIStream: the schema instance (xsi) schema */
    public static final int SCHEMA_INSTANCE = 1;
    /** schemaType of getBuiltInXSDXMIStream: the "magic" schema of the anyType and anySimpleType */
    public static final int MAGIC_SCHEMA = 2;

    static {
        // Touching eINSTANCE initializes and registers the XSD package before any schema is loaded
        // or cloned here.
        XSDPackage.eINSTANCE.getNsURI();
    }

    private XsdToXmiUtil() {
    }

    /**
     * @param xsdStream the schema's text
     * @param xsdURI the URI the schema is read under
     * @param xmiURI the URI of the XMI model
     * @param path the model's path in the repository
     * @return the XMI of the schema
     */
    public static InputStream transformXsdToXmiStream(InputStream xsdStream, URI xsdURI, URI xmiURI, String path) {
        // A new resource set per call, so schemas loaded here share no state with other calls.
        ResourceSet resourceSet = new ResourceSetImpl();
        // The "*" key maps every extension to the XSD factory, so the input is read as XSD
        // whatever its URI ends in; this is also why the cast below holds.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XSDResourceFactoryImpl()); //$NON-NLS-1$
        XSDResourceImpl resource = (XSDResourceImpl)resourceSet.createResource(xsdURI);
        try {
            // Load failures come out unchecked, as UncheckedIOException.
            resource.load(xsdStream, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return toXmi(resource.getSchema(), xmiURI);
    }

    /**
     * @param namespace the XML Schema namespace, such as "http://www.w3.org/2001/XMLSchema"
     * @param schemaType SCHEMA_FOR_SCHEMA, SCHEMA_INSTANCE or MAGIC_SCHEMA
     * @return the XMI of the built-in schema, or null if the XSD library has none for these
     */
    public static InputStream getBuiltInXSDXMIStream(String namespace, int schemaType, URI xsdURI, URI xmiURI, String path) {
        XSDSchema schema;
        if (schemaType == SCHEMA_FOR_SCHEMA) {
            schema = XSDSchemaImpl.getSchemaForSchema(namespace);
        } else if (schemaType == SCHEMA_INSTANCE) {
            schema = XSDSchemaImpl.getSchemaInstance(namespace);
        } else if (schemaType == MAGIC_SCHEMA) {
            schema = XSDSchemaImpl.getMagicSchemaForSchema(namespace);
        } else {
            schema = null;
        }
        // Any schemaType other than the three constants gives null.
        return schema == null ? null : toXmi(schema, xmiURI);
    }

    private static InputStream toXmi(XSDSchema schema, URI xmiURI) {
        // Ids are keyed by the source schema's URI, not the XMI's, so a component gets the same id
        // in its own XMI and in hrefs to it from other schemas.
        final URI xsdURI = schema.eResource().getURI();
        XMIResourceImpl xmi = new XMIResourceImpl(xmiURI) {
            // Every id is derived from the key, so saving the same schema again gives the same
            // ids.
            public String getID(EObject object) {
                return getUUID(xsdURI, object);
            }
            protected XMLHelper createXMLHelper() {
                return new XMIHelperImpl(this) {
                    protected URI getHREF(Resource other, EObject object) {
                        // References inside this XMI keep the default href; references into
                        // another resource become that resource's URI with the derived id as
                        // fragment, matching the id that schema's own XMI gives the target.
                        return other == resource ? super.getHREF(other, object) : other.getURI().appendFragment(getUUID(other.getURI(), object));
                    }
                };
            }
            protected XMLSave createXMLSave() {
                return new XMISaveImpl(createXMLHelper()) {
                    protected void init(XMLResource resource, Map options) {
                        super.init(resource, options);
                        // Set after super.init, so nothing init does can replace the name.
                        idAttributeName = "xmi:uuid"; //$NON-NLS-1$
                    }
                };
            }
        };
        // Cloned deep without sharing the DOM; adding the original to this resource would take it
        // out of its own resource.
        XSDSchema clone = (XSDSchema)schema.cloneConcreteComponent(true, false);
        xmi.getContents().add(clone);
        // the clone's references to other schemas are placeholders until it resolves them
        clone.update();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Hrefs to components in no resource are dropped instead of failing the save.
            xmi.save(out, Collections.singletonMap(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The whole XMI is held in memory.
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** a component gets the same id in its own model and in the hrefs of other models to it */
    private static String getUUID(URI xsdURI, EObject object) {
        // The key is the schema URI, '#' and the path from the root to the object; the schema
        // itself has an empty path, so its key is the URI and '#'. A component moved to another
        // position gets another key and so another id.
        String key = xsdURI + "#" + EcoreUtil.getRelativeURIFragmentPath(EcoreUtil.getRootContainer(object), object); //$NON-NLS-1$
        // nameUUIDFromBytes gives a name-based (MD5) UUID: the same key always gives the same id.
        return new UUID(java.util.UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))).toString();
    }
}
