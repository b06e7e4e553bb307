/*
 * Prints a source's database tree. It finds the source's JdbcSource and opens a connection with
 * the password from the source's binding. It then walks the nodes below a JdbcDatabaseImpl depth
 * first and prints the whole tree at once as verbose output. The connection is closed whether or
 * not the walk succeeds, and JdbcManager must be created before get() is used.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcDatabaseImpl;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcNodeSelections;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

/**
 * Shell command that prints the tree of catalogs, schemas and tables of a source's database.
 */
public class BrowseCommand extends VDBCommandImpl {

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("BrowseCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * browse &lt;source&gt;: connects to the source as import does and prints the path of each of its
     * catalogs, schemas and tables, indented by depth.
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        if (!verifyOpen()) {
            return true;
        }
        // Skip the command name
        iterator.next();
        String sourceName = getSourceName(iterator);
        if (sourceName == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        // Without a JdbcSource for the source's resource there is nothing to connect to, so the
        // command reports it and stops.
        JdbcSource source = JdbcManager.getJdbcSource(context.findResource(sourceName), toolShell);
        if (source == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("noConnectionInfo", sourceName)); //$NON-NLS-1$
            return true;
        }
        JdbcManager.create(context.getConfigDirectory(), context.getContainer());
        // The password comes from the source's connector binding, not from the JdbcSource, and a
        // null connection is reported as a missing driver.
        Connection conn = JdbcManager.get().createConnection(source, context.getBindingProperty(sourceName, JdbcManager.PWD));
        if (conn == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("BrowseCommand.noDriver", sourceName)); //$NON-NLS-1$
            return true;
        }
        try {
            StringBuffer tree = new StringBuffer(DQPToolsPlugin.UTIL.getString("BrowseCommand.header", sourceName)); //$NON-NLS-1$
            // Output is held in the buffer until the walk ends, so a JdbcException from a deeper
            // node prints nothing but still passes through the finally that closes the connection.
            appendChildren(new JdbcDatabaseImpl(conn, null, new JdbcNodeSelections()), tree);
            printlnVerbose(tree.toString());
        } finally {
            conn.close();
        }
        return true;
    }

    /**
     * Recurses into each child right after appending it, so every node's descendants follow it
     * before its next sibling. Each line is indented two spaces per segment of the node's path: a
     * table whose path has three segments, such as catalog, schema and table, starts with six
     * spaces.
     */
    private static void appendChildren(JdbcNode node, StringBuffer tree) throws JdbcException {
        JdbcNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            tree.append('\n');
            for (int depth = children[i].getPath().segmentCount(); depth > 0; depth--) {
                tree.append("  "); //$NON-NLS-1$
            }
            tree.append(children[i].getPath());
            appendChildren(children[i], tree);
        }
    }
}
