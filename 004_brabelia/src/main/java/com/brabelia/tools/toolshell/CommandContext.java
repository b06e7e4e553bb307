package com.brabelia.tools.toolshell;

/**
 * State that a shell's commands share, such as a database connection. A shell creates its
 * contexts by class name (see ToolShell.getContext), so a context needs a public constructor
 * without arguments.
 */
public interface CommandContext {

    /**
     * Declared to throw, so a context may fail while setting itself up with its shell.
     */
    void setToolShell(ToolShell toolShell) throws Exception;

    /**
     * Releases what the context holds; called when the shell closes.
     */
    void close() throws Exception;
}
