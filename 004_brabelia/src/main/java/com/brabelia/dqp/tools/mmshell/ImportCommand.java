package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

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

    public boolean executeCommand(Iterator iterator) throws Exception {
        throw new UnsupportedOperationException(getCommandName());
    }
}
