package com.brabelia.common.config.model;

import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConfigurationID;
import com.brabelia.common.config.api.ConfigurationModelContainer;
import com.brabelia.common.config.api.PropertyDefinition;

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
 * Reads a configuration file (config.xml). The file holds one configuration: its connector types,
 * each with the definitions of its properties.
 * <pre>
 * &lt;configuration&gt;
 *     &lt;connectorType name="H2 Connector"&gt;
 *         &lt;property name="Driver" default="org.h2.Driver"/&gt;
 *         &lt;property name="password" masked="true"/&gt;
 *     &lt;/connectorType&gt;
 * &lt;/configuration&gt;
 * </pre>
 * <code>default</code> and <code>masked</code> may be left out: no default, not masked.
 */
public class ConfigurationModelContainerAdapter {

    private static final String CONNECTOR_TYPE = "connectorType"; //$NON-NLS-1$
    private static final String PROPERTY = "property"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String DEFAULT = "default"; //$NON-NLS-1$
    private static final String MASKED = "masked"; //$NON-NLS-1$

    /**
     * @param fileName the configuration file
     * @param configID the configuration that the file holds
     * @return the component types of the file
     * @throws JDOMException if the file is not well-formed XML
     * @throws IOException if the file cannot be read
     */
    public ConfigurationModelContainer readConfigurationModel(String fileName, ConfigurationID configID) throws JDOMException, IOException {
        // The whole file is parsed into memory before any type is read.
        Document doc = new SAXBuilder().build(new File(fileName));
        List types = new ArrayList();
        // Only connectorType elements directly under the root are read. The root's own name is not
        // checked, and other elements are skipped.
        for (Iterator typeIter = doc.getRootElement().getChildren(CONNECTOR_TYPE).iterator(); typeIter.hasNext();) {
            Element typeElem = (Element)typeIter.next();
            List defns = new ArrayList();
            for (Iterator propIter = typeElem.getChildren(PROPERTY).iterator(); propIter.hasNext();) {
                Element propElem = (Element)propIter.next();
                // A missing default attribute gives null, meaning no default.
                PropertyDefinition definition = new PropertyDefinition(propElem.getAttributeValue(DEFAULT),
                                                                       Boolean.valueOf(propElem.getAttributeValue(MASKED)).booleanValue());
                // A missing name attribute gives a definition with a null name.
                defns.add(new BasicComponentTypeDefn(propElem.getAttributeValue(NAME), definition));
            }
            // A missing name attribute gives an ID whose equals and hashCode throw.
            types.add(new BasicComponentType(new ComponentTypeID(typeElem.getAttributeValue(NAME)), defns));
        }
        // Types with the same name: the last one in the file is kept.
        return new BasicConfigurationModelContainer(types);
    }
}
