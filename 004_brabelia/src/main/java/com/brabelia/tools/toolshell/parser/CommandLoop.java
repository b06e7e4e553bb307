package com.brabelia.tools.toolshell.parser;

import java.io.IOException;
import java.util.List;

/**
 * Reads commands from a CommandIterator and runs them on a CommandProcessor until the input ends
 * or a command returns false.
 * <p>
 * A command ends at a ';' or at the end of the input; at the end of a line it ends only if the
 * processor finds it complete and no quoted part is open; otherwise it goes on over the next
 * lines, each with a continuation prompt. Several commands may share a line, separated by ';'.
 */
public class CommandLoop {

    private final CommandIterator iter;
    private final CommandProcessor processor;
    private final boolean echo;

    /**
     * @param echo true to show each command before it runs (for commands read from a file)
     */
    public CommandLoop(CommandIterator iter, CommandProcessor processor, boolean echo) {
        this.iter = iter;
        this.processor = processor;
        this.echo = echo;
    }

    public void process() throws IOException {
        boolean running = true;
        // The prompt shows only when a line starts, so a command after a ';' reads the rest of the
        // same line without a new prompt.
        boolean atLineStart = true;
        while (running) {
            if (atLineStart) {
                processor.prompt();
            }
            if (!iter.read()) {
                return;
            }
            List words = iter.getCommandWords();
            // A blank line is never continued; a stop at ';' or at the end of input ends the
            // command as it is. readMore's result is not needed, because at the end of input
            // isLineEnd turns false and the loop ends.
            while (iter.isLineEnd() && (iter.isInQuote() || (!words.isEmpty() && !processor.isComplete(words)))) {
                processor.continuationPrompt(iter.isInQuote());
                iter.readMore();
            }
            // Set after any continuation lines have been read.
            atLineStart = iter.isLineEnd();
            // Empty commands, from blank lines or ";;", are skipped.
            if (!words.isEmpty()) {
                if (echo) {
                    processor.echo(words);
                }
                running = processor.process(words);
            }
        }
    }
}
