package com.brabelia.core.plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the extensions of the platform's extension registry.
 */
public class PluginUtilities {

    /**
     * Returns the extensions made to the extension point with the given unique id.
     */
    public static IExtension[] getExtensions(String extensionPointId) {
        // The id must name a registered extension point. The extensions come back in the
        // registry's order.
        return Platform.getExtensionRegistry().getExtensionPoint(extensionPointId).getExtensions();
    }

    /**
     * Creates the object whose class the attribute of the extension's first element of the given
     * name holds; null when the extension has no such element.
     */
    public static Object createExecutableExtension(IExtension extension, String elementName, String attributeName) throws CoreException {
        // Only the first element with this name counts. Its createExecutableExtension loads the
        // class named by the attribute and creates an instance of it.
        IConfigurationElement[] elements = extension.getConfigurationElements();
        for (int i = 0; i < elements.length; i++) {
            if (elementName.equals(elements[i].getName())) {
                return elements[i].createExecutableExtension(attributeName);
            }
        }
        return null;
    }
}
