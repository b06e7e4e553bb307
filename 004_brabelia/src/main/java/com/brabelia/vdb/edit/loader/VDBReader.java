package com.brabelia.vdb.edit.loader;

import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.ConnectorBinding;
import com.brabelia.common.config.api.PropertyDefinition;
import com.brabelia.common.config.model.BasicComponentType;
import com.brabelia.common.config.model.BasicComponentTypeDefn;
import com.brabelia.common.config.model.BasicConnectorBinding;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.vdb.edit.VdbEditingContext;
import com.brabelia.vdb.internal.edit.VdbEditingContextImpl;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes the definition of a VDB (its ConfigurationInfo.def), an XML file:
 * <pre>
 * &lt;vdb name="Sales" fileName="Sales.vdb" description="Sales"&gt;
 *     &lt;connectorType name="H2 Connector"&gt;
 *         &lt;property name="password" default="" masked="true"/&gt;
 *     &lt;/connectorType&gt;
 *     &lt;connectorBinding name="Src" type="H2 Connector" routing="..."&gt;
 *         &lt;property name="URL"&gt;jdbc:h2:...&lt;/property&gt;
 *     &lt;/connectorBinding&gt;
 *     &lt;model name="Src"&gt;&lt;binding routing="..."/&gt;&lt;/model&gt;
 * &lt;/vdb&gt;
 * </pre>
 * Masked property values are kept as they are given, that is encrypted.
 */
public class VDBReader {

    /** The name of the definition's file in a VDB */
    public static final String DEFINITION_FILE = "ConfigurationInfo.def"; //$NON-NLS-1$

    /**
     * Names shared by read and createVDBDefnInputStream; changing one changes the file format, and
     * files written before will no longer be read.
     */
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String PROPERTY = "property"; //$NON-NLS-1$
    private static final String TYPE = "connectorType"; //$NON-NLS-1$
    /**
     * TYPE also names the attribute under which a binding gives its type ("connectorType"), both
     * when reading and when writing.
     */
    private static final String BINDING = "connectorBinding"; //$NON-NLS-1$
    private static final String MODEL = "model"; //$NON-NLS-1$
    private static final String ROUTING = "routing"; //$NON-NLS-1$

    /**
     * Reads the definition of the VDB open in the context.
     * @throws IllegalStateException if the definition is invalid
     */
    public static BasicVDBDefn loadVDBDefn( VdbEditingContext context ) {
        return loadVDBDefn(context, true);
    }

