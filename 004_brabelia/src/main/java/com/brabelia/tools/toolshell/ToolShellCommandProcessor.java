package com.brabelia.tools.toolshell;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;
import com.brabelia.tools.toolshell.parser.CommandProcessor;

import java.util.List;

/**
 * Runs the commands a CommandLoop reads on a tool shell: logs each, finds it, runs it and reports
 * its errors through the shell, so a failing command never ends the loop; only a command that
 * returns false does.
 */
public class ToolShellCommandProcessor implements CommandProcessor {

    private final ToolShell shell;
    private final boolean prompt;
    private final boolean printElapsed;

    /**
     * @param shell the shell the commands run on
     * @param prompt true to print the shell's prompts (which it shows only when interactive)
     * @param printElapsed true to print how long each command took
     */
    public ToolShellCommandProcessor(ToolShell shell, boolean prompt, boolean printElapsed) {
        this.shell = shell;
        this.prompt = prompt;
        this.printElapsed = printElapsed;
    }

    public void prompt() {
        if (prompt) {
            shell.printPrompt();
        }
    }

    public void continuationPrompt(boolean inBlock) {
        if (prompt) {
            shell.printContinuationPrompt(inBlock);
        }
    }

    /**
     * Words that name no command count as complete, so the error shows as soon as the line ends.
     */
    public boolean isComplete(List words) {
        try {
            return shell.isCommandComplete(words);
        } catch (Exception e) {
            // Counting unknown words as complete ends the command, and process then reports the
            // lookup error.
            return true;
        }
    }

    public void echo(List words) {
        // Shows the command as if typed at the prompt.
        shell.printlnVerbose(shell.getPrompt() + ToolShell.PROMPT_STRING + CommandIterator.wordsToString(words.iterator()));
    }

    public boolean process(List words) {
        // Logged before the lookup, so commands that don't exist or fail are logged too.
        shell.logCommand(words);
        boolean running = true;
        Stopwatch stopwatch = new Stopwatch();
        try {
            Command command = shell.findCommand(words);
            // Started after the lookup, so only the command's own run is timed.
            stopwatch.start();
            running = command.executeCommand(words.iterator());
            stopwatch.stop();
            // No time is printed after a command that stops the loop.
            if (running && printElapsed) {
                shell.printlnVerbose(ToolsPlugin.Util.getString("ToolShell.elapsed_time", stopwatch.getElapsedTime())); //$NON-NLS-1$
            }
        } catch (Throwable t) {
            shell.printlnException(t);
        }
        return running;
    }
}
