package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Command that opens and deploys a VDB.
 */
public final class OpenCommand extends VDBCommandImpl {
    private static OpenCommand shared;

    /**
     * Get the instance of this singleton
     * 
     * @return Instance of this class
     */
    public static OpenCommand get() {
        // The command table and the constructor's initial open both use this one instance.
        if (shared == null) {
            shared = new OpenCommand();
        }
        return shared;
    }

    /**
     * Get the designated command name.
     * 
     * @return the command name
     */
    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("OpenCommand.commandName"); //$NON-NLS-1$
    }

    /**
     * Get the command's long help.
     */
    public String getLongHelp( List arguments ) {
        return DQPToolsPlugin.UTIL.getString("OpenCommand.longHelp"); //$NON-NLS-1$
    }

    /**
     * Get the command's short help string.
     * 
     * @return String containing the command's short help
     */
    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("OpenCommand.shortHelp"); //$NON-NLS-1$
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getArgHelp()
     */
    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("OpenCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * Execute the "open" command - open and deploy a VDB
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        // skip command name
        iterator.next();
        // get VDB
        String vdbName = getArgument(iterator, DQPToolsPlugin.UTIL.getString("OpenCommand.vdbName")); //$NON-NLS-1$
        if (vdbName == null) {
            return true;
        }
        if (!VDBContext.isVDBNameValid(vdbName)) {
            // not valid name
            printlnError(DQPToolsPlugin.UTIL.getString("MMShell.invalid_vdb", vdbName)); //$NON-NLS-1$
            return true;
        }
        VDBContext context = getVDBContext();
        // The current VDB is undeployed and closed only after the name passes validation.
        context.undeployVDB();
        context.close();
        File vdb = new File(vdbName);
        vdbName = vdb.getName();
        // "/x/y/a.vdb" gives workspace /x/y and name a.vdb. A bare "a.vdb" uses the shell's
        // workspace, <mmshell.dir>/tools/workspace.
        if (vdb.getParentFile() != null) {
            context.setWorkspaceDirectory(vdb.getParentFile());
        } else {
            context.setWorkspaceDirectory(new File(toolShell.getShellDirectory(), VDBContext.WORKSPACE_DIR_NAME));
        }
        context.setVDBName(vdbName);
        ((MMShell)toolShell).addKnownVdb(context.getVDBFile());
        context.open();
        ((MMShell)context.getToolShell()).setQueryURL(context.getVDBName());
        context.deployVDB();
        return true;
    }

}
