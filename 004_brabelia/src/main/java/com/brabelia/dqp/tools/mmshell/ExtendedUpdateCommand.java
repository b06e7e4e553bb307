/*
 * Runs SQL update statements only after VDBCommandImpl.verifyOpen accepts the shell; otherwise it
 * returns true without executing anything.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.tools.toolshell.database.SqlUpdateCommand;

import java.util.Iterator;

public class ExtendedUpdateCommand extends SqlUpdateCommand {
        public boolean executeCommand(Iterator i) {
            if (!VDBCommandImpl.verifyOpen(this.toolShell)) {
                return true;
            }
            return super.executeCommand(i);            
        }

}
