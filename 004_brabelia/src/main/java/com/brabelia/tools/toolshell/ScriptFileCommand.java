package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;
import com.brabelia.tools.toolshell.parser.CommandLoop;

import java.io.FileReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the commands of a script file, read by the same rules as typed commands. Each command is
 * shown before it runs; an exit command in the script ends the script.
 */
public class ScriptFileCommand extends CommandImpl {

    public static final String SCRIPT_COMMAND_STRING = ToolsPlugin.Util.getString("ScriptFileCommand.commandName"); //$NON-NLS-1$

    /**
     * @throws java.io.IOException if the file can't be opened or read
     */
    public boolean executeCommand(Iterator argIter) throws Exception {
        // Skips the command name.
        argIter.next();
        // The words after the command name are the file's path, so a path with a space in it
        // needs no quotes.
        String fileName = CommandIterator.wordsToString(argIter);
        if (fileName.length() == 0) {
            printlnError(ToolsPlugin.Util.getString("ScriptFileCommand.no_file")); //$NON-NLS-1$
            return true;
        }
        // A file that can't be opened throws here; a ToolShellCommandProcessor running this
        // command prints the error and goes on.
        Reader reader = new FileReader(fileName);
        try {
            CommandIterator iter = toolShell.createCommandIterator(reader);
            // No prompts and no elapsed times for the script's commands. An exit in the script
            // ends only this loop, since this method still returns true.
            new CommandLoop(iter, new ToolShellCommandProcessor(toolShell, false, false), true).process();
        } finally {
            // Closed even when reading or running the script throws.
            reader.close();
        }
        return true;
    }

    public String getCommandName() {
        return SCRIPT_COMMAND_STRING;
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("ScriptFileCommand.argHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("ScriptFileCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("ScriptFileCommand.longHelp"); //$NON-NLS-1$
    }
}
