package com.brabelia.dqp.tools.mmshell;

/**
 * Runs work in the background on a daemon thread, so that it never keeps the shell from ending.
 */
public class AsynchExecutor {

    public static void execute(Runnable work) {
        Thread thread = new Thread(work, "MMShell-AsynchExecutor"); //$NON-NLS-1$
        // A daemon thread does not keep the JVM alive, so work still running when the shell ends
        // is cut off.
        thread.setDaemon(true);
        thread.start();
    }
}
