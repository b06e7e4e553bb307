/*
 * Checks name=value properties against the allowed property list of a JDBC source's type and, only
 * if every name is allowed, stores them as binding properties of the named source. Names match
 * without regard to case but are stored in the spelling the type defines. Returns false when the
 * resource has no JDBC source or a name is not allowed, and true otherwise, including when the
 * type is unknown.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.TypeProperty;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.tools.toolshell.ToolShell;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.emf.ecore.resource.Resource;

public class SetJdbcSourcePropertiesCommand {
	
	
	public static boolean execute(String sourceName, Resource resource, Properties properties, ToolShell shell, VDBContext context) 
    throws Exception {

	    JdbcSource src = JdbcManager.getJdbcSource(resource, shell);
		if (src == null) {
			shell.printlnError( DQPToolsPlugin.UTIL.getString("noConnectionInfo", sourceName) );//$NON-NLS-1$
			return false;
		}

		String srcType = JdbcManager.getJdbcSourceType(src);
		if (srcType != null) {
		    List typeProps = context.getTypeManager().getProperties(srcType);
		    
		    Properties propertiesToAdd = new Properties();
		    Iterator newList = properties.keySet().iterator();
		    while (newList.hasNext()) {
		        String newName = (String)newList.next();
		        boolean added = false;
	            Iterator allowedList = typeProps.iterator();
	            while (allowedList.hasNext()) {
	                TypeProperty allowed = (TypeProperty)allowedList.next();
	                String allowedName = allowed.getName();
	                // For example, a given name url with the allowed name URL is stored under URL.
	                if (newName.equalsIgnoreCase(allowedName)) {
	                    propertiesToAdd.setProperty(allowedName,properties.getProperty(newName));
	                    added = true;
	                    break;
	                }
	            }
	            if (! added) {
	                shell.printlnError(newName+(" "+DQPToolsPlugin.UTIL.getString("SetJdbcSourcePropertiesCommand.notallowed",sourceName,srcType))); //$NON-NLS-1$
	                // Returning here, before any update, means one bad name leaves both the
	                // binding and the source unchanged.
	                return false;
	            }
		    }

			// Update in-memory model
		    context.setBindingProperty(sourceName,propertiesToAdd);
				// These exact-key lookups match only when the type's allowed names are spelled URL
				// and user; the values are also copied onto the JdbcSource.
				String url = propertiesToAdd.getProperty("URL"); //$NON-NLS-1$				
				if (url != null) {
					src.setUrl(url);
				}
				
				String user = propertiesToAdd.getProperty("user"); //$NON-NLS-1$				
				if (user != null) {
					src.setUsername(user);
				}

            // The confirmation and each key=value pair are written to the error output.
            shell.printlnError(DQPToolsPlugin.UTIL.getString("SetJdbcSourcePropertiesCommand.added")); //$NON-NLS-1$
            Iterator i = propertiesToAdd.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				shell.printlnError("  " + key + "=" + propertiesToAdd.getProperty(key)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			shell.printlnError( DQPToolsPlugin.UTIL.getString("SetJdbcSourcePropertiesCommand.unknowntype", sourceName));//$NON-NLS-1$
		}
		return true;
	}
	
    
}
