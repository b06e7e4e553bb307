package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.tools.toolshell.CommandImpl;
import com.brabelia.tools.toolshell.ToolShell;

import java.util.Iterator;
import java.util.Properties;

/**
 * Base class for VDB commands. They share the "VDB" help category and read the VDBContext from the
 * shell.
 */
public abstract class VDBCommandImpl extends CommandImpl {

    public static final String CATEGORY_VDB = "VDB"; //$NON-NLS-1$

    /**
     * Constructor for VDBCommandImpl.
     */
    protected VDBCommandImpl() {
        super();
    }

    /**
     * The context is registered under VDBContext's class name. The cast relies on that
     * registration.
     */
    private static VDBContext getVdbContext( final ToolShell shell ) {
        return (VDBContext)shell.getContext(VDBContext.class.getName());
    }

    /** Verify that the {@link VDBContext} is open.  If not, print a message to
     * the shell and return false.
     * @return true if the context is open; false otherwise.
     */
    protected static boolean verifyOpen( ToolShell shell ) {
        final VDBContext context = getVdbContext(shell);
        if (context.isOpen())
            return true;

        shell.printlnError(DQPToolsPlugin.UTIL.getString("MMShell.VDBNotOpen")); //$NON-NLS-1$
        shell.printlnError(""); //$NON-NLS-1$
    	shell.printlnError(((MMShell)shell).getKnownVdbsText());

        return false;
    }

    /**
     * Returns null after printing an error when no argument is left. Callers must check for null.
     */
    protected String getArgument( final Iterator iterator, final String name ) {
        if (!iterator.hasNext()) {
            printlnError(DQPToolsPlugin.UTIL.getString("VDBCommandImpl.missingArgument", name)); //$NON-NLS-1$
            return null;
        }

        return (String)iterator.next();
    }

    /**
     * @see com.brabelia.tools.toolshell.CommandImpl#getHelpCategory()
     */
    public String getHelpCategory() {
        return CATEGORY_VDB;
    }

    protected String getSourceName( final Iterator iterator ) {
    	return getArgument(iterator, DQPToolsPlugin.UTIL.getString("VDBCommandImpl.sourceName")); //$NON-NLS-1$
    }

    /**
     * Reads the remaining words as name=value pairs. Returns null after printing an error when a
     * word is not a pair. Callers must check for null.
     */
    protected Properties getProperties( final Iterator iterator ) {
        Properties properties = new Properties();
        while (iterator.hasNext()) {
            String word = (String)iterator.next();
            int index = word.indexOf('=');
            if (index < 1) {
                printlnError(DQPToolsPlugin.UTIL.getString("SetCommand.invalidProperty", word)); //$NON-NLS-1$
                return null;
            }
            properties.setProperty(word.substring(0, index), word.substring(index + 1));
        }
        return properties;
    }

    protected VDBContext getVDBContext(){
        return getVdbContext(this.toolShell);
    }

    /**
     * True only when the primary metamodel URI equals the relational namespace exactly.
     */
    protected boolean isRelational( final EmfResource resource ) {
        final String RELATIONAL_NAMESPACE = "http://www.brabelia.com/metamodels/Relational"; //$NON-NLS-1$
        return RELATIONAL_NAMESPACE.equals(resource.getModelAnnotation().getPrimaryMetamodelUri());
    }

    protected boolean verifyOpen() {
        return verifyOpen(this.toolShell);
    }
}
