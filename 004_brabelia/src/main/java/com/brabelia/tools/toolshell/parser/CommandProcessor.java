package com.brabelia.tools.toolshell.parser;

import java.util.List;

/**
 * What a CommandLoop runs its commands on: prompts for lines, tells when a command is complete,
 * and runs the commands.
 */
public interface CommandProcessor {

    /**
     * Prompts for the first line of a command.
     */
    void prompt();

    /**
     * Prompts for a further line of a command.
     * @param inBlock true when the line goes on inside a quoted part of a word
     */
    void continuationPrompt(boolean inBlock);

    /**
     * Tells whether the words make a whole command when their line ends.
     */
    boolean isComplete(List words);

    /**
     * Shows a command before it runs.
     */
    void echo(List words);

    /**
     * Runs a command.
     * @return false to stop the loop
     */
    boolean process(List words);
}
