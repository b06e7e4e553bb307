package com.brabelia.modeler.internal.core.metamodel;

import com.brabelia.modeler.internal.core.ExtensionDescriptorImpl;

/**
 * Describes a class of a metamodel whose objects may be roots of a model, and how many of them a
 * model may hold.
 */
public class MetamodelRootClassDescriptorImpl extends ExtensionDescriptorImpl {

    /**
     * Kept as the extension's text, not parsed. Null means no limit.
     */
    private String maxOccurs;

    public MetamodelRootClassDescriptorImpl( final String id,
                                             final String className,
                                             final ClassLoader classLoader ) {
        // The root class is loaded through the given loader on demand, like any other extension
        // class.
        super(id, className, classLoader);
    }

    /**
     * @param maxOccurs the most root objects of the class a model may hold, as given in the
     * extension; null if it gives no limit
     */
    public void setMaxOccurs( final String maxOccurs ) {
        this.maxOccurs = maxOccurs;
    }
}
