/*
 * Builds ConnectionPoolImpl from properties holding only a JDBC URL and checks the connections it
 * hands out and how it reads the database platform. One test uses in-memory H2, one routes
 * "jdbc:fake:" URLs to FakeDriver so the product name comes from the URL, and one creates the
 * database only after the pool is first asked.
 */
package com.brabelia.metamodels.db.model.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The repository's connection pool over an H2 database, and over a database that says it is Derby.
 */
public class ConnectionPoolImplTest {

    static Properties env(String url) {
        Properties env = new Properties();
        env.setProperty("metadata.jdbc.url", url); //$NON-NLS-1$
        return env;
    }

    @Test
    public void givesConnectionsToTheRepositoryAndTellsItsPlatform() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so
        // table T outlives the returned connection.
        ConnectionPoolImpl pool = new ConnectionPoolImpl(env("jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1")); //$NON-NLS-1$
        Connection connection = pool.getConnection("test"); //$NON-NLS-1$
        assertFalse(connection.getAutoCommit());
        connection.createStatement().execute("CREATE TABLE T (A INT)"); //$NON-NLS-1$
        connection.commit();
        pool.returnConnection(connection);
        // Returning a connection closes it; the next getConnection still sees T.
        assertTrue(connection.isClosed());
        ResultSet rs = pool.getConnection("test").createStatement().executeQuery("SELECT COUNT(*) FROM T"); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(rs.next());
        // H2 matches none of the six platform checks and counts as batch capable.
        assertFalse(pool.isOracle() || pool.isDB2() || pool.isSybase() || pool.isDerby() || pool.isSqlServer() || pool.isMySQL());
        assertTrue(pool.areConnectionsBatchCapable());
    }

    @Test
    public void derbyConnectionsAreNotBatched() throws Exception {
        DriverManager.registerDriver(new FakeDriver());
        // FakeDriver reports "Apache Derby" and answers TRUE to every other metadata call, yet
        // batching is off; the same driver reporting "Oracle" is batch capable, so the product
        // name alone decides.
        ConnectionPoolImpl pool = new ConnectionPoolImpl(env("jdbc:fake:Apache Derby")); //$NON-NLS-1$
        assertTrue(pool.isDerby());
        assertFalse(pool.isOracle());
        assertFalse(pool.areConnectionsBatchCapable());
        assertTrue(new ConnectionPoolImpl(env("jdbc:fake:Oracle")).areConnectionsBatchCapable()); //$NON-NLS-1$
        assertEquals(true, new ConnectionPoolImpl(env("jdbc:fake:Oracle")).isOracle()); //$NON-NLS-1$
    }

    @Test
    public void platformIsLoadedOnceTheDatabaseIsThere() throws Exception {
        // IFEXISTS=TRUE makes H2 refuse to connect until the database exists, so the first
        // platform query may fail, and any RuntimeException from it is ignored.
        ConnectionPoolImpl pool = new ConnectionPoolImpl(env("jdbc:h2:mem:later;IFEXISTS=TRUE")); //$NON-NLS-1$
        try {
            pool.isDB2();
        } catch (RuntimeException e) {
            // no database yet
        }
        // Kept open until after the check, since this URL has no DB_CLOSE_DELAY and the in-memory
        // database would vanish with its last connection.
        Connection created = DriverManager.getConnection("jdbc:h2:mem:later"); //$NON-NLS-1$
        // Answers now, so a failed first lookup is not kept as the result.
        assertFalse(pool.isDB2() || pool.isOracle());
        created.close();
    }

    /** Connections to a database whose product name is the rest of the URL, which supports batches. */
    static class FakeDriver implements Driver {
        /**
         * Returning null for a foreign URL lets DriverManager try its other drivers.
         */
        public Connection connect(String url, Properties info) {
            if (!acceptsURL(url)) {
                return null;
            }
            final String product = url.substring("jdbc:fake:".length()); //$NON-NLS-1$
            // Metadata proxy: getDatabaseProductName gives the URL's product, and every other call
            // gives TRUE, including any batch-support query.
            final DatabaseMetaData metaData = (DatabaseMetaData)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DatabaseMetaData.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getDatabaseProductName") ? (Object)product : Boolean.TRUE; //$NON-NLS-1$
                    }
                });
            // Connection proxy: getMetaData gives the proxy above, boolean methods give false (so
            // getAutoCommit and isClosed are false), and everything else gives null.
            return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return method.getName().equals("getMetaData") ? metaData : method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : null; //$NON-NLS-1$
                }
            });
        }

        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:fake:"); //$NON-NLS-1$
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion() {
            return 1;
        }

        public int getMinorVersion() {
            return 0;
        }

        public boolean jdbcCompliant() {
            return false;
        }

        public Logger getParentLogger() {
            return null;
        }
    }
}
