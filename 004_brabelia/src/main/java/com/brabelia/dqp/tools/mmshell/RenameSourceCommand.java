/*
 * Parses a source rename command made of the command name, a keyword, the source name and the new
 * name, then reports the two names in a verbose message; the shown code changes no source. A
 * missing name prints an error, and every path returns true.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

public class RenameSourceCommand extends VDBCommandImpl {
    
    private static final String ERROR_MISSING_SOURCE_NAME = DQPToolsPlugin.UTIL.getString("RenameSourceCommand.error_missing_source_name"); //$NON-NLS-1$
    private static final String ERROR_MISSING_NEW_NAME = DQPToolsPlugin.UTIL.getString("RenameSourceCommand.error_missing_new_name"); //$NON-NLS-1$
    
    public RenameSourceCommand() {
        super();
    }

    public boolean executeCommand( final Iterator argIter ) {
        // Both leading words are taken without a hasNext check, so the iterator must hold at least
        // two words or next throws NoSuchElementException.
        argIter.next(); // command name
        argIter.next(); // source name keyword
        
        // Each missing argument gets its own error message and ends the command before the next
        // word is read.
        if (! argIter.hasNext()) {
            printlnError(ERROR_MISSING_SOURCE_NAME);
            return true;
        }
        final String sourceName = (String)argIter.next();
        
        if (! argIter.hasNext()) {
            printlnError(ERROR_MISSING_NEW_NAME);
            return true;
        }
        final String newName = (String)argIter.next();
        
        // The new name is not validated here; both values are echoed as given.
        printlnVerbose("TODO: rename source sourceName=" + sourceName + " newName=" + newName); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getCommandName()
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("RenameSourceCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getLongHelp(List)
     */
    public String getLongHelp( final List argList ) {
        return DQPToolsPlugin.UTIL.getString("RenameSourceCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getShortHelp()
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("RenameSourceCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("RenameSourceCommand.argHelp"); //$NON-NLS-1$
    }
    
}
