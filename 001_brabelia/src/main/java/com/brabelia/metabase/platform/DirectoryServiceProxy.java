package com.brabelia.metabase.platform;

import com.brabelia.common.config.CurrentConfiguration;
import com.brabelia.common.config.JDBCConnectionPoolHelper;
import com.brabelia.core.util.SqlResourceBundle;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.internal.interceptor.JdbcConnectionContext;
import com.brabelia.metabase.repository.internal.message.RequestMessage;
import com.brabelia.metabase.repository.internal.message.ResponseMessage;
import com.brabelia.metabase.repository.jdbc.commands.AbstractJdbcCommand;
import com.brabelia.platform.security.api.BrabeLiaSessionID;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Runs the requests of the repository's directory service: it makes the repository command that
 * a request names and runs it over a connection to the repository database (the
 * "DirectoryService" resource properties of the CurrentConfiguration, JDBCConnectionPoolHelper's
 * metadata.jdbc.* settings), answering with a ResponseMessage.
 */
public class DirectoryServiceProxy {

    public static final String SERVICE_NAME = "DirectoryService"; //$NON-NLS-1$

    /**
     * Loaded when the class initializes. A missing SQL bundle makes the class fail to load.
     */
    private static final SqlResourceBundle SQL = new SqlResourceBundle(ResourceBundle.getBundle("com.brabelia.metabase.repository.jdbc.sql")); //$NON-NLS-1$

    public Object submitRequest(BrabeLiaSessionID sessionID, String userName, RequestMessage request) throws Exception {
        // Read on every request from CurrentConfiguration's cache, which is reloaded only after
        // reset.
        Properties props = CurrentConfiguration.getResourceProperties(SERVICE_NAME);
        Connection connection = JDBCConnectionPoolHelper.getConnection(props, userName);
        try {
            RepositoryParameters params = request.getParameters();
            // The caller's user name replaces whatever the request's parameters held.
            params.setUserName(userName);
            // The command class must declare a (SqlResourceBundle, RepositoryParameters,
            // JdbcConnectionContext) constructor. It may be non-public because of setAccessible.
            Constructor constructor = Class.forName(request.getCommandClassName())
                .getDeclaredConstructor(new Class[] {SqlResourceBundle.class, RepositoryParameters.class, JdbcConnectionContext.class});
            constructor.setAccessible(true);
            AbstractJdbcCommand command = (AbstractJdbcCommand)constructor.newInstance(new Object[] {SQL, params, new JdbcConnectionContext(connection)});
            // Auto-commit is off, so committing is up to the command. The connection is closed in
            // every case.
            return new ResponseMessage(command.execute());
        } finally {
            connection.close();
        }
    }
}
