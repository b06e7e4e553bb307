/*
 * Renames the open VDB from the command arguments and keeps the shell's record of known VDBs in
 * step with the new file. The new name must be a single word with no directory part, and it must
 * pass the VDBContext cleanup and validity check. Every path, including the error paths, returns
 * true.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class RenameCommand extends EmbeddedAdminCommandImpl {

	private static final String ERROR_MISSING_NEW_VDB_NAME = DQPToolsPlugin.UTIL.getString("RenameCommand.error_missing_new_vdb_name"); //$NON-NLS-1$

	public RenameCommand() {
		super();
	}

	/** 
	 * @see com.brabelia.tools.toolshell.CommandImpl#executeCommand(java.util.Iterator)
	 */
	public boolean executeCommand(final Iterator argIter) throws Exception {
		// The open check comes before the command name is consumed, so a closed VDB ends the
		// command with its own message.
		if (! verifyOpen())
			return true;

		argIter.next();
		
		if (! argIter.hasNext()) {
			printlnError(ERROR_MISSING_NEW_VDB_NAME);
			return true;
		}
		
		String newVDBName = (String) argIter.next();

		boolean isValidName = true;
		// Several words are joined and always rejected: the words new, sales and vdb give
		// newVDBName "new sales vdb" and isValidName false, so the error shows the whole joined
		// text.
		if (argIter.hasNext()) {
			isValidName = false;
			while (argIter.hasNext()) {
				
				newVDBName += " " + argIter.next(); //$NON-NLS-1$
			}
		}else{
			File tmpFile = new File(newVDBName);
			// A name such as dir/sales has a parent, so it is refused before any cleanup or
			// validity check.
			if (tmpFile.getParentFile() != null) {
				printlnError(DQPToolsPlugin.UTIL.getString("RenameCommand.pathError"));//$NON-NLS-1$
				return true;
			}
			
			newVDBName = VDBContext.cleanupVDBName(newVDBName);
			isValidName = VDBContext.isVDBNameValid(newVDBName);
		}

		if (! isValidName) {
			printlnError(DQPToolsPlugin.UTIL.getString("MMShell.invalid_vdb", newVDBName)); //$NON-NLS-1$
			return true;
		}

		VDBContext context = getVDBContext();
		// The old file is read before the rename so it can be dropped from the known list; the
		// file read after the rename is added in its place.
		File oldVDB = getVDBContext().getVDBFile();
		if (context.rename(newVDBName)) {
		    ((MMShell)context.getToolShell()).removeKnownVdb(oldVDB);
		    ((MMShell)context.getToolShell()).setQueryURL(context.getVDBName());
		    ((MMShell)context.getToolShell()).addKnownVdb(getVDBContext().getVDBFile());
			printlnVerbose(DQPToolsPlugin.UTIL.getString("RenameCommand.renamed_vdb", newVDBName)); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * @see com.brabelia.tools.toolshell.CommandImpl#getCommandName()
	 */
	public String getCommandName() {
		return DQPToolsPlugin.UTIL.getString("RenameCommand.commandName"); //$NON-NLS-1$
	}

	/**
	 * @see com.brabelia.tools.toolshell.CommandImpl#getLongHelp(List)
	 */
	public String getLongHelp(final List argList) {
		return DQPToolsPlugin.UTIL.getString("RenameCommand.longHelp"); //$NON-NLS-1$
	}

	/**
	 * @see com.brabelia.tools.toolshell.CommandImpl#getShortHelp()
	 */
	public String getShortHelp() {
		return DQPToolsPlugin.UTIL.getString("RenameCommand.shortHelp"); //$NON-NLS-1$
	}

	/**
	 * @see com.brabelia.tools.toolshell.CommandImpl#getArgHelp()
	 */
	public String getArgHelp() {
		return DQPToolsPlugin.UTIL.getString("RenameCommand.argHelp"); //$NON-NLS-1$
	}
}
