package com.brabelia.tools.toolshell;

import java.sql.SQLException;
import java.util.List;

/**
 * Base class of the shell's commands: keeps the shell, prints through it, and gives the defaults
 * of a command (complete at the end of its line, listed under the general help heading).
 */
public abstract class CommandImpl implements Command {

    public static final String CATEGORY_GENERAL = "General"; //$NON-NLS-1$

    /**
     * Set through setToolShell; every print helper below goes through it.
     */
    protected ToolShell toolShell;

    /**
     * Returns the text with each "\n" made the system's line separator; help texts and lists are
     * written with "\n".
     */
    public static String format(String text) {
        // For example "a\nb" becomes "a\r\nb" where LINE_FEED is "\r\n".
        return text.replace("\n", ToolShell.LINE_FEED); //$NON-NLS-1$
    }

    public void setToolShell(ToolShell toolShell) {
        this.toolShell = toolShell;
    }

    public boolean isComplete(List commandWords) {
        // A command ends with its line; commands that span lines override this.
        return true;
    }

    public String getHelpCategory() {
        return CATEGORY_GENERAL;
    }

    public boolean getPrintResults() {
        // Reads the shell's setting each time, so a change applies to the next command.
        return toolShell.getPrintResults();
    }

    protected void printlnError(String error) {
        toolShell.printlnError(error);
    }

    protected void printlnVerbose(String line) {
        toolShell.printlnVerbose(line);
    }

    protected void printVerbose(String text) {
        toolShell.printVerbose(text);
    }

    protected void printHelp(String help) {
        toolShell.printHelp(help);
    }

    protected void printlnException(Throwable error) {
        toolShell.printlnException(error);
    }

    protected void printlnSQLException(SQLException e) {
        toolShell.printlnSQLException(e);
    }
}
