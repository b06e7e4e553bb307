package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Prints help: without arguments the shell's commands, each with its arguments and short help,
 * grouped under their help headings in the order they were registered; with a command's words
 * that command's long help. The shell also reaches it through the help synonyms ("?", "-h", ...).
 */
public class HelpCommand extends CommandImpl {

    public boolean executeCommand(Iterator argIter) throws Exception {
        // Skip "help" or the synonym that was typed.
        argIter.next();
        List topic = new ArrayList();
        while (argIter.hasNext()) {
            topic.add(argIter.next());
        }
        // Only the help word was typed: list every command.
        if (topic.isEmpty()) {
            printHelp(getCommandList());
        } else {
            // An unknown command throws, and the shell prints its message.
            Command command = toolShell.findCommand(topic);
            printHelp(format(command.getLongHelp(topic)));
        }
        return true;
    }

    private String getCommandList() {
        List categories = new ArrayList();
        // A HashMap keeps no order, so categories records each heading in the order first seen.
        Map commandsByCategory = new HashMap();
        int width = 0;
        for (Iterator iter = toolShell.getAvailableCommands().iterator(); iter.hasNext();) {
            Command command = (Command)iter.next();
            String category = command.getHelpCategory();
            List commands = (List)commandsByCategory.get(category);
            if (commands == null) {
                commands = new ArrayList();
                commandsByCategory.put(category, commands);
                categories.add(category);
            }
            commands.add(command);
            // Widest usage over all commands, so the short helps line up under every heading.
            width = Math.max(width, getUsage(command).length());
        }
        StringBuffer text = new StringBuffer();
        for (Iterator catIter = categories.iterator(); catIter.hasNext();) {
            String category = (String)catIter.next();
            text.append(ToolsPlugin.Util.getString("HelpCommand.category", category)).append('\n'); //$NON-NLS-1$
            for (Iterator iter = ((List)commandsByCategory.get(category)).iterator(); iter.hasNext();) {
                Command command = (Command)iter.next();
                StringBuffer line = new StringBuffer("  ").append(getUsage(command)); //$NON-NLS-1$
                // Pads to two spaces past the widest usage. With width 10, a usage of 6 characters
                // gets 6 spaces: 2 + 6 + 6 = 14 = width + 4.
                while (line.length() < width + 4) {
                    line.append(' ');
                }
                text.append(line).append(command.getShortHelp()).append('\n');
            }
            text.append('\n');
        }
        text.append(ToolsPlugin.Util.getString("HelpCommand.more")); //$NON-NLS-1$
        // Turns each "\n" appended above into the system line separator.
        return format(text.toString());
    }

    /**
     * The command's name followed by its arguments, e.g. "open <vdb>".
     */
    private static String getUsage(Command command) {
        String argHelp = command.getArgHelp();
        // No trailing space when there are no arguments.
        if (argHelp == null || argHelp.length() == 0) {
            return command.getCommandName();
        }
        return command.getCommandName() + ' ' + argHelp;
    }

    public String getCommandName() {
        return ToolsPlugin.Util.getString("HelpCommand.commandName"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return ToolsPlugin.Util.getString("HelpCommand.argHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return ToolsPlugin.Util.getString("HelpCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return ToolsPlugin.Util.getString("HelpCommand.longHelp"); //$NON-NLS-1$
    }
}
