/*
 * Prints a source's connection properties by handing its name, its resource from the open VDB, the
 * shell and the context to GetJdbcSourcePropertiesCommand.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * Shell command that prints the connection properties of a source.
 */
public class GetCommand extends VDBCommandImpl {

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("GetCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("GetCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * Returns true on every path. When no VDB is open or the source name is missing, it ends
     * before the resource is looked up; otherwise all the printing is left to
     * GetJdbcSourcePropertiesCommand.
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // Skip the command name
        iterator.next();
        String sourceName = getSourceName(iterator);
        if (sourceName == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        GetJdbcSourcePropertiesCommand.execute(sourceName, context.findResource(sourceName), toolShell, context);
        return true;
    }
}
