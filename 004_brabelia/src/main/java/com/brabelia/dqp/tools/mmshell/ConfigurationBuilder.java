/*
 * Loads plugin descriptions from the subfolders of one folder and turns them into descriptor
 * objects that it appends to the lists held by ModelerCore.getConfiguration(). build lists the
 * subfolders. When the folder is named plugins, it keeps only those found on the class path. For
 * each kept subfolder it loads plugin.properties for i18n substitution, parses plugin.xml with
 * JDOM, and files every extension element in one shared map: extension point id to a map of
 * "pluginId.extensionId" to Element. Only after all plugins are read do six builder methods
 * consume that map in a fixed order. The metamodel builder also pulls aspect factories from three
 * aspect points through addAspect.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.modeler.core.ExternalResourceDescriptor;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.core.ExtensionDescriptorImpl;
import com.brabelia.modeler.internal.core.ExternalResourceDescriptorImpl;
import com.brabelia.modeler.internal.core.ExternalResourceSetDescriptorImpl;
import com.brabelia.modeler.internal.core.MappingAdapterDescriptorImpl;
import com.brabelia.modeler.internal.core.container.ResourceDescriptorImpl;
import com.brabelia.modeler.internal.core.metamodel.MetamodelDescriptorImpl;
import com.brabelia.modeler.internal.core.metamodel.MetamodelRootClassDescriptorImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * All members are static and no state is kept here; the results live in the configuration's lists,
 * so each call of build appends to whatever those lists already hold.
 */
public final class ConfigurationBuilder {

    private static final String PLUGIN_XML = "plugin.xml"; //$NON-NLS-1$
    private static final String PLUGIN_PROPS = "plugin.properties"; //$NON-NLS-1$
    /**
     * Attribute of an extension element that names its extension point; its value becomes the
     * outer key of the extension map.
     */
    private static final String EXT_PT_ID_ATTR = "point"; //$NON-NLS-1$
    private static final String EXT_ELEM = "extension"; //$NON-NLS-1$    
    /**
     * Read both from the plugin root element and from each extension; the two values are joined as
     * pluginId.extensionId to form the inner map key.
     */
    private static final String ID_ATTR = "id";    //$NON-NLS-1$
    /**
     * On child elements such as class, factoryClass and packageClass this attribute carries a
     * class name; on a metamodel extension it carries the initial display name.
     */
    private static final String NAME_ATTR = "name";    //$NON-NLS-1$

