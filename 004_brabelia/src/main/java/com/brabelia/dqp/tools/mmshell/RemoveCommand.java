/*
 * Removes one named source from the open VDB. It first checks that a VDB is open, then reads the
 * source name from the arguments and looks up that source's resource in the VDB context. It asks
 * the context to delete the resource and prints the removal message only when the deletion reports
 * success. Every path returns true.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;

/**
 * Shell command that removes a source from the open VDB: its model and its connector binding.
 */
public class RemoveCommand extends VDBCommandImpl {

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("RemoveCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("RemoveCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("RemoveCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("RemoveCommand.argHelp"); //$NON-NLS-1$
    }

    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // Skip the command name
        iterator.next();
        // The name is read from the iterator after the command name has been skipped. A null name
        // ends the command with nothing removed.
        String sourceName = getSourceName(iterator);
        if (sourceName == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        // The found resource is cast to EmfResource before it is passed in.
        if (context.deleteResource(sourceName, (EmfResource)context.findResource(sourceName))) {
            printlnVerbose(DQPToolsPlugin.UTIL.getString("RemoveCommand.removed", sourceName)); //$NON-NLS-1$
        }
        return true;
    }
}
