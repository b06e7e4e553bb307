/*
 * Runs SQL select statements in the tool shell only after VDBCommandImpl.verifyOpen accepts the
 * shell, and adds a help hint after the inherited exception output.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.tools.toolshell.database.SqlSelectCommand;

import java.sql.SQLException;
import java.util.Iterator;

public class ExtendedSelectCommand extends SqlSelectCommand {
        @Override
        public boolean executeCommand(Iterator i) {
            if (!VDBCommandImpl.verifyOpen(this.toolShell)) {
                return true;
            }
            return super.executeCommand(i);            
        }
        
        @Override
        protected void printlnSQLException(SQLException e) {
            super.printlnSQLException(e);
           // The hint appears only for a non-null message starting with this exact prefix; every
           // other SQL error gets just the inherited output.
           if (e.getMessage() != null && e.getMessage().startsWith("Group does not exist:")) {//$NON-NLS-1$
               this.toolShell.printHelp(DQPToolsPlugin.UTIL.getString("ExtendedSelectCommand.next_steps")); //$NON-NLS-1$
           }                      
        }
}
