/*
 * STAND-IN. Part of the stand-in for the product's embedded query engine (see EmbeddedEngine): a
 * deployed VDB, served as an in-memory H2 database.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.admin.api.objects.VDB;
import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.ConnectorBinding;
import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ColumnSetKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.sdt.types.BuiltInTypesManager;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.vdb.edit.loader.VDBReader;
import com.brabelia.vdb.internal.edit.VdbEditingContextImpl;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.XAConnection;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.util.JdbcUtils;

/**
 * One deployed version of a VDB: its archive's models (file name to XMI bytes) and definition,
 * and the in-memory H2 database that serves it while it is active. That database has a schema
 * per model, whose tables are H2 linked tables on the tables of the model's source (reached
 * through the model's connector binding), and the schema <code>System</code> with the tables
 * Models, Groups (the tables, as <code>&lt;model&gt;.&lt;table&gt;</code>), Elements (their columns)
 * and KeyElements (the columns of their primary and foreign keys), filled from the models.
 */
final class DeployedVdb implements VDB {

    private final String name;
    private final String version;
    private final BasicVDBDefn definition;
    /** model name to XMI bytes */
    private final Map models = new TreeMap();
    private final String url;
    private Connection keeper;

    DeployedVdb( String name,
                 String version,
                 byte[] archive ) throws IOException, SQLException {
        this.name = name;
        this.version = version;
        BasicVDBDefn defn = new BasicVDBDefn();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String file = entry.getName();
            if (file.equals(VDBReader.DEFINITION_FILE)) {
                defn = VDBReader.read(new ByteArrayInputStream(zip.readAllBytes()));
            } else if (file.endsWith(".xmi") && !file.equals(VdbEditingContextImpl.MANIFEST_MODEL_NAME)) { //$NON-NLS-1$
                models.put(file.substring(0, file.length() - 4), zip.readAllBytes());
            }
        }
        this.definition = defn;
        this.url = "jdbc:h2:mem:vdb_" + name + '_' + version + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"; //$NON-NLS-1$ //$NON-NLS-2$
        this.keeper = DriverManager.getConnection(url);
        try {
            build();
        } catch (SQLException e) {
            stop();
            throw e;
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    private void build() throws IOException, SQLException {
        Statement stmt = keeper.createStatement();
        stmt.execute("CREATE SCHEMA \"System\"; " //$NON-NLS-1$
                     + "CREATE TABLE \"System\".\"Models\"(\"Name\" VARCHAR PRIMARY KEY); " //$NON-NLS-1$
                     + "CREATE TABLE \"System\".\"Groups\"(\"ModelName\" VARCHAR, \"FullName\" VARCHAR PRIMARY KEY, \"Name\" VARCHAR); " //$NON-NLS-1$
                     + "CREATE TABLE \"System\".\"Elements\"(\"Name\" VARCHAR, \"ModelName\" VARCHAR, \"GroupFullName\" VARCHAR, " //$NON-NLS-1$
                     + "\"Position\" INT, \"DataType\" VARCHAR); " //$NON-NLS-1$
                     + "CREATE TABLE \"System\".\"KeyElements\"(\"Name\" VARCHAR, \"GroupFullName\" VARCHAR, \"KeyType\" VARCHAR)"); //$NON-NLS-1$
        // the System model, with its own tables and columns
        insert("Models", new Object[] {"System"}); //$NON-NLS-1$ //$NON-NLS-2$
        java.sql.ResultSet cols = keeper.getMetaData().getColumns(null, "System", null, null); //$NON-NLS-1$
        while (cols.next()) {
            String group = "System." + cols.getString("TABLE_NAME"); //$NON-NLS-1$ //$NON-NLS-2$
            if (cols.getInt("ORDINAL_POSITION") == 1) { //$NON-NLS-1$
                insert("Groups", new Object[] {"System", group, cols.getString("TABLE_NAME")}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            insert("Elements", new Object[] {cols.getString("COLUMN_NAME"), "System", group, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new Integer(cols.getInt("ORDINAL_POSITION")), cols.getString("TYPE_NAME")}); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (Iterator iter = models.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            addModel((String)entry.getKey(), (byte[])entry.getValue());
        }
    }

    /**
     * Adds the model's schema, with a linked table for each of the model's tables, and its rows
     * of the System tables.
     */
    private void addModel( String model,
                           byte[] xmi ) throws IOException, SQLException {
        insert("Models", new Object[] {model}); //$NON-NLS-1$
        keeper.createStatement().execute("CREATE SCHEMA \"" + model + '"'); //$NON-NLS-1$
        ContainerImpl ctnr = (ContainerImpl)ModelerCore.createContainer(name);
        new BuiltInTypesManager().initialize(ctnr);
        Resource resource = ctnr.createResource(URI.createURI(model + ".xmi")); //$NON-NLS-1$
        resource.load(new ByteArrayInputStream(xmi), ctnr.getLoadOptions());
        String[] source = getSource(model);
        String paths = null;
        for (Iterator iter = resource.getAllContents(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof JdbcSourceProperty && DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.path").equals(((JdbcSourceProperty)obj).getName())) { //$NON-NLS-1$
                paths = ((JdbcSourceProperty)obj).getValue();
            }
            if (!(obj instanceof Table)) {
                continue;
            }
            Table table = (Table)obj;
            String group = model + '.' + table.getName();
            insert("Groups", new Object[] {model, group, table.getName()}); //$NON-NLS-1$
            List columns = table.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                Column column = (Column)columns.get(i);
                insert("Elements", new Object[] {column.getName(), model, group, new Integer(i + 1), typeName(column)}); //$NON-NLS-1$
            }
            if (table instanceof BaseTable) {
                BaseTable base = (BaseTable)table;
                insertKey(base.getPrimaryKey(), group, "Primary"); //$NON-NLS-1$
                for (Iterator keys = base.getForeignKeys().iterator(); keys.hasNext();) {
                    insertKey((ColumnSetKey)keys.next(), group, "Foreign"); //$NON-NLS-1$
                }
            }
            if (source != null) {
                linkTable(model, table, source, paths);
            }
        }
        ctnr.getResources().clear();
    }

    /**
     * Creates the linked table of the model's table on its table in the source.
     * @param paths the import paths of the model's source, or null
     */
    private void linkTable( String model,
                            Table table,
                            String[] source,
                            String paths ) throws SQLException {
        String original = (table.getNameInSource() != null ? table.getNameInSource() : table.getName()).replace("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
        String schema = null;
        int dot = original.lastIndexOf('.');
        if (dot > 0) {
            schema = original.substring(0, dot);
            schema = schema.substring(schema.lastIndexOf('.') + 1);
            original = original.substring(dot + 1);
        } else if (table.eContainer() instanceof com.brabelia.metamodels.relational.Schema) {
            RelationalEntity container = (RelationalEntity)table.eContainer();
            schema = (container.getNameInSource() != null ? container.getNameInSource() : container.getName());
        }
        // H2 takes no parameters in CREATE LINKED TABLE, so the values are given as quoted literals
        StringBuffer sql = new StringBuffer("CREATE LINKED TABLE \"").append(model).append("\".\"").append(table.getName()).append("\"("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (int i = 0; i < 4; i++) {
            sql.append(literal(source[i])).append(", "); //$NON-NLS-1$
        }
        String tail = literal(original) + ") EMIT UPDATES"; //$NON-NLS-1$
        try {
            try {
                keeper.createStatement().execute(sql + (schema == null ? tail : literal(schema) + ", " + tail)); //$NON-NLS-1$
            } catch (SQLException e) {
                if (schema != null || e.getErrorCode() != ErrorCode.SCHEMA_NAME_MUST_MATCH) {
                    throw e;
                }
                // the name is in several schemas of the source: the import took the table from the
                // schema of its import path, or without one from the schema that the source's connection is in
                keeper.createStatement().execute(sql + literal(importedSchema(source, original, paths)) + ", " + tail); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            // H2's message repeats the statement: the password is not shown
            String message = (source[3] == null || source[3].length() == 0 ? e.getMessage() : e.getMessage().replace(literal(source[3]), "'*****'")); //$NON-NLS-1$
            throw new SQLException(message, e.getSQLState(), e.getErrorCode());
        }
    }

    /**
     * @return the schema of the source (driver, URL, user, password) that holds the table and that
     * an import path names (the path ends at the schema, or at the table in it), else the current
     * schema of a connection to the source
     */
    private static String importedSchema( String[] source,
                                          String table,
                                          String paths ) throws SQLException {
        Connection connection = JdbcUtils.getConnection(source[0], source[1], source[2], source[3]);
        try {
            List schemas = new ArrayList();
            ResultSet tables = connection.getMetaData().getTables(null, null, table, null);
            while (tables.next()) {
                if (table.equals(tables.getString("TABLE_NAME"))) { //$NON-NLS-1$
                    schemas.add(tables.getString("TABLE_SCHEM")); //$NON-NLS-1$
                }
            }
            // paths are separated as the importer reads them
            for (StringTokenizer iter = new StringTokenizer(paths == null ? "" : paths, ",;:"); iter.hasMoreTokens();) { //$NON-NLS-1$ //$NON-NLS-2$
                String[] names = iter.nextToken().split("/"); //$NON-NLS-1$
                int last = names.length - 1;
                String name = (last > 0 && names[last].equalsIgnoreCase(table) ? names[last - 1] : last >= 0 ? names[last] : ""); //$NON-NLS-1$
                for (Iterator schema = schemas.iterator(); schema.hasNext();) {
                    String holder = (String)schema.next();
                    if (holder != null && holder.equalsIgnoreCase(name)) {
                        return holder;
                    }
                }
            }
            return connection.getSchema();
        } finally {
            connection.close();
        }
    }

    private static String literal( String value ) {
        return (value == null ? "''" : '\'' + value.replace("'", "''") + '\''); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * @return the driver class, URL, user and password (decrypted) of the model's binding, or
     * null if the model has no binding
     */
    private String[] getSource( String model ) {
        ConnectorBinding binding = definition.getConnectorBindingByName(model);
        List routings = (List)definition.getModelToBindingMappings().get(model);
        if (binding == null && routings != null && !routings.isEmpty()) {
            binding = definition.getConnectorBindingByRouting((String)routings.get(0));
        }
        if (binding == null) {
            return null;
        }
        String[] names = new String[] {"Driver", "URL", "user", "password"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        String[] values = new String[names.length];
        ComponentType type = definition.getConnectorType(binding.getComponentTypeID().getFullName());
        for (Iterator iter = (type == null ? java.util.Collections.EMPTY_LIST : type.getComponentTypeDefinitions()).iterator(); iter.hasNext();) {
            ComponentTypeDefn defn = (ComponentTypeDefn)iter.next();
            for (int i = 0; i < names.length; i++) {
                String value = binding.getProperty(defn.getName());
                if (defn.getName().equalsIgnoreCase(names[i]) && value != null) {
                    try {
                        values[i] = defn.getPropertyDefinition().isMasked() ? new String(CryptoUtil.stringDecrypt(value.toCharArray())) : value;
                    } catch (CryptoException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            }
        }
        return values;
    }

    private void insertKey( ColumnSetKey key,
                            String group,
                            String keyType ) throws SQLException {
        
        if (key != null) {
            for (Iterator iter = key.getColumns().iterator(); iter.hasNext();) {
                insert("KeyElements", new Object[] {((Column)iter.next()).getName(), group, keyType}); //$NON-NLS-1$
            }
        }
    }

    /**
     * @return the name of the column's datatype, or its type in the source if it has none
     */
    private static String typeName( Column column ) {
        EObject type = column.getType();
        EStructuralFeature feature = (type == null ? null : type.eClass().getEStructuralFeature("name")); //$NON-NLS-1$
        if (feature != null && type.eGet(feature) != null) {
            return (String)type.eGet(feature);
        }
        return column.getNativeType();
    }

    private void insert( String table,
                         Object[] values ) throws SQLException {
        StringBuffer sql = new StringBuffer("INSERT INTO \"System\".\"").append(table).append("\" VALUES (?"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 1; i < values.length; i++) {
            sql.append(", ?"); //$NON-NLS-1$
        }
        PreparedStatement stmt = keeper.prepareStatement(sql.append(')').toString());
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 1, values[i]);
        }
        stmt.execute();
        stmt.close();
    }

    public String getName() {
        return name;
    }

    public String getVDBVersion() {
        return version;
    }

    synchronized boolean isActive() {
        return keeper != null;
    }

    /**
     * @return an XA connection to the VDB's database, whose XAResource the engine's XA server uses
     */
    XAConnection connect() throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(url);
        return dataSource.getXAConnection();
    }

    /**
     * Drops the VDB's database; its connections are closed.
     */
    synchronized void stop() {
        if (keeper != null) {
            try {
                keeper.createStatement().execute("SHUTDOWN"); //$NON-NLS-1$
            } catch (SQLException e) {
                // the database is gone either way
            }
            keeper = null;
        }
    }
}
