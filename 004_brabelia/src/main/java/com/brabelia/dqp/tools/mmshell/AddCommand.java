/*
 * Adds a source to the open VDB. It reads the source name, the type and the name=value properties
 * in that order, then looks up the type and creates the model resource. It then builds a
 * JdbcSource from the type's driver and tags it with the type's name. Each failure prints an error
 * and ends the command early, and the VDB is activated again only when the resource saves.
 * JdbcManager must be created with the context's config directory and container before get() is
 * used.
 */
package com.brabelia.dqp.tools.mmshell;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.SourceType;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Shell command that adds a JDBC source to the open VDB: a physical model, its connector binding and its JdbcSource.
 */
public class AddCommand extends VDBCommandImpl {

    /**
     * Created on the first call to get() and reused by every later call.
     */
    private static AddCommand shared;

    public static AddCommand get() {
        if (shared == null) {
            shared = new AddCommand();
        }
        return shared;
    }

    public String getCommandName() {
        return DQPToolsPlugin.UTIL.getString("AddCommand.commandName"); //$NON-NLS-1$
    }

    public String getLongHelp(List argList) {
        return DQPToolsPlugin.UTIL.getString("AddCommand.longHelp"); //$NON-NLS-1$
    }

    public String getShortHelp() {
        return DQPToolsPlugin.UTIL.getString("AddCommand.shortHelp"); //$NON-NLS-1$
    }

    public String getArgHelp() {
        return DQPToolsPlugin.UTIL.getString("AddCommand.argHelp"); //$NON-NLS-1$
    }

    /**
     * add &lt;source&gt; &lt;type&gt; [name=value ...]: the model, with the JdbcSource of the type's
     * driver, and the binding with the properties; then the VDB is deployed again.
     */
    public boolean executeCommand(Iterator iterator) throws Exception {
        // Every early exit below still returns true, and a null from any argument reader ends the
        // command.
        if (!verifyOpen()) {
            return true;
        }
        // Skip the command name
        iterator.next();
        String sourceName = getSourceName(iterator);
        if (sourceName == null) {
            return true;
        }
        String type = getArgument(iterator, DQPToolsPlugin.UTIL.getString("AddCommand.type")); //$NON-NLS-1$
        if (type == null) {
            return true;
        }
        Properties properties = getProperties(iterator);
        if (properties == null) {
            return true;
        }
        VDBContext context = getVDBContext();
        // The type is looked up before any resource is made, so an unknown type ends the command
        // before createResource is called.
        SourceType sourceType = context.getTypeManager().findByName(type);
        if (sourceType == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("AddCommand.unknownType", type)); //$NON-NLS-1$
            return true;
        }
        EmfResource resource;
        try {
            resource = context.createResource(sourceName, "http://www.brabelia.com/metamodels/Relational", type, properties); //$NON-NLS-1$
        } catch (BrabeLiaComponentException e) {
            printlnError(e.getMessage());
            return true;
        }
        // A null resource is reported with the same unknown-type message as a failed type lookup.
        if (resource == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("AddCommand.unknownType", type)); //$NON-NLS-1$
            return true;
        }
        JdbcManager.create(context.getConfigDirectory(), context.getContainer());
        JdbcSource source = JdbcManager.get().createSource(sourceType.getDriver(), properties);
        if (source == null) {
            printlnError(DQPToolsPlugin.UTIL.getString("AddCommand.noDriver", sourceType.getDriver())); //$NON-NLS-1$
            return true;
        }
        // The property records the type's name under SOURCE_TYPE_PROPERTY and is tied to the
        // source through setSource, while only the source itself is added to the resource's
        // contents.
        JdbcSourceProperty property = JdbcFactory.eINSTANCE.createJdbcSourceProperty();
        property.setSource(source);
        property.setName(VDBContext.SOURCE_TYPE_PROPERTY);
        property.setValue(sourceType.getName());
        resource.getContents().add(source);
        // If the save fails, activate is skipped.
        if (context.saveResource(resource)) {
            context.activate();
        }
        return true;
    }
}
