/*
 * Sets connection properties on one source of the open VDB. After the open check, it reads the
 * source name and then a set of properties from the same argument iterator, in that order. It
 * finds the source's resource and passes all of them, with the shell and context, to
 * SetJdbcSourcePropertiesCommand. The resource is saved through the context only when that call
 * returns true. Every path returns true.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Shell command that sets connection properties of a source: the binding's values and the source's URL and user.
 */
public class SetCommand extends VDBCommandImpl {

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("SetCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("SetCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("SetCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("SetCommand.argHelp"); //$NON-NLS-1$
    }

    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // Skip the command name
        iterator.next();
        String sourceName = getSourceName(iterator);
        // A null name ends the command before any properties are read.
        if (sourceName == null) {
            return true;
        }
        Properties properties = getProperties(iterator);
        // A null property set also ends the command, leaving the source unchanged.
        if (properties == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        EmfResource resource = (EmfResource)context.findResource(sourceName);
        if (SetJdbcSourcePropertiesCommand.execute(sourceName, resource, properties, toolShell, context)) {
            context.saveResource(resource);
        }
        return true;
    }
}
