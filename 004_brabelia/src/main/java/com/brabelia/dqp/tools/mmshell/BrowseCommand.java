package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * Shell command that prints the tree of catalogs, schemas and tables of a source's database.
 */
public class BrowseCommand extends VDBCommandImpl {

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.argHelp"); //$NON-NLS-1$
    }

    public boolean executeCommand(Iterator iterator) throws Exception {
        throw new UnsupportedOperationException(getCommandName());
    }
}
