package com.brabelia.vdb.internal.edit;

import com.brabelia.core.util.FileUtils;
import com.brabelia.metamodels.core.CorePackage;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.vdb.edit.VdbEditingContext;
import com.brabelia.vdb.edit.manifest.ModelReference;
import com.brabelia.vdb.edit.manifest.NonModelReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The editing context of a VDB file, whose models are read through a container and whose new
 * models come from a {@link RegisteredVdbInputResourceFinder}.
 * <p>
 * A VDB file is a zip archive of plain files: the manifest model ({@link #MANIFEST_MODEL_NAME}), whose
 * ModelAnnotation imports each model of the VDB by its name and its location
 * <code>/&lt;vdb&gt;/&lt;model&gt;.xmi</code>, each model's XMI file, and the VDB definition
 * (<code>ConfigurationInfo.def</code>, see VDBReader). Opening unpacks the archive to the folder
 * <code>&lt;temp&gt;/&lt;vdb&gt;/</code>, where the VDB's files are kept while it is open; saving
 * writes them back into the archive. A model is known in the VDB by its file name.
 * </p>
 */
public class VdbEditingContextImpl implements VdbEditingContext {

    /** The file name of the manifest model in a VDB */
    public static final String MANIFEST_MODEL_NAME = "BrabeLia-VdbManifestModel.xmi"; //$NON-NLS-1$

    private IPath vdbPath;
    private final RegisteredVdbInputResourceFinder finder;
    private boolean loadModelsOnOpen;
    /**
     * Each context has its own container, so this VDB's models are not mixed with others.
     */
    private final Container container = ModelerCore.createContainer("VDB"); //$NON-NLS-1$
    private File tempFolder;
    private File folder;
    private EmfResource manifest;
    private boolean saveRequired;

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
        return container;
    }

    /**
     * @param loadModelsOnOpen true if {@link #open()} loads the VDB's models into the
     * {@link #getVdbContainer() container}
     */
    public void setLoadModelsOnOpen( boolean loadModelsOnOpen ) {
        this.loadModelsOnOpen = loadModelsOnOpen;
    }

    /**
     * @return the folder the open VDB's files are unpacked to, or null if it is not open
     */
    public File getFolder() {
        return folder;
    }

    /**
     * Reads the VDB file; an empty or missing file is a new VDB with no models.
     */
    public void open() throws IOException {
        // Opening an open VDB does nothing.
        if (isOpen()) {
            return;
        }
        // A new temp folder for each open, so two VDBs with the same name don't share files; the
        // inner folder is named after the VDB, e.g. "Sales" for "/ws/Sales.vdb".
        tempFolder = Files.createTempDirectory("vdb").toFile(); //$NON-NLS-1$
        folder = new File(tempFolder, getVdbName());
        folder.mkdirs();
        File file = vdbPath.toFile();
        // File.length gives 0 for a missing file too, so both are new VDBs.
        if (file.length() > 0) {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
            try {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Only an entry's file name is kept, so entries in zip folders are flattened,
                    // and a later entry with the same file name overwrites an earlier one.
                    OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                    try {
                        zip.transferTo(out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
        }
        File manifestFile = new File(folder, MANIFEST_MODEL_NAME);
        // The manifest resource is created even when no file exists, so a new VDB gets one on
        // save.
        manifest = (EmfResource)container.createResource(URI.createFileURI(manifestFile.getAbsolutePath()));
        if (manifestFile.exists()) {
            manifest.load(container.getLoadOptions());
        }
        manifest.getModelAnnotation();
        if (loadModelsOnOpen) {
            for (Iterator iter = manifest.getModelAnnotation().getModelImports().iterator(); iter.hasNext();) {
                // Only the file name of the location counts, e.g. "/Sales/Src.xmi" loads "Src.xmi"
                // from the folder; the VDB part is ignored, so locations still work after a
                // rename.
                String location = (String)((EObject)iter.next()).eGet(importFeature("modelLocation")); //$NON-NLS-1$
                loadModel(new Path(location).lastSegment());
            }
        }
        // A new VDB needs a save even if nothing is changed, so that its file gets written.
        saveRequired = (file.length() == 0);
    }

    public boolean isOpen() {
        return folder != null;
    }

    public boolean isSaveRequired() {
        return saveRequired;
    }

    /**
     * Writes the manifest and the VDB's files into the VDB file.
     * @throws IllegalStateException if the VDB file cannot be written
     */
    public void save( IProgressMonitor monitor ) {
        try {
            // The manifest is written first, so the archive gets its current contents.
            manifest.save(null);
            // The VDB file is overwritten in place; if writing fails, saveRequired stays true.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(vdbPath.toFile()));
            try {
                // Every file in the folder goes in as a top-level entry, as it is on disk; apart
                // from the manifest, models changed in the container but not written to the folder
                // go in as last written.
                File[] files = folder.listFiles();
                for (int i = 0; i < files.length; i++) {
                    zip.putNextEntry(new ZipEntry(files[i].getName()));
                    FileUtils.write(files[i], zip);
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
            saveRequired = false;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Unloads the VDB's models and removes its unpacked files; what is not saved is lost.
     */
    public void close() throws IOException {
        if (!isOpen()) {
            return;
        }
        // Iterating a copy keeps the loop independent of any changes the unloads may make to the
        // container's list.
        for (Iterator iter = new ArrayList(container.getResources()).iterator(); iter.hasNext();) {
            ((Resource)iter.next()).unload();
        }
        container.getResources().clear();
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Only plain files lie in the folder, since open flattens entries; delete results are
            // not checked.
            files[i].delete();
        }
        folder.delete();
        tempFolder.delete();
        // A null folder marks the context closed.
        folder = null;
        manifest = null;
        saveRequired = false;
    }

    /**
     * Adds the model, whose contents the finder gives for the path, under the path's file name.
     */
    public ModelReference[] addModel( IProgressMonitor monitor,
                                      IPath modelPath,
                                      boolean addDependentModels ) {
        // The model is written and loaded before the manifest is touched, so a failure leaves the
        // manifest as it was.
        Reference ref = putModel(modelPath);
        if (ref == null) {
            return new ModelReference[0];
        }
        // A model already in the VDB only gets new contents. For "/proj/Src.xmi" in VDB "Sales",
        // the import is named "Src" and located at "/Sales/Src.xmi".
        if (findImport(modelPath.lastSegment()) == null) {
            EClass importClass = CorePackage.eINSTANCE.getModelAnnotation_ModelImports().getEReferenceType();
            EObject modelImport = EcoreUtil.create(importClass);
            modelImport.eSet(importFeature("name"), modelPath.removeFileExtension().lastSegment()); //$NON-NLS-1$
            modelImport.eSet(importFeature("modelLocation"), modelLocation(modelPath.lastSegment())); //$NON-NLS-1$
            manifest.getModelAnnotation().getModelImports().add(modelImport);
        }
        return new ModelReference[] {ref};
    }

    /**
     * Reads the model's contents from the finder again.
     * @return null if the VDB has no model of the path's file name, or its contents can't be had
     */
    public ModelReference refreshModel( IProgressMonitor monitor,
                                        IPath modelPath ) {
        // Only a model already in the manifest is refreshed; it is never added here.
        if (findImport(modelPath.lastSegment()) == null) {
            return null;
        }
        return putModel(modelPath);
    }

    public IStatus removeModel( IPath modelPath ) {
        // Matched by file name only; any folder part of the path is ignored.
        EObject modelImport = findImport(modelPath.lastSegment());
        if (modelImport == null) {
            return new Status(IStatus.ERROR, ModelerCore.PLUGIN_ID, 0,
                              ModelerCore.Util.getString("VdbEditingContextImpl.noModel", modelPath), null); //$NON-NLS-1$
        }
        manifest.getModelAnnotation().getModelImports().remove(modelImport);
        // The model is unloaded and dropped from the container before its file is deleted.
        File file = new File(folder, modelPath.lastSegment());
        Resource model = container.getResource(URI.createFileURI(file.getAbsolutePath()), false);
        if (model != null) {
            model.unload();
            container.getResources().remove(model);
        }
        file.delete();
        saveRequired = true;
        return Status.OK_STATUS;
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
        try {
            // Only the path's file name is used; under VDBReader.DEFINITION_FILE, VDBReader finds
            // it. The stream is not closed here. A failing write returns null with saveRequired
            // unchanged, and may leave a partial file.
            OutputStream out = new FileOutputStream(new File(folder, path.lastSegment()));
            try {
                FileUtils.write(definition, out, 8192);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        saveRequired = true;
        return new Reference(path);
    }

    /**
     * Moves the VDB file to the absolute path; the open VDB's models follow its new name.
     */
    public void rename( String absolutePath ) throws IOException {
        File file = vdbPath.toFile();
        // A missing file only changes the path; a failed move throws before anything changes.
        if (file.exists() && !file.renameTo(new File(absolutePath))) {
            throw new IOException(ModelerCore.Util.getString("VdbEditingContextImpl.renameFailed", file, absolutePath)); //$NON-NLS-1$
        }
        vdbPath = new Path(absolutePath);
        if (isOpen()) {
            // The folder stays in the same temp folder, renamed after the VDB, and each resource's
            // URI follows it. The manifest's locations are not changed here; updateVdbXmiName does
            // that.
            File renamed = new File(tempFolder, getVdbName());
            folder.renameTo(renamed);
            folder = renamed;
            for (Iterator iter = container.getResources().iterator(); iter.hasNext();) {
                Resource resource = (Resource)iter.next();
                resource.setURI(URI.createFileURI(new File(folder, resource.getURI().lastSegment()).getAbsolutePath()));
            }
            saveRequired = true;
        }
    }

    /**
     * Makes the manifest's paths of the models follow the VDB's current name.
     */
    public void updateVdbXmiName() {
        for (Iterator iter = manifest.getModelAnnotation().getModelImports().iterator(); iter.hasNext();) {
            EObject modelImport = (EObject)iter.next();
            String location = (String)modelImport.eGet(importFeature("modelLocation")); //$NON-NLS-1$
            // After a rename to New.vdb, "/Old/Src.xmi" becomes "/New/Src.xmi". The VDB must be
            // open.
            modelImport.eSet(importFeature("modelLocation"), modelLocation(new Path(location).lastSegment())); //$NON-NLS-1$
        }
        saveRequired = true;
    }

    private String getVdbName() {
        // "/ws/Sales.vdb" gives "Sales".
        return vdbPath.removeFileExtension().lastSegment();
    }

    private String modelLocation( String fileName ) {
        // For VDB "Sales", "Src.xmi" gives "/Sales/Src.xmi".
        return new Path(getVdbName()).append(fileName).makeAbsolute().toString();
    }

    private static EStructuralFeature importFeature( String name ) {
        // Features are found by name on the import class; a name it lacks gives null.
        return CorePackage.eINSTANCE.getModelAnnotation_ModelImports().getEReferenceType().getEStructuralFeature(name);
    }

    private EObject findImport( String fileName ) {
        for (Iterator iter = manifest.getModelAnnotation().getModelImports().iterator(); iter.hasNext();) {
            EObject modelImport = (EObject)iter.next();
            // The first import whose location ends in the file name is taken.
            if (fileName.equals(new Path((String)modelImport.eGet(importFeature("modelLocation"))).lastSegment())) { //$NON-NLS-1$
                return modelImport;
            }
        }
        return null;
    }

    /**
     * Writes the contents that the finder gives for the path into the VDB's file of that name, and
     * (re)loads the model from it.
     */
    private Reference putModel( IPath modelPath ) {
        Resource source = finder.getEmfResource(modelPath);
        // Nothing is written unless the path is registered and its contents can be had.
        InputStream in = (source == null ? null : finder.getEmfResourceStream(source));
        if (in == null) {
            return null;
        }
        try {
            // Overwrites any file of that name.
            OutputStream out = new FileOutputStream(new File(folder, modelPath.lastSegment()));
            try {
                FileUtils.write(in, out, 8192);
            } finally {
                out.close();
            }
            // If loading fails, the file has already been overwritten, yet null is returned with
            // saveRequired unchanged.
            loadModel(modelPath.lastSegment());
        } catch (IOException e) {
            return null;
        }
        saveRequired = true;
        return new Reference(modelPath);
    }

    private void loadModel( String fileName ) throws IOException {
        URI uri = URI.createFileURI(new File(folder, fileName).getAbsolutePath());
        Resource model = container.getResource(uri, false);
        if (model == null) {
            model = container.createResource(uri);
        } else {
            // An EMF resource that is already loaded ignores load, so it is unloaded first to read
            // the new file.
            model.unload();
        }
        model.load(container.getLoadOptions());
    }

    /**
     * The reference of a file of the VDB, by its path.
     */
    private static final class Reference implements ModelReference, NonModelReference {
        /**
         * The path as the caller gave it; toString returns it.
         */
        private final IPath path;

        Reference( IPath path ) {
            this.path = path;
        }

        public String toString() {
            return path.toString();
        }
    }

}
