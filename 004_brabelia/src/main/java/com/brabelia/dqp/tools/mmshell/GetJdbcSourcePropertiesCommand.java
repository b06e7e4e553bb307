/*
 * Prints the properties of the JDBC source held in a model resource. JdbcManager supplies the
 * source and its type name, and the context's type manager lists that type's properties. Each
 * value comes from the context's binding for the given source name, and masked properties are
 * shown as asterisks.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.TypeProperty;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.tools.toolshell.ToolShell;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;

public class GetJdbcSourcePropertiesCommand {

    public static boolean execute(String sourceName, Resource modelResource, ToolShell toolShell, VDBContext context)
        throws Exception {
        JdbcSource src = JdbcManager.getJdbcSource(modelResource, toolShell);
        // A missing source is the only case that returns false; an unknown source type still
        // returns true after printing its error.
        if (src == null) {
            toolShell.printlnError(DQPToolsPlugin.UTIL.getString("noConnectionInfo", sourceName)); //$NON-NLS-1$
            return false;
        }

        String srcType = JdbcManager.getJdbcSourceType(src);
        if (srcType != null) {
            List typeProps = context.getTypeManager().getProperties(srcType);
            toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("GetCommand.header", sourceName)); //$NON-NLS-1$
            for (Iterator typeIter = typeProps.iterator(); typeIter.hasNext();) {
                TypeProperty typeProp = (TypeProperty)typeIter.next();
                String srcTypePropName = typeProp.getName();
                boolean masked = typeProp.isMasked();

                String value = null;
                // Masked values are never looked up in the binding, so they never appear in the
                // printed list.
                if (masked) {
                    value = "*****"; //$NON-NLS-1$
                } else {
                    value = context.getBindingProperty(sourceName, srcTypePropName);
                }
                toolShell.printlnVerbose("  " + srcTypePropName + "=" + value); //$NON-NLS-1$  //$NON-NLS-2$
            }
        } else {
            toolShell.printlnError("Unknown source type - can't determine properties"); //$NON-NLS-1$
        }
        return true;
    }
}
