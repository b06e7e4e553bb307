package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import com.brabelia.modeler.internal.core.resource.EmfResource;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Shell command that imports the metadata of a source's database into its model.
 */
public class ImportCommand extends VDBCommandImpl {

    private static ImportCommand shared;

    public static ImportCommand get() {
        if (shared == null) {
            shared = new ImportCommand();
        }
        return shared;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("ImportCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * import &lt;source&gt; [option=value ...]: imports the source's metadata into its model, saves it
     * and deploys the VDB again.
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
        // Options are name=value pairs. Null ends the command.
        Properties options = getProperties(iterator);
        if (options == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        // A model that is not an EmfResource would throw ClassCastException here.
        EmfResource resource = (EmfResource)context.findResource(sourceName);
        // The && sets the order: the model is saved only after a successful import, and the VDB is
        // deployed and the message printed only after a successful save.
        if (new ImportJdbcSourceCommand(options, (MMShell)toolShell).execute(sourceName, resource, context)
            && context.saveResource(resource)) {
            context.activate();
            printlnVerbose(DQPToolsPlugin.UTIL.getString("ImportCommand.imported", sourceName)); //$NON-NLS-1$
        }
        return true;
    }
}
