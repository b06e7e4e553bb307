package com.brabelia.vdb.internal.edit;

import com.brabelia.modeler.core.container.Container;
import com.brabelia.vdb.edit.VdbEditingContext;
import com.brabelia.vdb.edit.manifest.ModelReference;
import com.brabelia.vdb.edit.manifest.NonModelReference;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The editing context of a VDB file, whose models are read through a container and whose new
 * models come from a {@link RegisteredVdbInputResourceFinder}.
 * <p>
 * Reading and writing the VDB file are not written yet: every member but the constructor and
 * {@link #setLoadModelsOnOpen(boolean)} throws UnsupportedOperationException.
 * </p>
 */
public class VdbEditingContextImpl implements VdbEditingContext {

    private final IPath vdbPath;
    private final RegisteredVdbInputResourceFinder finder;
    private boolean loadModelsOnOpen;

    /**
     * @param vdbPath the path of the VDB file
     * @param finder the finder of the resources to add to the VDB
     */
    public VdbEditingContextImpl( IPath vdbPath,
                                  RegisteredVdbInputResourceFinder finder ) {
        this.vdbPath = vdbPath;
        this.finder = finder;
    }

    /**
     * @return the container that holds the models of the VDB
     */
    public Container getVdbContainer() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param loadModelsOnOpen true if {@link #open()} loads the VDB's models into the
     * {@link #getVdbContainer() container}
     */
    public void setLoadModelsOnOpen( boolean loadModelsOnOpen ) {
        this.loadModelsOnOpen = loadModelsOnOpen;
    }

    /**
     * Reads the VDB file.
     */
    public void open() {
        throw new UnsupportedOperationException();
    }

    public boolean isOpen() {
        throw new UnsupportedOperationException();
    }

    public boolean isSaveRequired() {
        throw new UnsupportedOperationException();
    }

    public void save( IProgressMonitor monitor ) {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    public ModelReference[] addModel( IProgressMonitor monitor,
                                      IPath modelPath,
                                      boolean addDependentModels ) {
        throw new UnsupportedOperationException();
    }

    public ModelReference refreshModel( IProgressMonitor monitor,
                                        IPath modelPath ) {
        throw new UnsupportedOperationException();
    }

    public IStatus removeModel( IPath modelPath ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Puts the configuration definition read from the stream into the VDB under the path,
     * replacing any definition there.
     * @param monitor the progress monitor, or null
     * @return the reference of the definition, or null if it could not be added
     */
    public NonModelReference addConfigurationDefinition( IProgressMonitor monitor,
                                                         InputStream definition,
                                                         IPath path ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Moves the VDB file to the absolute path.
     */
    public void rename( String absolutePath ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Makes the manifest's paths of the models follow the VDB's current name.
     */
    public void updateVdbXmiName() {
        throw new UnsupportedOperationException();
    }

}
