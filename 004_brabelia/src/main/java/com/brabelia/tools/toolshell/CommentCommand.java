package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * A comment: a line that begins with "--" becomes this command (see CommandIterator), which does
 * nothing, so scripts can carry notes and the command log keeps them.
 */
public class CommentCommand extends CommandImpl {

    /**
     * Returns true, so a comment never stops the shell or a script.
     */
    public boolean executeCommand(Iterator argIter) {
        return true;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("CommentCommand.commandName"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("CommentCommand.argHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("CommentCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("CommentCommand.longHelp"); //$NON-NLS-1$
    }
}
