package com.brabelia.dqp.tools.mmshell;

import com.brabelia.tools.toolshell.database.SqlInsertCommand;

import java.util.Iterator;

/**
 * ExtendedInsertCommand extends SqlInsertCommand to make sure that a connection has been established before commands are executed.
 */
public class ExtendedInsertCommand extends SqlInsertCommand {
    
    public ExtendedInsertCommand() {
        super();
    
    }
    
    /**
     * Returns true without running the insert when no connection is open; the true value does not
     * mean the insert ran.
     */
    public boolean executeCommand( final Iterator arguments ) {
        // Make sure a connection is open ...
        if ( !VDBCommandImpl.verifyOpen(toolShell) ) {
            return true;
        }
        return super.executeCommand(arguments);
    }
}
