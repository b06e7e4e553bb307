package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * Shell command that prints counts of the open VDB's models, tables and columns.
 */
public class StatsCommand extends EmbeddedAdminCommandImpl {

    private static StatsCommand shared;

    public static StatsCommand get() {
        if (shared == null) {
            shared = new StatsCommand();
        }
        return shared;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("StatsCommand.argHelp"); //$NON-NLS-1$
    }

    public boolean executeCommand(Iterator iterator) throws Exception {
        throw new UnsupportedOperationException(getCommandName());
    }
}
