package com.brabelia.dqp.tools.mmshell;

import com.brabelia.tools.toolshell.database.SqlDeleteCommand;

import java.util.Iterator;

/**
 * ExtendedDeleteCommand extends SqlDeleteCommand to make sure that a connection has been established before commands are executed.
 */
public class ExtendedDeleteCommand extends SqlDeleteCommand {
    
    public ExtendedDeleteCommand() {
        super();  
    }
    
    /**
     * Returns true without running the delete when no connection is open; the true value does not
     * mean the delete ran.
     */
    public boolean executeCommand( final Iterator arguments ) {
        // Make sure a connection is open ...
        
        if ( !VDBCommandImpl.verifyOpen(toolShell) ) {
            return true;
        }
        return super.executeCommand(arguments);
    }
}
