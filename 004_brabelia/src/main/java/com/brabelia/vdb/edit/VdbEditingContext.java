package com.brabelia.vdb.edit;

import com.brabelia.vdb.edit.manifest.ModelReference;

import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Edits the contents of one VDB file: its models, its manifest and its other files.
 */
public interface VdbEditingContext {

    boolean isOpen();

    /**
     * @return true if the contents have changed since the last save
     */
    boolean isSaveRequired();

    /**
     * Writes the contents to the VDB file.
     * @param monitor the progress monitor, or null
     */
    void save( IProgressMonitor monitor );

    /**
     * What was not saved is lost; see isSaveRequired.
     */
    void close() throws IOException;

    /**
     * Adds the model at the path to the VDB.
     * @param monitor the progress monitor, or null
     * @param modelPath the path of the model
     * @param addDependentModels true to add the models it depends on as well
     * @return the references of the added models; empty if none was added
     */
    ModelReference[] addModel( IProgressMonitor monitor,
                               IPath modelPath,
                               boolean addDependentModels );

    /**
     * Reads the model at the path into the VDB again.
     * @param monitor the progress monitor, or null
     * @return the reference of the model, or null if it could not be refreshed
     */
    ModelReference refreshModel( IProgressMonitor monitor,
                                 IPath modelPath );

    /**
     * Removes the model at the path from the VDB.
     */
    IStatus removeModel( IPath modelPath );

}
