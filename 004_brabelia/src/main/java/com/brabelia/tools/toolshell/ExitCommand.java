package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * Ends the shell. Registered as "exit"; a shell may also register it under the two other words
 * below.
 */
public class ExitCommand extends CommandImpl {

    /**
     * Read from the bundle once, when the class loads; the shell's other words for exit.
     */
    public static final String QUIT_COMMAND_STRING = ToolsPlugin.Util.getString("ExitCommand.quit"); //$NON-NLS-1$

    public static final String BYE_COMMAND_STRING = ToolsPlugin.Util.getString("ExitCommand.bye"); //$NON-NLS-1$

    /**
     * @return false, which stops the shell's command loop
     */
    public boolean executeCommand(Iterator argIter) {
        return false;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("ExitCommand.commandName"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ExitCommand.argHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ExitCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        // The two other words fill the long help's placeholders, in this order.
        return ToolsPlugin.Util.getString("ExitCommand.longHelp", QUIT_COMMAND_STRING, BYE_COMMAND_STRING); //$NON-NLS-1$
    }
}
