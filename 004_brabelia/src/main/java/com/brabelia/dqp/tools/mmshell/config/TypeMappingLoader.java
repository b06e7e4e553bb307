package com.brabelia.dqp.tools.mmshell.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the type mappings file (typeMappings.xml): each source type with its connector type, its
 * JDBC driver and its properties.
 * <pre>
 * &lt;typeMappings&gt;
 *     &lt;sourceType name="H2" connectorType="H2 Connector" driver="org.h2.Driver"&gt;
 *         &lt;property name="URL"/&gt;
 *         &lt;property name="password" masked="true"/&gt;
 *     &lt;/sourceType&gt;
 * &lt;/typeMappings&gt;
 * </pre>
 * <code>masked</code> may be left out: not masked.
 */
public class TypeMappingLoader {

    private static final String SOURCE_TYPE = "sourceType"; //$NON-NLS-1$
    private static final String PROPERTY = "property"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String CONNECTOR_TYPE = "connectorType"; //$NON-NLS-1$
    private static final String DRIVER = "driver"; //$NON-NLS-1$
    private static final String MASKED = "masked"; //$NON-NLS-1$

    private final File file;
    /**
     * Empty until the file is read, so getTypes before loading returns an empty list.
     */
    private List types = new ArrayList();

    public TypeMappingLoader(File file) {
        this.file = file;
    }

    /**
     * Reads the file; the types read replace any read before.
     * @throws JDOMException if the file is not well-formed XML
     * @throws IOException if the file cannot be read
     */
    public void loadTypeMappingsFile() throws JDOMException, IOException {
        // A parse or read failure throws before types is touched, so the types read before are
        // kept.
        Document doc = new SAXBuilder().build(file);
        List loaded = new ArrayList();
        // Only direct children of the root named sourceType are read; the root's own name is not
        // checked and other elements are skipped.
        for (Iterator typeIter = doc.getRootElement().getChildren(SOURCE_TYPE).iterator(); typeIter.hasNext();) {
            Element typeElem = (Element)typeIter.next();
            List props = new ArrayList();
            for (Iterator propIter = typeElem.getChildren(PROPERTY).iterator(); propIter.hasNext();) {
                Element propElem = (Element)propIter.next();
                // Boolean.valueOf is true only for "true" in any case; a missing attribute or any
                // other value gives false. A missing name gives a null name.
                props.add(new TypeProperty(propElem.getAttributeValue(NAME), Boolean.valueOf(propElem.getAttributeValue(MASKED)).booleanValue()));
            }
            // A missing attribute is passed on as null.
            loaded.add(new SourceType(typeElem.getAttributeValue(NAME),
                                      typeElem.getAttributeValue(CONNECTOR_TYPE),
                                      typeElem.getAttributeValue(DRIVER),
                                      props));
        }
        // Replaced in one step after every type is built, so a failure partway leaves the old
        // list.
        types = loaded;
    }

    /**
     * @return the {@link SourceType}s in the order of the file
     */
    public List getTypes() {
        return types;
    }
}
