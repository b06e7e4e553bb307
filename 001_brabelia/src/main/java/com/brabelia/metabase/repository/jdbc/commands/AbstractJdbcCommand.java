package com.brabelia.metabase.repository.jdbc.commands;

import com.brabelia.core.util.SqlResourceBundle;
import com.brabelia.metabase.repository.MetabaseCoreException;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.RepositoryPlugin;
import com.brabelia.metabase.repository.internal.interceptor.JdbcConnectionContext;
import com.brabelia.metabase.repository.results.RepositoryResult;

import java.sql.Connection;

import org.eclipse.core.runtime.Status;

/**
 * A command of the repository's directory service, run over the connection of its context with
 * the SQL of its bundle. It answers with a RepositoryResult.
 */
public abstract class AbstractJdbcCommand {

    private final SqlResourceBundle bundle;
    private final JdbcConnectionContext connectionContext;
    protected final RepositoryParameters params;
    /**
     * One result per command object; each updateStatus replaces its status, and execute returns
     * this same object.
     */
    protected final RepositoryResult result = new RepositoryResult();

    protected AbstractJdbcCommand(SqlResourceBundle bundle, RepositoryParameters parameters, JdbcConnectionContext connectionContext) {
        this.bundle = bundle;
        this.params = parameters;
        this.connectionContext = connectionContext;
    }

    /**
     * @return true if the parameters let the command run; otherwise the result's status says why
     */
    public abstract boolean canExecute();

    /**
     * Failures can be reported in the result's status instead of being thrown, as
     * GetItemPathByIdCommand does.
     */
    public abstract RepositoryResult execute() throws MetabaseCoreException;

    public abstract String getCommandName();

    /**
     * Sets the result's status.
     * @param severity an IStatus severity (4 error)
     * @param code the command's own code of what happened
     */
    protected void updateStatus(int severity, int code, String message, Throwable t) {
        // A null message becomes an empty one; the plugin ID is always this repository plugin's.
        result.setStatus(new Status(severity, RepositoryPlugin.PLUGIN_ID, code, message == null ? "" : message, t)); //$NON-NLS-1$
    }

    protected Connection getConnection() {
        return connectionContext.getConnection();
    }

    protected SqlResourceBundle getBundle() {
        return bundle;
    }
}
