package com.brabelia.dqp.tools.mmshell;

import com.brabelia.admin.api.objects.AdminOptions;
import com.brabelia.admin.api.objects.VDB;
import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.config.api.ComponentType;
import com.brabelia.common.config.api.ComponentTypeDefn;
import com.brabelia.common.config.api.ComponentTypeID;
import com.brabelia.common.config.api.Configuration;
import com.brabelia.common.config.api.ConfigurationModelContainer;
import com.brabelia.common.config.api.ConnectorBinding;
import com.brabelia.common.config.model.BasicConfigurationObjectEditor;
import com.brabelia.common.config.model.ConfigurationModelContainerAdapter;
import com.brabelia.common.util.VDBNameValidator;
import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.core.util.FileUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.dqp.tools.mmshell.config.SourceType;
import com.brabelia.dqp.tools.mmshell.config.TypeManager;
import com.brabelia.dqp.tools.mmshell.config.TypeMappingLoader;
import com.brabelia.license.LicenseChecker;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.validation.rules.StringNameValidator;
import com.brabelia.modeler.internal.core.container.ContainerImpl;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.sdt.types.BuiltInTypesManager;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.tools.toolshell.CommandContext;
import com.brabelia.tools.toolshell.ToolShell;
import com.brabelia.vdb.edit.VdbEditingContext;
import com.brabelia.vdb.edit.loader.VDBReader;
import com.brabelia.vdb.edit.manifest.ModelReference;
import com.brabelia.vdb.edit.manifest.NonModelReference;
import com.brabelia.vdb.internal.edit.VdbEditingContextImpl;
import com.brabelia.vdb.internal.runtime.model.BasicVDBDefn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.jdom.JDOMException;

