package com.brabelia.tools.toolshell.log;

import java.io.PrintStream;

/**
 * Where a tool shell's output goes: each destination (its log, its record of commands, standard
 * output and standard error) is a PrintStream given by the shell. Text for a destination that has
 * no stream is dropped.
 */
public interface ShellLogger {

    /**
     * The destinations of a shell's output.
     */
    enum DEST {
        LOG, COMMAND, STDOUT, STDERR
    }

    /**
     * Sets the stream that a destination's text is printed on; without one, that destination's
     * text is dropped.
     */
    void addDestination(DEST destination, PrintStream stream);

    /**
     * @return the stream of the destination, or null if it has none
     */
    PrintStream getDestination(DEST destination);

    /**
     * Prints the text, without a line end.
     */
    void log(DEST destination, String text);

    /**
     * Unlike log, adds a line end after the line.
     */
    void logln(DEST destination, String line);

    /**
     * Prints the throwable with its stack trace.
     */
    void logln(DEST destination, Throwable error);
}