    /**
     * Adds all aspects defined on the specified extension point to the metamodel descriptor.
     * @param extensionPointId the ID of the extension point
     * @param extensionPoints the map being filled with extensions
     * @param descriptor the descriptor to which the aspects will be added
     * @param loader the class loader to use for the aspect factory
     */
    private static void addAspect(final String extensionPointId,
                                  final Map extensionPoints,
                                  final MetamodelDescriptorImpl descriptor,
                                  final ClassLoader loader ) {
        // Inner map for the aspect point, keyed by pluginId.extensionId with the extension Element
        // as value.
        Map extPt = (Map)extensionPoints.get(extensionPointId);
        Iterator i = extPt.entrySet().iterator();
        
        // HashMap iteration order is unspecified, so factories from several matching extensions
        // are added in no fixed order.
        while (i.hasNext()) {
           Map.Entry entry = (Map.Entry)i.next();
           Element ext = (Element)entry.getValue();  
           boolean applies = false;
           
           //Check to see if this extension applies to the metamodel

           for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();

                // An extension applies when any metamodelExtensionID child has trimmed text equal
                // to the descriptor's extension ID; e.g. text " mm1 " matches a metamodel
                // extension whose id attribute is mm1, because that id was stored unqualified.
                if ("metamodelExtensionID".equals(elem.getName()) && elem.getTextTrim().equals(descriptor.getExtensionID())) { //$NON-NLS-1$
                    applies = true;
                    break;
                }
            }
            
            //If there is one, it applies to the currently processing metamodel.  Load its configuration
            if (applies){
                // A second pass is needed because the match may come after factoryClass children;
                // every factoryClass child is registered, so one extension can add several
                // factories under this aspect point's id.
                for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                    Element elem = (Element)extIter.next();
                    String name = elem.getName();
                    
                    if ("factoryClass".equals(name)) { //$NON-NLS-1$
                        String className = elem.getAttributeValue(NAME_ATTR);
                        descriptor.addAspectFactoryClassLoader(extensionPointId, className, loader);
                    }
                }
            }
        }            

    }

    /**
     * Loads all metamodel descriptors for a given folder
     * @param path the path to a folder that contains one or more plugins
     * @param debug flag specifying whether debug should be on
     * @throws IOException if an extensions file can't be found or read
     * @throws JDOMException if an extension isn't formatted properly
     */
    public static void build( final String path, final boolean debug ) throws IOException, JDOMException {
        // quick argument check
        if (path == null) {
            // Rejects a null path before any file access is attempted.
            throw new IllegalArgumentException(new StringBuffer().append("The \"").append(path)//$NON-NLS-1$
                                       .append("\" argument must not be null.").toString());//$NON-NLS-1$
        }

        if (debug) {
            System.out.println(new StringBuffer().append("ConfigurationBuilder: path=").append(path).toString()); //$NON-NLS-1$
        }

        // validate argument
        File folder = new File(path);

        // Only existence is checked here; a plain file passes this test and is caught below, where
        // listFiles returns null for anything that is not a readable directory.
        if (!folder.exists()) {
            throw new IllegalArgumentException(new StringBuffer().append("The folder \"") //$NON-NLS-1$
                                                   .append(path)
                                                   .append("\" does not exist.").toString()); //$NON-NLS-1$
        }

        // contains all extension points (key==extension point id, value==Map(extensions id, Element))
        Map extPts = new HashMap();

        // process the extension files
        File[] folders = folder.listFiles();
        if (folders == null) {
            throw new IllegalArgumentException(new StringBuffer().append("The folder \"") //$NON-NLS-1$
                                                   .append(path)
                                                   .append("\" cannot be listed.").toString()); //$NON-NLS-1$
        }
        // This class's loader is the one every descriptor will load classes through.
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        // The class path entries are read from java.class.path: on Java 9 and later the loader is
        // not a URLClassLoader.
        String[] classpathEntries = System.getProperty("java.class.path").split(File.pathSeparator); //$NON-NLS-1$
        // Class-path filtering is on only when the folder's canonical name equals plugins in any
        // letter case, e.g. /opt/app/Plugins; canonicalizing first lets a path such as ../plugins
        // be recognized by its real name, and an IOException from it leaves build.
        boolean pluginsFolder = folder.getCanonicalFile().getName().equalsIgnoreCase("plugins"); //$NON-NLS-1$
        // Every entry of the folder is treated as a plugin; plain files are not filtered out here,
        // but no plugin.xml exists beneath them, so the check below skips them.
        for (int folderNdx = 0, len = folders.length; folderNdx < len; folderNdx++) {
            File plugin = folders[folderNdx];

            if (debug) {
                System.out.println(new StringBuffer().append("ConfigurationBuilder: plugin=") //$NON-NLS-1$
                                       .append(plugin).toString());
            }
            if ( pluginsFolder ) {
                // When reading from a 'plugins' folder, skip plugins not in the classpath ...
                boolean inClasspath = false;
                // The trailing slash makes the plugin name match only where a slash follows it,
                // e.g. plugin x.y becomes x.y/, which matches a path containing
                // .../plugins/x.y/bin/ but not .../plugins/x.yz/.
                String pluginName = new StringBuffer().append(plugin.getName()).append('/').toString();
                // Scans the entries from last to first; the order only affects which match ends the
                // loop, not the result.
                for ( int entryNdx = classpathEntries.length; --entryNdx>=0; ) {
                    // toURI yields an absolute slash-separated path and adds a trailing slash for
                    // an existing directory, so a Windows entry C:\p\x.y becomes /C:/p/x.y/ and
                    // can match the slash-terminated name.
                    String classpath = new File(classpathEntries[entryNdx]).toURI().getPath();
                    if ( classpath.indexOf(pluginName) >= 0 ) {
                        // Found the plugin in the classpath, so use it ...
                        inClasspath = true;
                        break;
                    }
                }
                if ( !inClasspath ) {
                    if (debug) {
                        System.out.println(new StringBuffer().append("ConfigurationBuilder: plugin \"") //$NON-NLS-1$
                                               .append(plugin)
                                               .append("\" skipped since not in classpath").toString()); //$NON-NLS-1$
                    }
                    // A plugin absent from the class path contributes nothing, not even its
                    // plugin.xml extensions.
                    continue;
                }
            }
            File file = new File(plugin, PLUGIN_XML);

            if (!file.exists()) {
                // skip since it doesn't contain an extensions file
                if (debug) {
                    System.out.println(new StringBuffer().append("ConfigurationBuilder: plugin \"") //$NON-NLS-1$
                                           .append(plugin)
                                           .append("\" skipped since it contains no ") //$NON-NLS-1$
                                           .append(PLUGIN_XML).toString());
                }
                continue;
            }

            // get any i18n properties
            Properties props = new Properties();
            // plugin.properties is optional: if it is missing or unreadable, the error is printed
            // only in debug mode, and props stays empty, which turns off i18n resolution for this
            // plugin.
            InputStream stream = null;

            try {
                stream = new FileInputStream(new File(plugin, PLUGIN_PROPS));
                props.load(stream);
            } catch (IOException err) {
                if (debug) {
                    System.out.println(new StringBuffer()
                                           .append("ConfigurationBuilder: Error loading plugin.properties for plugin \"") //$NON-NLS-1$
                                           .append(plugin)
                                           .append("\": ") //$NON-NLS-1$
                                           .append(err.getMessage())
                                           .toString());
                }
            } finally {
                // stream is still null when the FileInputStream constructor failed, so close runs
                // only on an opened file; an IOException from close is not caught and leaves
                // build.
                if (stream != null) {
                    stream.close();
                }
            }

            // process plugin.xml
            try {
                // The whole file is parsed into memory; a malformed file raises JDOMException,
                // which the general catch below rewraps with the file path.
                Document doc = new SAXBuilder().build(file);
                Element pluginElem = doc.getRootElement();

                // With no id attribute on the root, the key built below starts with the text null,
                // since StringBuffer appends null that way.
                String pluginId = pluginElem.getAttributeValue(ID_ATTR);

                // Only direct extension children of the root element are read; any other root
                // children are ignored.
                for (Iterator iter = pluginElem.getChildren(EXT_ELEM).iterator(); iter.hasNext();) {
                    Element ext = (Element)iter.next();
                    String extPtId = ext.getAttributeValue(EXT_PT_ID_ATTR);
                    // Extensions for the same point from all plugins share one inner map, so each
                    // builder later sees them together.
                    Map extPt = (Map)extPts.get(extPtId);

                    if (extPt == null) {
                        extPt = new HashMap();
                        extPts.put(extPtId, extPt);
                    }

                    // Key example: plugin a.b with extension x gives a.b.x; a later extension
                    // producing the same key replaces the earlier Element.
                    extPt.put(new StringBuffer().append(pluginId).append('.').append(ext.getAttributeValue(ID_ATTR)).toString(), ext);

                    if (debug) {
                        System.out.println(new StringBuffer().append("ConfigurationBuilder: Added extension \"") //$NON-NLS-1$
                                               .append(pluginId)
                                               .append('.')
                                               .append(ext.getAttributeValue(ID_ATTR))
                                               .append("\" to extension point \"") //$NON-NLS-1$
                                               .append(extPtId)
                                               .append("\".").toString()); //$NON-NLS-1$
                    }

                    // resolve any i18n values
                    if (!props.isEmpty()) {
                        // Substitution edits the Element in place after it was put in the map; the
                        // map holds that same object, so the builders read translated values.
                        resolveI18nValues(ext, props);
                    }
                }
            } catch (IOException err) {
                // Listed before the general catch so that I/O failures leave unchanged instead of
                // being wrapped as JDOMException.
                throw err;
            } catch (Exception err) {
                // The original exception is passed on as the cause; the message keeps its text
                // prefixed with the file path.
                throw new JDOMException(new StringBuffer().append(file)
                                                          .append(": ") //$NON-NLS-1$
                                                          .append(err.getMessage())
                                                          .toString(),
                                        err);
            }
        }

        // Builders run only after every plugin is read, because addAspect and each builder need
        // extensions from all plugins at once; metamodel descriptors go first and read the aspect
        // points themselves.
        buildMetamodelDescriptors(extPts);
        buildResourceDescriptors(extPts);
        buildDatatypeManagerDescriptors(extPts);
        buildMappingAdapterDescriptors(extPts);
        buildExternalResourceDescriptors(extPts);        
        buildExternalResourceSetDescriptors(extPts);
    }

    /**
     * One descriptor per datatypeManager extension, built from its first class child; an extension
     * with no class child adds nothing, and the id passed is the bare extension id, not the
     * plugin-qualified key.
     */
    private static void buildDatatypeManagerDescriptors( final Map extensionPoints ) {
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getDatatypeManagerDescriptors();
        
        // Find all the 'datatypeManager' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.datatypeManager"); //$NON-NLS-1$
        
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();

        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();                
                if ("class".equals(elem.getName())) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptors.add(new ExtensionDescriptorImpl(ext.getAttributeValue(ID_ATTR), className, loader ));
                    // Stops at the first class child, so any further class children of the same
                    // extension are ignored.
                    break;
                }
            }
        }        
    }
    
    /**
     * One descriptor per externalResource extension; children with text fill its fields, then the
     * whole list is reordered by priority.
     */
    private static void buildExternalResourceDescriptors(final Map extensionPoints) {
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getExternalResourceDescriptors();
        
        // Find all the 'externalResource' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.externalResource"); //$NON-NLS-1$

        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            // The key is the joined pluginId.extensionId, so setPluginID receives e.g. a.b.x
            // rather than a.b.
            String pluginId = (String)entry.getKey();
            Element ext = (Element)entry.getValue();
            ExternalResourceDescriptorImpl descriptor = new ExternalResourceDescriptorImpl();
            descriptor.setPluginID(pluginId);
            descriptor.setExtensionID(ext.getAttributeValue(ID_ATTR));
            
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                String val = elem.getTextTrim();
                // Elements with non-empty trimmed text set string fields; an element with no text
                // is only checked for being properties, whose values come from its attributes.
                if ( val.length() > 0 ) {
                    if ("resourceName".equals(name)) { //$NON-NLS-1$
                        descriptor.setResourceName(val);
                    } else if ("resourceUrl".equals(name)) { //$NON-NLS-1$
                        descriptor.setResourceUrl(val);
                    } else if ("internalUri".equals(name)) { //$NON-NLS-1$
                        descriptor.setInternalUri(val);
                    } else if ("priority".equals(name)) { //$NON-NLS-1$
                        // Non-numeric text such as high makes parseInt throw
                        // NumberFormatException, which leaves build; without a priority child the
                        // setter is never called.
                        descriptor.setPriority(Integer.parseInt(val));
                    }
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    descriptor.setProperties(createProperties(elem));
                }
            }
            descriptors.add(descriptor);
        }
        
        // Now sort the descriptors based on their priority ...
        Collections.sort(descriptors, new Comparator() {
            public int compare( Object object1, Object object2 ) {
                int priority1 = ((ExternalResourceDescriptor) object1).getPriority();
                int priority2 = ((ExternalResourceDescriptor) object2).getPriority();
                // Higher priority comes first: compare(3, 7) returns 1, placing priority 3 after
                // priority 7.
                if (priority1 < priority2)
                    return 1;
                if (priority1 > priority2)
                    return -1;
                return 0;
            }            
        });
    }

    /**
     * One set descriptor per externalResourceSet extension; when several class or properties
     * children exist, the last one wins, and className or props stays null when its child is
     * absent.
     */
    private static void buildExternalResourceSetDescriptors(final Map extensionPoints) {
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getExternalResourceSetDescriptors();
        
        // Find all the 'externalResourceSet' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.externalResourceSet"); //$NON-NLS-1$
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        
        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();
            Properties props = null;
            String className = null;
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                if ("class".equals(name)) { //$NON-NLS-1$
                    className = elem.getAttributeValue(NAME_ATTR);
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    props = createProperties(elem);
                }
            }
            ExternalResourceSetDescriptorImpl descriptor = new ExternalResourceSetDescriptorImpl(ext.getAttributeValue(ID_ATTR), className, loader );
            descriptor.setProperties(props);
            descriptors.add(descriptor);
        }        
    }

    /**
     * Same pattern as the datatype manager builder, for eobjectMatcherFactory extensions: the
     * first class child yields one descriptor under the bare extension id.
     */
    private static void buildMappingAdapterDescriptors( final Map extensionPoints ) {
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getMappingAdapterDescriptors();
        
        // Find all the 'eobjectMatcherFactory' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.eobjectMatcherFactory"); //$NON-NLS-1$
        
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();

        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();                
                if ("class".equals(elem.getName())) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptors.add(new MappingAdapterDescriptorImpl(ext.getAttributeValue(ID_ATTR), className, loader ));
                    break;
                }
            }
        }        
    }
    
    /**
     * Each metamodel extension needs two passes: the first collects the uri text and packageClass
     * name the constructor requires (last one wins if repeated), the second fills in everything
     * else.
     */
    private static void buildMetamodelDescriptors( final Map extensionPoints ) {
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getMetamodelDescriptors();
        
        // Find all the 'metamodel' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.metamodel"); //$NON-NLS-1$
        
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();

        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();
            
            // Let's process the first elements to create the descriptor - namespace and EPackage class ...
            String namespaceURI = null;
            String ePackageClassName = null;
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();                
                String name = elem.getName();
                String val = elem.getTextTrim();
                if ( "uri".equals(name) ) { //$NON-NLS-1$
                    namespaceURI = val;
                } else if ( "packageClass".equals(name) ) { //$NON-NLS-1$
                    ePackageClassName = elem.getAttributeValue(NAME_ATTR);
                }
            }
            MetamodelDescriptorImpl descriptor = new MetamodelDescriptorImpl(namespaceURI,ePackageClassName,loader);
            descriptor.setExtensionID( ext.getAttributeValue(ID_ATTR) );
            // The display name starts as the name attribute, already i18n-resolved, and a
            // non-empty displayName child in the next pass replaces it.
            descriptor.setDisplayName( ext.getAttributeValue(NAME_ATTR) );
            
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();

                String name = elem.getName();
                String val = elem.getTextTrim();
                // Text-bearing children are matched only against the four text names; children
                // like adapterClass are recognised only when they have no text, since otherwise
                // this branch is taken and they match nothing.
                if ( val.length() > 0 ) {
                    if ("alternateUri".equals(name)) { //$NON-NLS-1$
                        descriptor.addAlternateNamespaceURI(val);
                    } else if ("displayName".equals(name)) { //$NON-NLS-1$
                        descriptor.setDisplayName(val);
                    } else if ("allowableModelType".equals(name)) { //$NON-NLS-1$
                        descriptor.addAllowableModelType(val);
                    } else if ("fileExtension".equals(name)) { //$NON-NLS-1$
                        descriptor.setFileExtension(val);
                    }
                } else if ("adapterClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.addAdapterFactoryClassLoader(className,loader);
                } else if ("rootEntityClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    // Passed on as the raw attribute string, which is null when the attribute is
                    // absent.
                    String maxOccurs = elem.getAttributeValue("maxOccurs"); //$NON-NLS-1$
                    // Every root class descriptor gets the metamodel extension point id as its
                    // identifier, not this extension's own id.
                    String identifier = "com.brabelia.modeler.core.metamodel"; //$NON-NLS-1$
                    MetamodelRootClassDescriptorImpl rootDescriptor = new MetamodelRootClassDescriptorImpl(identifier,className,loader);
                    rootDescriptor.setMaxOccurs(maxOccurs);
                    descriptor.addRootClassDescriptor(rootDescriptor);
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    descriptor.setProperties(createProperties(elem));
                } else if ("initializers".equals(name)) { //$NON-NLS-1$
                    // Only initializer children of initializers are read; each adds one model
                    // initializer from its name, description and class attributes, any of which
                    // may be null.
                    for (Iterator iter = elem.getChildren("initializer").iterator(); iter.hasNext();) { //$NON-NLS-1$
                        Element initializer = (Element)iter.next();
                        String initializerName = initializer.getAttributeValue(NAME_ATTR);
                        String desc = initializer.getAttributeValue("description"); //$NON-NLS-1$
                        String className = initializer.getAttributeValue("class"); //$NON-NLS-1$
                        descriptor.addModelInitializer(initializerName,desc,className,loader);
                    }
                }
            }
            
            // Aspects are attached before the descriptor is added to the list; each call scans
            // every extension of that aspect point and keeps those whose metamodelExtensionID
            // equals this descriptor's extension ID.
            addAspect("com.brabelia.modeler.core.validationAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$
            addAspect("com.brabelia.modeler.core.sqlAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$
            addAspect("com.brabelia.modeler.core.importAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$
            descriptors.add(descriptor);
        }
        
    }

    /**
     * One resource descriptor per resourceFactory extension, constructed with the plugin-qualified
     * key.
     */
    private static void buildResourceDescriptors( final Map extensionPoints ) {
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        
        // Add to the configuration's list of descriptors ...
        List descriptors = ModelerCore.getConfiguration().getResourceDescriptors();
        
        // Find all the 'resourceFactory' extension points ...
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.resourceFactory"); //$NON-NLS-1$
        
        for (Iterator extPtIter=extPt.entrySet().iterator(); extPtIter.hasNext();) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            String pluginId = (String)entry.getKey();
            Element ext = (Element)entry.getValue();
            ResourceDescriptorImpl descriptor = new ResourceDescriptorImpl(pluginId);
            // File extensions and protocols are appended to the lists returned by these getters;
            // no setter is called afterward.
            List fileExts = descriptor.getExtensions();
            List protocols = descriptor.getProtocols();
            for (Iterator extIter=ext.getChildren().iterator(); extIter.hasNext();) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                String val = elem.getTextTrim();
                if ( val.length() > 0 ) {
                    if ("fileExtension".equals(name)) { //$NON-NLS-1$
                        fileExts.add(elem.getTextTrim());
                    } else if ("protocol".equals(name)) { //$NON-NLS-1$
                        protocols.add(elem.getTextTrim());
                    }
                } else if ("class".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.setResourceFactoryClass( className, loader );
                }
            }
            descriptors.add(descriptor);
        }
        
    }

    /**
     * Create the Properties object containing all the attributes for the specified element
     * @param element the element that may have attributes
     * @return the Properties for the Attributes of the element
     */
    private static Properties createProperties( final Element element ) {
        // Each attribute becomes one property, name to value; e.g. a properties element with a="1"
        // and b="2" yields a=1 and b=2, and an element without attributes gives an empty
        // Properties, not null.
        Properties props = new Properties();
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            Attribute attr = (Attribute)iter.next();
            props.setProperty(attr.getName(), attr.getValue());
        }
        return props;
    }
    
    /**
     * Resolves all i18n keys (ie., begins with '%') in the element
     * @param element the element being processed
     * @param properties the properties used to look up the i18n values
     */
    private static void resolveI18nValues(final Element element, final Properties properties) {
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            Attribute attr = (Attribute)iter.next();
            String val = attr.getValue();

            // A value such as %label is looked up under key label; when that key is missing the
            // value keeps its leading percent sign.
            if (val.startsWith("%")) { //$NON-NLS-1$

                // Uses Hashtable get, so only entries stored directly in this Properties are
                // found; defaults would not be consulted.
                String i18nVal = (String)properties.get(val.substring(1));

                if (i18nVal != null) {
                    attr.setValue(i18nVal);
                }
            }
        }

        // text
        String val = element.getTextTrim();

        if (val.startsWith("%")) { //$NON-NLS-1$

            String i18nVal = (String)properties.get(val.substring(1));

            if (i18nVal != null) {
                element.setText(i18nVal);
            }
        }

        // children
        for (Iterator iter = element.getChildren().iterator(); iter.hasNext();) {
            // Recursion covers the whole subtree, so attributes and text of nested children are
            // resolved too.
            resolveI18nValues((Element)iter.next(), properties);
        }
    }
}
