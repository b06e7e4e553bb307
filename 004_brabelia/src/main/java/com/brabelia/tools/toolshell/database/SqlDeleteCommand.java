package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;

import java.util.List;

/**
 * SqlDeleteCommand is a Command implementation that executes a SQL delete: it runs like
 * SqlUpdateCommand, under its own command word and help.
 * @see SqlUpdateCommand
 */
public class SqlDeleteCommand extends SqlUpdateCommand {

    /**
     * Only the name and help differ; running the command is inherited from SqlUpdateCommand.
     */
    public String getCommandName() {
        return ToolsPlugin.Util.getString("SqlDeleteCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("SqlDeleteCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("SqlDeleteCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("SqlDeleteCommand.argHelp"); //$NON-NLS-1$
    }
}
