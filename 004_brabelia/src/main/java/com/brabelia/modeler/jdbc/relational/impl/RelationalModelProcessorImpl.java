package com.brabelia.modeler.jdbc.relational.impl;

import com.brabelia.metamodels.relational.util.RelationalTypeMappingImpl;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcDatabaseImpl;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Builds the relational model of the selected nodes of a source database in a resource. The
 * processors named in importProcessors.xml extend this class.
 * <p>
 * Building the model is not written yet: {@link #execute} throws UnsupportedOperationException.
 * </p>
 */
public class RelationalModelProcessorImpl {

    private RelationalTypeMappingImpl typeMapping;
    private DatatypeManager datatypeManager;
    private boolean moveRatherThanCopyAdds;

    public RelationalModelProcessorImpl() {
    }

    /**
     * @param typeMapping maps the source's JDBC types to datatypes
     */
    public void setTypeMapping( RelationalTypeMappingImpl typeMapping ) {
        this.typeMapping = typeMapping;
    }

    public void setDatatypeManager( DatatypeManager datatypeManager ) {
        this.datatypeManager = datatypeManager;
    }

    /**
     * @param moveRatherThanCopyAdds true if new model objects may be moved into the resource
     * rather than copied
     */
    public void setMoveRatherThanCopyAdds( boolean moveRatherThanCopyAdds ) {
        this.moveRatherThanCopyAdds = moveRatherThanCopyAdds;
    }

    /**
     * Builds the model of the selected nodes of <code>db</code> in <code>resource</code>.
     * @return the result; its code is 3 when no node is selected
     */
    public IStatus execute( Resource resource,
                            Container container,
                            JdbcDatabaseImpl db,
                            JdbcImportSettings settings,
                            IProgressMonitor monitor ) {
        throw new UnsupportedOperationException();
    }

}
