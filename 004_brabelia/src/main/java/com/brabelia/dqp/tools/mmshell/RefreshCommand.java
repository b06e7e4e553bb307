package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * Shell command that saves the open VDB and deploys it again, so that queries see its changes.
 */
public class RefreshCommand extends EmbeddedAdminCommandImpl {

    private static RefreshCommand shared;

    /**
     * Returns one shared instance, created on the first call; every later call gets that same
     * object.
     */
    public static RefreshCommand get() {
        if (shared == null) {
            shared = new RefreshCommand();
        }
        return shared;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("RefreshCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("RefreshCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("RefreshCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("RefreshCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * Returns true on every path; when verifyOpen fails, nothing is saved or deployed.
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // save, undeploy and deploy again
        getVDBContext().activate();
        return true;
    }
}