    /**
     * Reads the definition of the VDB open in the context; a VDB with no definition yet has an
     * empty one, named after its file.
     * @param failOnError true to fail on an invalid definition; false to keep its errors in the
     * definition ({@link BasicVDBDefn#getVDBValidityErrors()})
     * @throws IllegalStateException if failOnError and the definition is invalid
     */
    public static BasicVDBDefn loadVDBDefn( VdbEditingContext context,
                                            boolean failOnError ) {
        // The context must be a VdbEditingContextImpl and open; the definition is read from its
        // unpacked folder, so edits written there and not yet saved are seen.
        File folder = ((VdbEditingContextImpl)context).getFolder();
        File file = new File(folder, DEFINITION_FILE);
        BasicVDBDefn defn = new BasicVDBDefn();
        // With no file, the definition stays empty and is named below.
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    defn = read(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // This error goes into the empty definition, not into anything read before the
                // failure.
                defn.addValidityError(ModelerCore.Util.getString("VDBReader.unreadable", e.getMessage())); //$NON-NLS-1$
            }
        }
        // Also when the file has no name attribute; then its fileName is replaced too. The folder
        // is named after the VDB, so folder "Sales" gives "Sales" and "Sales.vdb".
        if (defn.getName() == null) {
            defn.setName(folder.getName());
            defn.setFileName(folder.getName() + ".vdb"); //$NON-NLS-1$
        }
        if (failOnError && defn.doesVDBHaveValidityError()) {
            // Only the first error is in the message; the others are in the definition.
            throw new IllegalStateException(defn.getVDBValidityErrors()[0]);
        }
        return defn;
    }

    /**
     * Reads a definition; what makes it invalid is kept in its validity errors.
     */
    public static BasicVDBDefn read( InputStream in ) throws IOException {
        BasicVDBDefn defn = new BasicVDBDefn();
        Element root;
        try {
            // A stream that fails still throws IOException; only malformed XML becomes a validity
            // error, and the definition then has no name.
            root = new SAXBuilder().build(in).getRootElement();
        } catch (JDOMException e) {
            defn.addValidityError(ModelerCore.Util.getString("VDBReader.unreadable", e.getMessage())); //$NON-NLS-1$
            return defn;
        }
        // An absent attribute gives null.
        defn.setName(root.getAttributeValue(NAME));
        defn.setFileName(root.getAttributeValue("fileName")); //$NON-NLS-1$
        defn.setDescription(root.getAttributeValue("description")); //$NON-NLS-1$
        for (Iterator iter = root.getChildren(TYPE).iterator(); iter.hasNext();) {
            Element type = (Element)iter.next();
            List defns = new ArrayList();
            for (Iterator props = type.getChildren(PROPERTY).iterator(); props.hasNext();) {
                Element prop = (Element)props.next();
                // An absent "default" gives a null default; only "true", in any case, makes a
                // property masked, and an absent "masked" means not masked.
                PropertyDefinition definition = new PropertyDefinition(prop.getAttributeValue("default"), //$NON-NLS-1$
                                                                       Boolean.valueOf(prop.getAttributeValue("masked")).booleanValue()); //$NON-NLS-1$
                defns.add(new BasicComponentTypeDefn(prop.getAttributeValue(NAME), definition));
            }
            // Types are read before bindings so each binding's type can be checked.
            defn.addConnectorType(new BasicComponentType(new ComponentTypeID(type.getAttributeValue(NAME)), defns));
        }
        for (Iterator iter = root.getChildren(BINDING).iterator(); iter.hasNext();) {
            Element binding = (Element)iter.next();
            String name = binding.getAttributeValue(NAME);
            String type = binding.getAttributeValue(TYPE);
            // The binding is still added, only flagged as invalid.
            if (defn.getConnectorType(type) == null) {
                defn.addValidityError(ModelerCore.Util.getString("VDBReader.unknownType", name, type)); //$NON-NLS-1$
            }
            Properties values = new Properties();
            for (Iterator props = binding.getChildren(PROPERTY).iterator(); props.hasNext();) {
                Element prop = (Element)props.next();
                // A repeated property name keeps the last value. The pretty format used for
                // writing trims element text, so leading or trailing white space in a value does
                // not last through a write and a read.
                values.setProperty(prop.getAttributeValue(NAME), prop.getText());
            }
            defn.addConnectorBinding(name, new BasicConnectorBinding(name, new ComponentTypeID(type), binding.getAttributeValue(ROUTING), values));
        }
        for (Iterator iter = root.getChildren(MODEL).iterator(); iter.hasNext();) {
            Element model = (Element)iter.next();
            List routings = new ArrayList();
            // Routings keep their document order, and are written back in that order.
            for (Iterator bindings = model.getChildren("binding").iterator(); bindings.hasNext();) { //$NON-NLS-1$
                routings.add(((Element)bindings.next()).getAttributeValue(ROUTING));
            }
            // A later model element of the same name replaces the earlier one.
            defn.getModelToBindingMappings().put(model.getAttributeValue(NAME), routings);
        }
        return defn;
    }

    /**
     * Writes the definition.
     * @param context the context of the VDB the definition belongs to, or null
     * @return the stream of the written definition
     */
    public static InputStream createVDBDefnInputStream( BasicVDBDefn defn,
                                                        VdbEditingContext context ) {
        Element root = new Element("vdb"); //$NON-NLS-1$
        setAttribute(root, NAME, defn.getName());
        setAttribute(root, "fileName", defn.getFileName()); //$NON-NLS-1$
        setAttribute(root, "description", defn.getDescription()); //$NON-NLS-1$
        // Copying into a TreeMap writes entries sorted by key, so the same definition always gives
        // the same file, whatever order its maps keep.
        for (Iterator iter = new TreeMap(defn.getConnectorTypes()).values().iterator(); iter.hasNext();) {
            ComponentType type = (ComponentType)iter.next();
            Element typeElem = new Element(TYPE).setAttribute(NAME, type.getFullName());
            for (Iterator defns = type.getComponentTypeDefinitions().iterator(); defns.hasNext();) {
                ComponentTypeDefn typeDefn = (ComponentTypeDefn)defns.next();
                Element prop = new Element(PROPERTY).setAttribute(NAME, typeDefn.getName());
                // A null default is left out and reads back as null; "masked" is written only when
                // true, and its absence reads back as false.
                setAttribute(prop, "default", typeDefn.getPropertyDefinition().getDefaultValue()); //$NON-NLS-1$
                if (typeDefn.getPropertyDefinition().isMasked()) {
                    prop.setAttribute("masked", "true"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                typeElem.addContent(prop);
            }
            root.addContent(typeElem);
        }
        for (Iterator iter = new TreeMap(defn.getConnectorBindings()).entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            ConnectorBinding binding = (ConnectorBinding)entry.getValue();
            // The binding is written under its map key, which becomes its name when read back.
            Element bindingElem = new Element(BINDING).setAttribute(NAME, (String)entry.getKey());
            bindingElem.setAttribute(TYPE, binding.getComponentTypeID().getFullName());
            bindingElem.setAttribute(ROUTING, binding.getRoutingUUID());
            // Properties are sorted by name.
            for (Iterator props = new TreeMap(binding.getProperties()).entrySet().iterator(); props.hasNext();) {
                Map.Entry prop = (Map.Entry)props.next();
                bindingElem.addContent(new Element(PROPERTY).setAttribute(NAME, (String)prop.getKey()).setText((String)prop.getValue()));
            }
            root.addContent(bindingElem);
        }
        for (Iterator iter = new TreeMap(defn.getModelToBindingMappings()).entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            Element model = new Element(MODEL).setAttribute(NAME, (String)entry.getKey());
            for (Iterator routings = ((List)entry.getValue()).iterator(); routings.hasNext();) {
                model.addContent(new Element("binding").setAttribute(ROUTING, (String)routings.next())); //$NON-NLS-1$
            }
            root.addContent(model);
        }
        // The whole document is built in memory before the stream is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        } catch (IOException e) {
            // not thrown by an in-memory stream
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void setAttribute( Element elem,
                                      String name,
                                      String value ) {
        // Left out when null, because an absent attribute reads back as null.
        if (value != null) {
            elem.setAttribute(name, value);
        }
    }

}
