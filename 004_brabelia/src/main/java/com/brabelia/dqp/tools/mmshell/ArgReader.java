package com.brabelia.dqp.tools.mmshell;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads MMShell's command line: <code>-script file</code>, <code>-command word...</code> (the rest of the
 * line), <code>-vdb name</code>, <code>-log level</code> (0-3, where 3 is debug) and <code>-help</code>.
 * Any other argument is refused with an IllegalArgumentException.
 */
public class ArgReader {

    /** The shell reads commands typed at its prompt. */
    public static final int MODE_INTERACTIVE = 0;
    /** The shell runs a script file or a single command and ends. */
    public static final int MODE_BATCH = 1;

    private boolean help;
    private String scriptFile;
    private String[] command;
    private String vdb;
    /**
     * 0 when -log is not given.
     */
    private int logLevel;

    public ArgReader(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-help") || arg.equals("-h") || arg.equals("-?") || arg.equals("/?")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                help = true;
            } else if (arg.equalsIgnoreCase("-command")) { //$NON-NLS-1$
                // -command takes every remaining argument, so it must come last. "-command add s1
                // -vdb x" gives a command of four words.
                List words = new ArrayList();
                while (++i < args.length) {
                    words.add(args[i]);
                }
                if (words.isEmpty()) {
                    throw new IllegalArgumentException(arg);
                }
                command = (String[])words.toArray(new String[words.size()]);
            } else if (i + 1 >= args.length) {
                throw new IllegalArgumentException(arg);
            } else if (arg.equalsIgnoreCase("-script")) { //$NON-NLS-1$
                scriptFile = args[++i];
            } else if (arg.equalsIgnoreCase("-vdb")) { //$NON-NLS-1$
                vdb = args[++i];
            } else if (arg.equalsIgnoreCase("-log")) { //$NON-NLS-1$
                // A non-number throws NumberFormatException, which is itself an
                // IllegalArgumentException.
                logLevel = Integer.parseInt(args[++i]);
                if (logLevel < 0 || logLevel > 3) {
                    throw new IllegalArgumentException(arg);
                }
            } else {
                throw new IllegalArgumentException(arg);
            }
        }
    }

    public boolean requestedHelp() {
        return help;
    }

    public String getScriptFile() {
        return scriptFile;
    }

    public String[] getCommand() {
        return command;
    }

    public String getVdb() {
        return vdb;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * @return {@link #MODE_BATCH} when a script file or a command is given, else {@link #MODE_INTERACTIVE}
     */
    public int getMode() {
        // Either a script or a command is enough to make the run batch.
        return (scriptFile != null || command != null) ? MODE_BATCH : MODE_INTERACTIVE;
    }
}