public class VDBContext 
        implements CommandContext {

    // ===========================================================================================================================
    // Constants

    /** Name of the admin VDB */
    public static final String ADMIN_VDB_NAME = "Admin";

    /** Relative path name for the config directory */
    public static final String CONFIG_DIR_NAME = "tools/config"; //$NON-NLS-1$

    /** Relative path name for the workspace directory */
    public static final String WORKSPACE_DIR_NAME = "tools/workspace"; //$NON-NLS-1$

    private static final String CTNR = "MMShell Container";

    /** Name of the type mappings file in the configuration directory */
    public static final String TYPE_MAPPINGS_FILE = "typeMappings.xml"; //$NON-NLS-1$

    private static final String CONFIG_FILE_NAME = "config/config.xml";
    
    /** Name of the jdbc source property for the source type */
    public static final String SOURCE_TYPE_PROPERTY = "sourceType"; //$NON-NLS-1$

    // ===========================================================================================================================
    // Variables

    /** name of VDB */
    private String vdbName = ""; //$NON-NLS-1$
    private File vdbFile;
    private ToolShell toolShell;
    private File workspaceDirectory;
    private File configDirectory;
    private VdbContextResourceFinder finder = new VdbContextResourceFinder();
    private VdbEditingContext editingContext;
    private Container ctnr;
    private TypeManager typeManager;
    private ConfigurationModelContainer configCtnr;
    private BasicVDBDefn vdbDef;

    // ===========================================================================================================================
    // VdbEditorCommand Helper methods

    /**
     * Remove the trailing ".vdb" from the file, if there is such a thing.
     * @param fileName
     * @return the name without the trailing ".vdb"
     */
    public static String cleanupVDBName( String fileName ) {
        int index = fileName.toLowerCase().lastIndexOf(".vdb");  //$NON-NLS-1$
        if (index == -1) {
            return fileName;
        }
        return fileName.substring(0,index);
    }

    /**
     * Convenience method that tests the VDB name for validity.
     * @param vdbName the desired VDB name
     * @return true if the VDB is valid, or false if not
     */
    protected static boolean isVDBNameValid( String vdbName ) {
        // Validate only the file name part, without any ".vdb" extension ...
        File vdb = new File(vdbName);
        String name = vdb.getName();
        if ( ! VDBNameValidator.isValid(cleanupVDBName(name)) ) {
            return false;
        }
        return true;
    }

    // ===========================================================================================================================
    // Methods

    /**
     * Return the configuration directory.
     * @return the configuration directory
     */
    public File getConfigDirectory() {
        return configDirectory;
    }

    /**
     * Return the local container holding the resources of the current VDB.
     * @return the container, or null if the VDB has not been given a name
     * @see #open()
     */
    public Container getContainer() {
        return ctnr;
    }

    /**
     * Return the editing context of the current VDB.
     * @return the editing context, or null if the VDB has not been given a name
     * @see #open()
     */
    public VdbEditingContext getEditingContext() {
        return editingContext;
    }
    
    public ToolShell getToolShell() {
        return toolShell;
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    /**
     * Return the file for the current VDB.
     * @return the VDB file
     */
    public File getVDBFile() { 
        return vdbFile;
    }

    /**
     * Return the name of the current VDB.
     * @return the VDB file name
     */
    public String getVDBName() {
        return vdbName;
    }

    /**
     * Return the workspace directory.
     * @return the workspace directory
     */
    public File getWorkspaceDirectory() {
        return workspaceDirectory;
    }

    /**
     * Set the tool shell used.
     * @param toolShell the tool shell
     * @throws Exception
     */
    public void setToolShell( ToolShell toolShell ) throws Exception {
        this.toolShell = toolShell;

        // Initialize the other variables ...
        File folder = toolShell.getShellDirectory();
        workspaceDirectory = new File(folder,WORKSPACE_DIR_NAME);
        configDirectory    = new File(folder,CONFIG_DIR_NAME);

        // Load the current configuration ...
        loadConfigurationFile();

        // Now load the type mappings file ...
        loadTypeMappingsFile();
    }

    /**
     * Set the VDB name and create or open the VDB file depending upon whether the VDB file exists.
     * @param vdbName the name of the VDB
     * @exception Exception the VDB could not be opened or created
     */
    public void setVDBName( String vdbName ) throws Exception {
        checkNoVDB(vdbName);
        this.vdbName = cleanupVDBName(vdbName);
        this.vdbFile = new File( this.getWorkspaceDirectory().getAbsolutePath() + File.separator + this.vdbName + ".vdb");
        // Re-derive the name from the built file so a path argument such as "dir/Foo.vdb" leaves
        // only "Foo"; the first cleanup alone would keep the directory part.
        this.vdbName = cleanupVDBName(vdbFile.getName());

        // An already created editing context is kept, so a second call only updates vdbName and
        // vdbFile and does not rebuild the container or reopen the file.
        if ( this.editingContext != null ) return;
        
        // Set up editing context
        VdbEditingContextImpl editingContext = new VdbEditingContextImpl(new Path(vdbFile.getPath()), finder);
        this.editingContext = editingContext;
        // The local container and the VDB's own container share one BuiltInTypesManager, so
        // datatype references resolve the same way in both.
        this.ctnr = ModelerCore.createContainer(CTNR);
        ContainerImpl ctnr = (ContainerImpl)this.ctnr;
        BuiltInTypesManager mgr = new BuiltInTypesManager();
        mgr.initialize(ctnr);
        ctnr.setDatatypeManager(mgr);
        ContainerImpl vdbCtnr = (ContainerImpl)editingContext.getVdbContainer(); 
        vdbCtnr.setDatatypeManager(mgr);

        // If VDB does not exist, then create it
        if ( !this.vdbFile.exists() ) {
            createVDB(vdbName);
        } else {
            // Otherwise a VDB exists, so open it
            open();
            // Now copy the resources from the VDB editing context to the "local" container in this context
            Iterator iter = vdbCtnr.getResources().iterator();
            while ( iter.hasNext() ) {
                Resource vdbResrc = (Resource)iter.next();
                URI vdbUri = vdbResrc.getURI();
                // The manifest model is not copied into the local container; only source models
                // are mirrored.
                if ( vdbUri.trimFileExtension().lastSegment().equals("BrabeLia-VdbManifestModel") ) continue; //$NON-NLS-1$

                // Remove the ".vdb" portion of the path 
                URI uri = URI.createURI(vdbUri.toString().substring(vdbUri.trimSegments(2).toString().length()));
                Resource resrc = this.ctnr.createResource(uri);

                // This causes the finder to store a single VFS -> xfVDB resource mapping.
                finder.register(getResourcePath(resrc),resrc);
                OutputStream out = null;
                FileInputStream in = null;
                try {
                    //Save from finder output stream directly to the VDB resource
                    out = this.finder.getEmfResourceOutputStream(resrc);
                    // The VDB copy is written through the finder stream first, then the local
                    // resource is loaded from the VDB resource's file; reversing these would load
                    // before the content exists.
                    vdbResrc.save(out, Collections.EMPTY_MAP); 

                    //Read from the tmp file to get the contents in the local resource
                    in = new FileInputStream(vdbUri.toFileString());
                    resrc.load(in, this.ctnr.getLoadOptions());
                } finally {
                    if (out != null ) {
                        out.close();
                    }
                    if ( in != null ) {
                        in.close();
                    }
                }
                // Runs after load, since the source lookup reads the resource contents.
                resolveSourceType(resrc);
            }
            // Save the changes made to the registered resources.
            this.save();

            toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("VDBContext.using_vdb", vdbFile.getCanonicalPath())); //$NON-NLS-1$
        }
    }

    /**
     * Adds a sourceType property to the resource's JDBC source when it has none, taking the value
     * from the type mapped to the source's connector type. Nothing changes when the source already
     * has a type, its model has no binding, or no mapping is found.
     */
    private void resolveSourceType( Resource resrc ) throws Exception {
        // See if there is a registered type for this source
        JdbcSource src = JdbcManager.getJdbcSource(resrc, this.getToolShell());

        if ( src != null ) {
            String srcType = JdbcManager.getJdbcSourceType(src);

            if ( srcType == null ) {
                // Get the current source type name ...
                ComponentType connectortype = getConnectorType(resrc.getURI().trimFileExtension().lastSegment());
                String sourcetype = connectortype == null ? null : typeManager.findByConnectorType(connectortype.getFullName());
                if ( sourcetype != null ) {
                    // Add a source property ...
                    List sourceProps = src.getProperties();
                    JdbcSourceProperty prop = JdbcFactory.eINSTANCE.createJdbcSourceProperty();
                    prop.setSource(src);
                    prop.setName(SOURCE_TYPE_PROPERTY);
                    prop.setValue(sourcetype);
                    sourceProps.add(prop);
                }
            }
        }
    }

    /**
     * Set the workspace directory.
     * @param workspaceDirectory
     */
    public void setWorkspaceDirectory(File workspaceDirectory) {
        this.workspaceDirectory = workspaceDirectory;
    }

    /**
     * Save the VDB, undeploy it from the server, and re-deploy it.
     * @exception Exception
     */
    public void activate() throws Exception {
        save();
        undeployVDB();
        deployVDB();
    }

    /**
     * Reloads the VDB definition from the editing context, adds the connector type and binding,
     * and writes the definition back. The license count applies only to new bindings, not
     * replacements.
     */
    private void addBindingToDEF( String bindingName,
                                  ComponentType compType,
                                  ConnectorBinding binding,
                                  boolean isReplace ) throws Exception {
        VdbEditingContextImpl editingContext = (VdbEditingContextImpl)this.editingContext;

        vdbDef =VDBReader.loadVDBDefn(editingContext);
        // The new count is the current bindings plus the one being added, so with 3 existing
        // bindings the license is checked for 4.
        if(!isReplace)
            if(!LicenseChecker.hasValidProductLicense("Sources", "5.0", vdbDef.getConnectorBindings().size() + 1 ))
                throw new BrabeLiaComponentException(DQPToolsPlugin.UTIL.getString("VDBContext.bindings_exceeded_limit")); // $NON-NLS-1$

        vdbDef.addConnectorType(compType);
        vdbDef.addConnectorBinding(bindingName, binding);
        saveDEF();
    }
    
    /**
     * Stores vdbDef in the VDB as "ConfigurationInfo.def" and throws when the editing context
     * rejects it.
     */
    private void saveDEF() throws Exception {
        VdbEditingContextImpl editingContext = (VdbEditingContextImpl)this.editingContext;
        InputStream defStream = VDBReader.createVDBDefnInputStream(vdbDef, null);
        NonModelReference ref = editingContext.addConfigurationDefinition(null, defStream, new Path("ConfigurationInfo.def")); //$NON-NLS-1$
        
        if(ref == null)
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.unableToAddVdbDefinition")); //$NON-NLS-1$
    }

    /**
     * With no name given, this throws a message that lists the deployed VDBs, or asks the user to
     * specify one when none are deployed. A non-null name passes without checks.
     */
    private void checkNoVDB( String vdbName ) throws Exception {
        if ( vdbName == null ) {
            // list the deployed vdbs
            EmbeddedAdminContext adminContext = (EmbeddedAdminContext) toolShell.getContext(EmbeddedAdminContext.class.getName());
            List vdbs = adminContext.getDeployedVDBs();

            StringBuffer str = new StringBuffer();
            str.append( DQPToolsPlugin.UTIL.getString("VDBContext.missing_vdb")+"  " ); //$NON-NLS-1$
            if ( vdbs.size() > 0 ) {
                str.append( adminContext.getDeployedVDBsString() );
            } else {
                str.append(DQPToolsPlugin.UTIL.getString("VDBContext.specify_vdb")); //$NON-NLS-1$
            }
            throw new Exception(str.toString());
        }
    }

    /**
     * Close the current VDB and set other internal variables to null.
     * @throws IOException
     * @see #open()
     */
    public void close() throws IOException {
        // The VDB is saved before the context is torn down; the finally block still closes
        // everything if the save throws.
        try {
            // Save the VDB.
            save();
        } finally {
            // With no open context there is nothing to close, and the fields stay unchanged.
            if(editingContext != null) {
                // Close the connection ...
                toolShell.getDatabaseConnectionContext().closeConnection();

                // Close the editing context ...
                editingContext.close();
                toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("VDBContext.closed", vdbName ) ); //$NON-NLS-1$

                // Null out the important references
                editingContext = null;
                vdbDef = null;
                vdbName = null;
                vdbFile = null;
            }
        }
    }

    /**
     * Create a new Resource with the given name, and add a connector binding for it to the VDB definition.
     * @param name of the new Resource
     * @return the new Resource
     * @exception Exception
     * @throws BrabeLiaComponentException
     */
    public EmfResource createResource(String name, String metamodelUrl, String type, Properties props) throws Exception {
        OutputStream out = null;
        try {
            // Determine if we can create another connector ...
            JdbcSource[] currentSources = getJdbcSources();
            // Counts only resources that hold a JDBC source, plus the one being created.
            if(!LicenseChecker.hasValidProductLicense("Sources", "5.0", currentSources.length + 1 ))
                throw new BrabeLiaComponentException(DQPToolsPlugin.UTIL.getString("VDBContext.bindings_exceeded_limit")); // $NON-NLS-1$

            ComponentType compType = this.typeManager.getConnectorType(type);
            // An unknown type returns null before any resource is created, so nothing is left
            // half-made.
            if ( compType == null ) return null;
    
            // The resource is created in the local container, saved through the finder, and only
            // then added to the VDB by path; addModel reads the content that was just written.
            EmfResource resrc = (EmfResource)this.ctnr.createResource(createResourceUri(name));
            ModelAnnotation annotation = resrc.getModelAnnotation();
            annotation.setModelType( ModelType.PHYSICAL_LITERAL );
            annotation.setPrimaryMetamodelUri(metamodelUrl);
            
            IPath path = getResourcePath(resrc);
            this.finder.register(path,resrc);
            out = this.finder.getEmfResourceOutputStream(resrc);
            resrc.save(out, Collections.EMPTY_MAP);
            // The stream is closed and nulled right away, so addModel sees complete content; the
            // finally block only closes it again on an early exception.
            out.close();
            out = null;
    
            ModelReference[] refs = this.editingContext.addModel(null, path, false);
            if ( refs.length == 0 ) {
                toolShell.printlnError(DQPToolsPlugin.UTIL.getString("VDBContext.unableToAddSource",name)); //$NON-NLS-1$
                return null;
            }
            
            // Add the connector type and binding to the DEF
            BasicConfigurationObjectEditor editor = new BasicConfigurationObjectEditor(false);
            ComponentTypeID componentTypeID = compType.getID();
            ConnectorBinding binding = editor.createConnectorComponent(Configuration.NEXT_STARTUP_ID, componentTypeID, name, null);
            Properties connectorProps = new Properties();
            // Starts from the configuration's default values, then overlays the user properties.
            connectorProps.putAll(this.configCtnr.getDefaultPropertyValues(componentTypeID));
            
            Iterator iter = props.entrySet().iterator();
            while( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key = (String)entry.getKey();
                String val = (String)entry.getValue();
                
                // User keys match definition names without regard to case and are stored under the
                // definition's spelling. Keys that match no definition are dropped.
                Iterator iter2 = this.configCtnr.getAllComponentTypeDefinitions(componentTypeID).iterator();
                while( iter2.hasNext() ) {
                    ComponentTypeDefn typeDef = (ComponentTypeDefn)iter2.next();
                    String defName = typeDef.getName();
                    if( defName.equalsIgnoreCase(key) ) {
                        // Masked properties such as passwords are stored encrypted;
                        // getBindingProperty decrypts them on read.
                        if ( typeDef.getPropertyDefinition().isMasked() ) {
                            connectorProps.setProperty(defName,String.valueOf(CryptoUtil.stringEncrypt(val.toCharArray())));
                        } else {
                            connectorProps.setProperty(defName,val);
                        }
                        break;
                    }
                }
            }
            binding = editor.modifyProperties(binding,connectorProps,BasicConfigurationObjectEditor.SET);
    
            addBindingToDEF(name,compType,binding,false);
            
            toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("VDBContext.createdSource",name)); //$NON-NLS-1$
            return resrc;
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Create a new Resource with the given name.  The new Resource will contain empty contents.
     * @param name of the new Resource
     * @return the new Resource
     * @exception Exception
     */
    public EmfResource createEmptyResource(String name) throws Exception {
        // Like createResource, but always uses the Relational metamodel, checks no license, and
        // adds no binding.
        OutputStream out = null;
        try {
    
            EmfResource resrc = (EmfResource)this.ctnr.createResource(createResourceUri(name));
            ModelAnnotation annotation = resrc.getModelAnnotation();
            annotation.setModelType( ModelType.PHYSICAL_LITERAL );
            annotation.setPrimaryMetamodelUri("http://www.brabelia.com/metamodels/Relational"); //$NON-NLS-1$
            
            IPath path = getResourcePath(resrc);
            this.finder.register(path,resrc);
            out = this.finder.getEmfResourceOutputStream(resrc);
            resrc.save(out, Collections.EMPTY_MAP);
            out.close();
            out = null;
    
            ModelReference[] refs = this.editingContext.addModel(null, path, false);
            if ( refs.length == 0 ) {
                toolShell.printlnError(DQPToolsPlugin.UTIL.getString("VDBContext.unableToAddSource",name)); //$NON-NLS-1$
                return null;
            }
            return resrc;
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * Builds "/<vdbName>/<name>.xmi"; for example "My Src" on VDB "Sales" becomes
     * "/Sales/<validName>.xmi". A null from the validator keeps the name as given.
     */
    private URI createResourceUri(String name) {
        // Clean up the name a bit ...
        String validName = ( new StringNameValidator() ).createValidName(name);
        if ( validName != null ) {
            name = validName;
        }

        if ( !name.endsWith(".xmi")) { //$NON-NLS-1$
            name = name + ".xmi"; //$NON-NLS-1$
        }

        // Add this to the VDB container
        return URI.createURI(new Path(vdbName).append(name).makeAbsolute().toString());
    }

    /**
     * An empty model is added, saved, and removed so the new, empty file becomes a valid VDB with
     * a manifest and a definition.
     */
    private void createVDB( String vdbName ) throws Exception {
        // Create the workspace directory and file
        boolean dirExists = this.workspaceDirectory.exists();
        if ( ! dirExists ) {
            this.workspaceDirectory.mkdirs();
        }
        boolean succeeded = false;
        try {
            succeeded = vdbFile.createNewFile();
            if ( ! dirExists ) {
                this.toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("VDBContext.created_dir", workspaceDirectory.getCanonicalPath() ) ); //$NON-NLS-1$
            }
        } catch (Exception e ) {
        }

        if ( !succeeded ) {
            // The name is cleared so the context does not refer to a VDB that was never created.
            this.vdbName = null;
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.unable_to_create_file", vdbFile)); //$NON-NLS-1$
        }

        // Open the VDB
         open();

        // Add base model ...
        EmfResource resrc = this.createEmptyResource("Empty"); //$NON-NLS-1$

        // Save the contents to the new resource ...
        this.saveResource(resrc);

        // Remove the model ...
        this.deleteEmptyResource("Empty", resrc);

        // Save the VDB
        this.save();

        toolShell.printlnVerbose(DQPToolsPlugin.UTIL.getString("VDBContext.created_vdb", vdbFile.getCanonicalPath() ) );       //$NON-NLS-1$

        // Add some new commands
        toolShell.printHelp(DQPToolsPlugin.UTIL.getString("VDBContext.nextSteps"));  //$NON-NLS-1$

    }

    /**
     * Stops every deployed version of this VDB, closes the context, and deletes the file. It
     * returns false only when an existing file cannot be deleted.
     */
    public boolean deleteVDB() throws Exception {
        EmbeddedAdminContext context = ((MMShell)toolShell).getDQPAdminContext();
        Collection vdbs = context.getAdmin().getVDBs(getVDBName());
        
        // Stop all the VDBs
        Iterator i = vdbs.iterator();
        while( i.hasNext() ) {
            VDB vdb = (VDB)i.next();
            context.getAdmin().changeVDBStatus(vdb.getName(),vdb.getVDBVersion(),4);
        }
        
        // Delete the vdb file ...
        File vdbFile = this.getVDBFile();
        this.close();
        // A missing file counts as success.
        if ( vdbFile.exists() && !vdbFile.delete() ) {
            return false;
        }
        this.vdbFile = null;
        this.vdbName = null;
        return true;
    }

    /**
     * Remove a Resource from VDB.  This operation also removes any binding related to that Resource from
     * the VDB def file.
     * @param sourceName the simple name of the resource to delete (to match the name passed to the {@link #createResource}
     * method).
     * @param resource The Resource to be deleted.
     * @return true if successful, false otherwise.
     */
    public boolean deleteResource(String sourceName, EmfResource resource) {
        // The path is taken before unloading, while the resource URI is still set.
        IPath path = getResourcePath(resource);
        if ( resource.isLoaded() ) {
            resource.unload();
        }
        this.ctnr.getResources().remove(resource);
        IStatus status = this.editingContext.removeModel(path);
        // The finder mapping and the definition binding are removed only after the model has been
        // removed from the VDB.
        if ( status.isOK() ) {
            finder.unregister(resource);
            this.removeBindingFromDEF(sourceName);
            return true;
        }
        printStatus(status);
        return false;
    }

    /**
     * Remove an empty Resource from VDB.  This operation will NOT remove anything from the VDB.def related to the 
     * resource since this is only intended for temporary models.
     * @param sourceName the simple name of the resource to delete (to match the name passed to the {@link #createEmptyResource}
     * method).
     * @param resource The empty Resource to be deleted.
     * @return true if successful, false otherwise.
     */
    public boolean deleteEmptyResource(String sourceName, EmfResource resource) {
        IPath path = getResourcePath(resource);
        if ( resource.isLoaded() ) {
            resource.unload();
        }
        this.ctnr.getResources().remove(resource);
        IStatus status = this.editingContext.removeModel(path);
        if ( status.isOK() ) {
            return true;
        }
        printStatus(status);
        return false;
    }

    public void deployVDB() throws Exception {
        EmbeddedAdminContext context = ((MMShell)toolShell).getDQPAdminContext();
        AdminOptions options = new AdminOptions(1);
        options.addOption(8);
        context.getAdmin().addVDB(getVDBName(), (new FileUtil(getVDBFile().getAbsolutePath())).readBytes(), options);
    }

    /**
     * Matches on the model name without extension, ignoring case, and returns the first match. It
     * throws rather than returning null.
     */
    public Resource findResource( String name ) {
        Iterator iter = this.ctnr.getResources().iterator();
        while ( iter.hasNext() ) {
            Resource resrc = (Resource)iter.next();
            if ( resrc.getURI().trimFileExtension().lastSegment().equalsIgnoreCase(name) ) {
                return resrc;
            }
        }
        throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.noSource", name)); //$NON-NLS-1$
    }

    public String getBindingProperty( String sourceName, String propertyName ) throws Exception {
        ConnectorBinding binding = getConnectorBinding(sourceName);
        if ( binding != null ) {
            // The definition name is matched without regard to case, and propertyName takes its
            // exact spelling for the lookup below.
            ComponentType type = vdbDef.getConnectorType(binding.getComponentTypeID().getFullName());
            boolean masked = false;
            Iterator iter = type.getComponentTypeDefinitions().iterator();
            while ( iter.hasNext() ) {
                ComponentTypeDefn def = (ComponentTypeDefn)iter.next();
                String name = def.getName();
                if ( name.equalsIgnoreCase(propertyName)) {
                    propertyName = name;
                    masked = def.getPropertyDefinition().isMasked();
                    break;
                }
            }

            String val = binding.getProperty(propertyName);
            try {
                // A value that cannot be decrypted is reported, and the method returns null.
                return val!=null && masked ? String.valueOf(CryptoUtil.stringDecrypt(val.toCharArray())) : val;
            } catch (CryptoException err) {
                toolShell.printlnException(err);
            }
        }
        return null;
    }

    /**
     * Looks up the binding by its name first, then by the model name through the model-to-binding
     * mapping, ignoring case. When the model maps to several bindings, the first one is used.
     */
    private ConnectorBinding getConnectorBinding( String sourceName ) throws Exception {
        ConnectorBinding binding = this.vdbDef.getConnectorBindingByName(sourceName);
        if ( binding == null ) {
            List uuidList = null;
            Iterator iter = this.vdbDef.getModelToBindingMappings().entrySet().iterator();
            while ( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry)iter.next();
                if ( sourceName.equalsIgnoreCase((String)entry.getKey()) ) {
                    uuidList = (List)entry.getValue();
                    break;
                }
            }
            if ( uuidList == null || uuidList.isEmpty() ) return null;
            binding = this.vdbDef.getConnectorBindingByRouting((String)uuidList.get(0));
            return binding;
        }
        return binding;
    }

    private ComponentType getConnectorType( String sourceName ) throws Exception {
        ConnectorBinding binding = getConnectorBinding(sourceName);
        if ( binding != null ) {
            return vdbDef.getConnectorType(binding.getComponentTypeID().getFullName());
        }
        return null;
    }

    private IPath getResourcePath( Resource resource ) {
        return new Path(resource.getURI().toString());
    }

    public boolean isOpen() {
        return this.editingContext != null && this.editingContext.isOpen();
    }

    private void loadConfigurationFile() throws Exception  {
        ConfigurationModelContainerAdapter adapter = new ConfigurationModelContainerAdapter();
        EmbeddedAdminContext context = ((MMShell)toolShell).getDQPAdminContext();

        // The server configuration is read from the DQP home, not from the tools config directory.
        String file = new File(context.getDQPHome(), CONFIG_FILE_NAME).getCanonicalPath();

        this.configCtnr = adapter.readConfigurationModel(file,Configuration.NEXT_STARTUP_ID);
    }

    /**
     * Needs configCtnr, so loadConfigurationFile must run first; setToolShell keeps that order.
     */
    private void loadTypeMappingsFile() throws JDOMException, IOException {
        File typeFile = new File( this.configDirectory, TYPE_MAPPINGS_FILE);
        TypeMappingLoader loader = new TypeMappingLoader(typeFile);
        loader.loadTypeMappingsFile();
        typeManager = new TypeManager(configCtnr,loader.getTypes());
    }

    public void open() throws Exception{
        if ( editingContext.isOpen() ) {
            return;
        }
        //EditingContext will invoke the loadModelsOnOpen method
        VdbEditingContextImpl vdbContext = (VdbEditingContextImpl)editingContext;
        // Must be set before open() so the models are loaded into the VDB container, which
        // setVDBName then copies.
        vdbContext.setLoadModelsOnOpen(true);
       
        vdbContext.open();

        this.vdbDef = VDBReader.loadVDBDefn(vdbContext,false);

        if(vdbDef.doesVDBHaveValidityError()) { //if VDB was in error, then we have to exit.
            String[] errors = vdbDef.getVDBValidityErrors();
            for( int i=0; i<errors.length; ++i ) {
                toolShell.printlnError(" - " + errors[i]);   //$NON-NLS-1$
            }
            // We've set an error ...
            String name = vdbName;
            close();
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.vdb_not_loaded",name)); //$NON-NLS-1$
        }

        // Refresh the vdbName from the VDB contents ...
        if ( !vdbDef.getName().equals(this.vdbName)) {
            this.vdbName = vdbDef.getName();
        }
    }

    public void printStatus( IStatus status ) {
        if ( status.isMultiStatus() ) {
            // For now, just print the multi-status and the children messages
            toolShell.printlnError(status.getMessage()+':');
            IStatus children[] = status.getChildren();
            for( int ndx = 0, len = children.length; ndx != len; ++ndx ) {
                toolShell.printlnError(children[ndx].getMessage());
            }
        } else {
            // Just print the status message
            toolShell.printlnError(status.getMessage());
        }
    }

    private void removeBindingFromDEF( String bindingName ) {
        try {
            // Start fresh ...
            VdbEditingContextImpl editingContext = (VdbEditingContextImpl)this.editingContext;
            // Removes both the model information and the binding under this name, then rewrites
            // the definition. Any failure is rethrown as a RuntimeException.
            this.vdbDef.removeModelInfo(bindingName);
            this.vdbDef.removeConnectorBinding(bindingName);

            // Create Input Stream to add the def to the VDB
            InputStream defStream = VDBReader.createVDBDefnInputStream(vdbDef, null);

            NonModelReference ref = editingContext.addConfigurationDefinition(null,defStream, new Path("ConfigurationInfo.def")); //$NON-NLS-1$
            if ( ref == null ) {
                throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.unableToAddVdbDefinition")); //$NON-NLS-1$
            }
        } catch (Exception e) {
            throw new RuntimeException(DQPToolsPlugin.UTIL.getString("VDBContext.failed_to_delete_binding", bindingName)); //$NON-NLS-1$
        }
    }

    /**
     * Rename the vdb by undeploying it, renaming it, and re-deploying it.
     * @param newVDBName The new VDB name (do not need to include the ".vdb")
     * @return true if renamed, false if a VDB with the new name already exists
     * @exception Exception
     */
    public boolean rename ( String newVDBName ) throws Exception {

        // Fail if a VDB with the new name already exists.
        File renamedVdb = new File(getWorkspaceDirectory(), newVDBName+".vdb"); //$NON-NLS-1$
        // A name collision is checked before undeploying, so a refused rename leaves the deployed
        // VDB untouched.
        if ( renamedVdb.exists() ) {
            toolShell.printlnError(DQPToolsPlugin.UTIL.getString("VDBContext.vdb_exists_already", newVDBName)); //$NON-NLS-1$
            return false;
        }
        this.undeployVDB();
        
        // The editing context renames the file on disk to this absolute path. setVDBName then
        // reopens it, and the existing context keeps its container.
        String name = renamedVdb.getAbsolutePath();

        if(getEditingContext() != null) {
            ((VdbEditingContextImpl)getEditingContext()).rename(name);
        }
            
        // Set the new VDB name and open the VDB (which creates it).
        this.setVDBName(newVDBName);

        // Update the Manifest with the new name, and save it.  The source 
        // models relative path was changed above with call to rename.
        this.updateManifest();

        // The definition's file name, name and description follow the new name before it is saved.
        this.vdbDef.setFileName(getVDBFile().getName());
        this.vdbDef.setName(getVDBName());
        this.vdbDef.setDescription(getVDBName());

        // Now we can save the DEF
        this.saveDEF();

        // Save the VDB and redeploy it
        this.save();
        this.deployVDB();

        return true;
    }

    /**
     * Save the contents to the VDB file if a save is required.  Do nothing if there is no editing context.
     */
    public void save() {
        if(editingContext!=null && editingContext.isSaveRequired()) {
            editingContext.save(null);
        }
    }

    /**
     * Save the contents of the specified Resource to the VDB editing context.
     * @param resource The Resource to write contents of.
     * @return boolean true if save was successful; false otherwise;
     */
    public boolean saveResource(EmfResource resource) {
        OutputStream out = null;
        try {
            out = this.finder.getEmfResourceOutputStream(resource);
            // Write data to streams
            resource.save(out, Collections.EMPTY_MAP);
            out.close();
            out = null;

            // Refresh the model
            ModelReference ref = this.editingContext.refreshModel(null, getResourcePath(resource));
            if ( ref == null ) {
                toolShell.printlnError(DQPToolsPlugin.UTIL.getString("VDBContext.unableToSaveSource", resource.getURI())); //$NON-NLS-1$
                return false;
            }
            return true;
        } catch ( Exception err ) {
            toolShell.printlnException(err);
            return false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException err) {
                    toolShell.printlnException(err);
                }
            }
        }
    }

    public void setBindingProperty( String sourceName, Properties addProperties ) throws Exception {
        Properties modified = new Properties();
        ConnectorBinding binding = getConnectorBinding(sourceName);
        // Throws NullPointerException when no binding matches sourceName.
        ComponentType type = vdbDef.getConnectorType(binding.getComponentTypeID().getFullName());

        Iterator toadd = addProperties.keySet().iterator();
        while (toadd.hasNext()) {
            String addName = (String)toadd.next();
            Iterator allowed = type.getComponentTypeDefinitions().iterator();
            while ( allowed.hasNext() ) {
                ComponentTypeDefn def = (ComponentTypeDefn)allowed.next();
                String allowedName = def.getName();
                // Unknown property names are ignored. Matching keys take the definition's spelling
                // and masked values are encrypted.
                if ( allowedName.equalsIgnoreCase(addName)) {
                    String name = allowedName;
                    String value = addProperties.getProperty(addName);
                    if ( def.getPropertyDefinition().isMasked() ) {
                        try {
                            value = new String(CryptoUtil.stringEncrypt(value.toCharArray()));
                        } catch (CryptoException e) {
                            toolShell.printlnException(e);
                            // An encryption failure aborts the whole update, so no property is
                            // changed.
                            return;
                        }
                    }
                    modified.setProperty(name,value);
                    break;
                }

            }
        }

        BasicConfigurationObjectEditor editor = new BasicConfigurationObjectEditor();
        Properties props = binding.getProperties();
        // New values overlay the binding's existing properties; keys that are not given keep their
        // old values.
        props.putAll(modified);
        binding = editor.modifyProperties(binding, props, BasicConfigurationObjectEditor.ADD);
        addBindingToDEF(binding.getName(),type,binding,true);
    }

    public void undeployVDB() throws Exception {
        // close the connection ...
        toolShell.getDatabaseConnectionContext().closeConnection();

        EmbeddedAdminContext context = ((MMShell)toolShell).getDQPAdminContext();
        // Stop the VDB
        String vdbName = this.getVDBName();
        // With no current VDB there is nothing to stop; the database connection is still closed
        // first.
        if ( vdbName == null || vdbName.trim().length() <= 0 ) return;

        Collection vdbs = context.getAdmin().getVDBs(vdbName);
        
        // Stop all the VDBs
        Iterator i = vdbs.iterator();
        while( i.hasNext() ) {
            VDB vdb = (VDB)i.next();
            context.getAdmin().changeVDBStatus(vdb.getName(),vdb.getVDBVersion(),4);
        }
    }

    /**
     * Update the Manifest in the VDB Editing Context with the new VDB name and save it.
     * @throws Exception
     * @see #save()
     */
    public void updateManifest() throws Exception {
        // First update the Manifest with the new source model XMI paths
        open();
        VdbEditingContextImpl impl =  (VdbEditingContextImpl)editingContext;
        impl.updateVdbXmiName();
        impl.save(null); //Can't use normal save since that does not save the Manifest.xmi file
    }

    public Resource[] getResources() {
        ArrayList list = new ArrayList();
        Iterator iter = this.ctnr.getResources().iterator();
        while ( iter.hasNext() ) {
            Resource resrc = (Resource)iter.next();
            list.add(resrc);
        }
        return (Resource[])list.toArray(new Resource[list.size()]);
    }

    /**
     * Only resources that hold a JDBC source count; createResource checks the license against this
     * number.
     */
    public JdbcSource[] getJdbcSources() {
        Resource resources[] = getResources();
        ArrayList list = new ArrayList();
        for ( int i=0; i<resources.length; i++ ) {
            JdbcSource source = JdbcManager.getJdbcSource(resources[i],toolShell);
            if ( source != null ) {
                list.add(source);
            }
        }
        return (JdbcSource[])list.toArray(new JdbcSource[list.size()]);
    }

    public SourceType getSourceType( String srcName ) throws Exception {
        Resource resource = findResource(srcName);
        JdbcSource src = null;
        Iterator iter = resource.getContents().iterator();
        while ( iter.hasNext() ) {
            Object obj = iter.next();
            // The first JdbcSource at the top level of the resource decides the type, found by its
            // driver name.
            if ( obj instanceof JdbcSource ) {
                src = (JdbcSource)obj;
                return typeManager.findByDriverType(src.getDriverName());
            }
        }
        return null;
    }

}
