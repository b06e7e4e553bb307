/*
 * Routes shell output by destination: each DEST maps to at most one PrintStream, and every write
 * goes to that stream and is flushed at once, or is silently dropped when no stream is registered
 * for that destination.
 */
package com.brabelia.tools.toolshell.log;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The ShellLogger of a tool shell: keeps one PrintStream per destination.
 */
public class Logger implements ShellLogger {

    /**
     * A second addDestination for the same DEST replaces the earlier stream.
     */
    private final Map destinations = new HashMap();

    public void addDestination(DEST destination, PrintStream stream) {
        destinations.put(destination, stream);
    }

    public PrintStream getDestination(DEST destination) {
        return (PrintStream)destinations.get(destination);
    }

    public void log(DEST destination, String text) {
        PrintStream stream = getDestination(destination);
        if (stream != null) {
            // Flushing after each write makes the text appear at once, even on a buffered stream.
            stream.print(text);
            stream.flush();
        }
    }

    public void logln(DEST destination, String line) {
        PrintStream stream = getDestination(destination);
        if (stream != null) {
            stream.println(line);
            stream.flush();
        }
    }

    public void logln(DEST destination, Throwable error) {
        PrintStream stream = getDestination(destination);
        if (stream != null) {
            // Writes the whole stack trace, not only the message.
            error.printStackTrace(stream);
            stream.flush();
        }
    }
}
