package com.brabelia.modeler.internal.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The descriptors of the ModelerCore extensions, one list per kind, as the plugins' extensions
 * give them.
 */
public class Configuration {

    /**
     * Every list is raw and is filled by callers through its getter. Nothing here checks element
     * types, so each list must hold only the descriptor kind its getter names.
     */
    private final List metamodelDescriptors = new ArrayList();
    private final List resourceDescriptors = new ArrayList();
    private final List datatypeManagerDescriptors = new ArrayList();
    private final List mappingAdapterDescriptors = new ArrayList();
    private final List externalResourceDescriptors = new ArrayList();
    private final List externalResourceSetDescriptors = new ArrayList();

    /**
     * @return the live list of MetamodelDescriptorImpl
     */
    public List getMetamodelDescriptors() {
        // The field itself is returned, not a copy, so whatever a caller adds or removes changes
        // this configuration for every reader.
        return metamodelDescriptors;
    }

    /**
     * @return the live list of ResourceDescriptorImpl
     */
    public List getResourceDescriptors() {
        return resourceDescriptors;
    }

    /**
     * @return the live list of ExtensionDescriptorImpl of the datatype manager classes
     */
    public List getDatatypeManagerDescriptors() {
        return datatypeManagerDescriptors;
    }

    /**
     * @return the live list of MappingAdapterDescriptorImpl
     */
    public List getMappingAdapterDescriptors() {
        return mappingAdapterDescriptors;
    }

    /**
     * @return the live list of ExternalResourceDescriptorImpl
     */
    public List getExternalResourceDescriptors() {
        return externalResourceDescriptors;
    }

    /**
     * @return the live list of ExternalResourceSetDescriptorImpl
     */
    public List getExternalResourceSetDescriptors() {
        return externalResourceSetDescriptors;
    }
}
