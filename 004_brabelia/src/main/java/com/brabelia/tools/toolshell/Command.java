package com.brabelia.tools.toolshell;

import java.util.Iterator;
import java.util.List;

/**
 * A command of a tool shell. The shell finds a command by its name, the first word or words the
 * user types, and hands it all the words of the command, its name included.
 */
public interface Command {

    /**
     * The name the command is registered under: lower case, words separated by one space.
     */
    String getCommandName();

    void setToolShell(ToolShell toolShell);

    /**
     * Tells whether the words read so far make a whole command when their line ends; if not, the
     * command goes on over the next lines until this is true or a ';' ends it.
     */
    boolean isComplete(List commandWords);

    /**
     * Runs the command.
     * @param argIter the words of the command, its name first
     * @return false if the shell should stop, true to go on
     */
    boolean executeCommand(Iterator argIter) throws Exception;

    /**
     * Arguments shown after the name in the help list; may be null or empty, and then only the
     * name shows.
     */
    String getArgHelp();

    String getShortHelp();

    /**
     * argList holds the words help was asked for, the command's name included but not "help"
     * itself.
     */
    String getLongHelp(List argList);

    /**
     * The heading the command is listed under in the shell's help.
     */
    String getHelpCategory();
}
