package com.brabelia.tools.toolshell;

/**
 * Measures how long a command takes, in milliseconds.
 */
public class Stopwatch {

    private long startTime;
    private long elapsedTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        // Wall-clock time, so a clock change during a command skews the result.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    /**
     * The milliseconds from the last start to the last stop.
     */
    public long getElapsedTime() {
        // Stays 0 until stop is first called.
        return elapsedTime;
    }
}
